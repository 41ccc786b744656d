/*
 * Interprets compiled script functions one instruction at a time, where each instruction is a
 * separate byte array among the current section's chunks. An instruction is an opcode byte
 * followed by operands. The operand readers decode these into reusable Operand objects.
 * loadFirstOperand then fills leftValue, loadSecondOperand fills resultValue, and
 * storeFirstOperand writes resultValue back to the first operand's location. Values live in the
 * values slot array, addressed absolutely or relative to stackPointer, in three registers, in
 * module globals held by ScriptPool.entries, and in a separate valueStack. step() drives execution
 * by state; calls save the caller's position in three values slots and returns restore it.
 */
package script;

import java.util.Vector;

public class ScriptRunner {
	/**
	 * Receives OP_CALL_HOST commands whose name has no underscore; if it is null, such a command
	 * throws NullPointerException.
	 */
	ScriptListener host = null;
	
	// 最大变量数
	private short MAX_VALUES = 100;
	// 计时等待
    public static final byte STATE_STEP = 1;
    // 表达式正常运行
    public static final byte STATE_RUN  = 2;
    // 表达式停止,结束
    public static final byte STATE_STOP = 3;
    /**
     * Read by step(): STATE_STEP polls the wait timer, STATE_RUN executes instructions and
     * STATE_STOP calls halt(). Any other value, including the initial 0 before initValues, makes
     * step() do nothing.
     */
    private byte         state; 
    /**
     * Both are set by beginTimedWait; checkTimeout compares the elapsed wall-clock time against
     * timeoutMillis.
     */
    public long            startTimeMillis;
    public int             timeoutMillis;
    // 等待时间

    public String name;     // 运行时名
    /**
     * Module whose sections enterFunction and findFunctionIndex use and whose globals back
     * TYPE_STATIC_FIELD, TYPE_FIELD_REF and resolveValue; unlike currentModuleIndex it does not
     * follow calls.
     */
    public short moduleIndex;
    private short frameBase;

    /**
     * Fixed slots shared by absolute global and local operands, stackPointer-relative operands and
     * the three-slot call records. Nothing grows the array, so an index past MAX_VALUES throws
     * ArrayIndexOutOfBoundsException.
     */
    public LazyValue[] values;
    /**
     * Top of the current frame; relative operands read values[stackPointer - offset], so larger
     * offsets reach lower slots.
     */
    public short stackPointer;
    
    /**
     * Module of the executing function; its strings and moduleNames tables decode string, command
     * and name operands, and it is saved into each call record.
     */
    public short currentModuleIndex;
    public short currentFunctionIndex;
    /**
     * Chunk being executed; stepForward adds one after each instruction, which is why jumps and
     * calls set it one below their target.
     */
    public short instructionIndex;
    /**
     * Chunk count of the current function; reaching it stops the whole runner, not just the
     * current call.
     */
    public short codeLength;
    /**
     * Active call levels; at 0 a call saves no return record, and a return that takes it below 1
     * stops the runner.
     */
    public short callDepth;
    /**
     * The current section's index field, added to stackPointer on entry and subtracted on return
     * so the frame's slots are released.
     */
    public short currentLocalCount;
   
    // 运行时(解释器)状态属性，如寄存器。 
    public LazyValue registerA = new LazyValue();
    public LazyValue registerB = new LazyValue();
    /**
     * Register C is the one setRegisterInt, setRegisterBool and setRegisterString write; like A
     * and B it is read by TYPE_OPERAND_C operands or as an index modifier in readOperandValue.
     */
    public LazyValue registerC = new LazyValue();

    /**
     * Section whose chunks executeAt indexes; replaced by enterFunction, invokeQualified and
     * returnFromFunction.
     */
    public ScriptSection currentFunction;
    /**
     * The chunk being decoded and the read offset into it; every operand reader must consume
     * exactly its own encoding, or the operands after it are read from the wrong bytes.
     */
    public byte[]          currentCode;
    public short          codePos;

    /**
     * Opcode values, read as the first byte of each chunk; a value without a case in executeAt,
     * such as 33 to 37, only prints a message.
     */
    public static final byte OP_MOVE               = 0;
    public static final byte OP_ADD                = 1;
    public static final byte OP_SUB                = 2;
    public static final byte OP_MUL                = 3;
    public static final byte OP_DIV                = 4;
    public static final byte OP_MOD                = 5;
    public static final byte OP_NOP_6              = 6;
    public static final byte OP_BIT_NOT            = 7;
    public static final byte OP_INCREMENT          = 8;
    public static final byte OP_DECREMENT          = 9;
    public static final byte OP_BIT_AND            = 10;
    public static final byte OP_BIT_OR             = 11;
    public static final byte OP_BIT_XOR            = 12;
    public static final byte OP_BIT_INVERT_STORE   = 13;
    public static final byte OP_SHL                = 14;
    public static final byte OP_SHR                = 15;
    public static final byte OP_NOP_16             = 16;
    public static final byte OP_NOP_17             = 17;
    public static final byte OP_NOP_18             = 18;
    public static final byte OP_JUMP               = 19;
    public static final byte OP_JUMP_IF_EQ         = 20;
    public static final byte OP_JUMP_IF_NE         = 21;
    public static final byte OP_JUMP_IF_GT         = 22;
    public static final byte OP_JUMP_IF_LT         = 23;
    public static final byte OP_JUMP_IF_GE         = 24;
    public static final byte OP_JUMP_IF_LE         = 25;
    public static final byte OP_PUSH               = 26;
    public static final byte OP_POP                = 27;
    public static final byte OP_CALL_BY_INDEX      = 28;
    public static final byte OP_RETURN             = 29;
    public static final byte OP_CALL_HOST          = 30;
    public static final byte OP_WAIT               = 31;
    public static final byte OP_NOP_32             = 32;
    public static final byte OP_CALL_QUALIFIED     = 38;

    /**
     * Operand type tags, the first byte of every operand; TYPE_REF is handled exactly like
     * TYPE_STACK_REL everywhere.
     */
    public static final byte TYPE_INT              = 1;
    public static final byte TYPE_SHORT            = 2;
    public static final byte TYPE_STRING           = 3;
    public static final byte TYPE_GLOBAL           = 4;
    public static final byte TYPE_LOCAL            = 5;
    public static final byte TYPE_STATIC_FIELD     = 6;
    public static final byte TYPE_FIELD_REF        = 7;
    public static final byte TYPE_STACK_REL        = 8;
    public static final byte TYPE_LOCAL_REL        = 9;
    public static final byte TYPE_ARRAY_ELEM       = 10;
    public static final byte TYPE_ARRAY_REL        = 11;
    public static final byte TYPE_FUNCTION_INDEX   = 12;
    public static final byte TYPE_NULL             = 13;

    public static final byte TYPE_OPERAND_A        = 15;
    public static final byte TYPE_OPERAND_B        = 16;
    public static final byte TYPE_OPERAND_C        = 17;
    public static final byte TYPE_COMMAND          = 18;
    public static final byte TYPE_CONST            = 19;    
    public static final byte TYPE_REF              = 20;

    /**
     * Values of LazyValue.kind; OP_ADD concatenates when either side is KIND_STRING, and popString
     * turns the other two kinds into text.
     */
    public static final byte KIND_INT              = 0;
    public static final byte KIND_SHORT            = 1;
    public static final byte KIND_STRING           = 2;

    /**
     * Scratch values: leftValue holds the loaded first operand, and resultValue holds the loaded
     * second operand until each opcode overwrites it with its result for storeFirstOperand. The
     * pop methods replace the resultValue object itself.
     */
    private LazyValue leftValue        = new LazyValue();
    private LazyValue resultValue      = new LazyValue();
    /**
     * Reused by every instruction; a reader sets only the fields its type needs, so the other
     * fields keep values from earlier instructions.
     */
    private Operand firstOperand    = new Operand();
    private Operand secondOperand   = new Operand();
    private Operand thirdOperand    = new Operand();

    /**
     * running must be true for step() to execute anything; stopRequested is cleared at the start
     * of each run and, once set, makes step() return after the current instruction.
     */
    private boolean running;
    private boolean stopRequested;

    /**
     * Snapshot of the position that invokeByName takes just before it parks the calling thread.
     */
    int savedModuleIndex;    
    int savedFunctionIndex;    
    int savedInstructionIndex;
    /**
     * Set by invokeByName before it waits on lock, then cleared under lock by returnFromFunction,
     * which wakes the waiter. It is volatile because returnFromFunction reads it before taking the
     * lock.
     */
    volatile boolean waitingForResume;
    Object lock = new Object();

    /**
     * Does not call initValues, so values stays null and state stays 0, which step() ignores.
     */
    public ScriptRunner() {

    }
    
    /**
     * Allocates the slots; the runner starts in STATE_STOP with running true and executes nothing
     * until a call sets STATE_RUN.
     */
    public ScriptRunner(ScriptListener host) {
        this.host = host;
        initValues();
    }    
        
	/**
	 * The run loop checks running only between instructions, so clearing it stops execution before
	 * the next chunk.
	 */
	public void setRunning(boolean value) {
		running = value;
	}

	public void setReady(boolean value) { setRunning(value); }

	public void setFrameBase(int value) {
		frameBase = (short) value;
	}

	public int getFrameBase() {
		return frameBase;
	}
	
	public void setModuleIndex(int value) {
		moduleIndex = (short) value;
	}

	public int getModuleIndex() {
		return moduleIndex;
	}
	
    /**
     * In STATE_STEP it only checks the timer, so the caller must call step() again to resume. In
     * STATE_RUN it executes chunks until running is cleared, stopRequested is set, or the state
     * changes through a wait, a final return or the end of code.
     */
    public void step() {
        switch (state) {
           case STATE_STEP:               
               checkTimeout();
               break;

            case STATE_RUN:               
                // Cleared first so that a request left over from an earlier run does not end this
                // one at once.
                stopRequested = false;
                while (running && (state == STATE_RUN)) {
                    stepForward();
                    if (stopRequested) {
                        return;
                    }
                }
                break;

            case STATE_STOP:
                halt();
                break;
        }
    }
    
    /**
     * Strictly greater: after a 500 ms wait begun at time 1000, the check at 1500 keeps waiting
     * and the check at 1501 returns to STATE_RUN.
     */
    public void checkTimeout() {
        if (System.currentTimeMillis() - startTimeMillis > timeoutMillis) {
            state = STATE_RUN;
        }
    }

    /**
     * Switching away from STATE_RUN ends the loop in step() after the current chunk; by then
     * stepForward has already moved instructionIndex past OP_WAIT.
     */
    public void beginTimedWait(int timeoutMillis) {    
        state = STATE_STEP;
        startTimeMillis = System.currentTimeMillis();
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * When the index reaches codeLength, including a function that ends without OP_RETURN, the
     * state becomes STATE_STOP for the whole runner.
     */
    public void stepForward() {    
        if (instructionIndex < codeLength) {            
            executeAt(instructionIndex);
            instructionIndex++;
        } else {
            state = STATE_STOP;
        }
    }

    /**
     * Operands are read before any load, because the loads use the fields the readers fill. The
     * store comes last, so a destination that is also a source is read before it is overwritten.
     */
    public void executeAt(int index) {
        currentCode = currentFunction.chunks[index];
        codePos = 0;
        
        byte opcode = readByte();
               
        switch (opcode) {
        case OP_MOVE:
            readFirstOperand();
            readSecondOperand();
            loadSecondOperand();
            storeFirstOperand();
            break;

        case OP_ADD:
            readFirstOperand();
            readSecondOperand();
            loadFirstOperand();
            loadSecondOperand();
            // If either side is KIND_STRING, the result is the two getString() texts joined, left
            // first. Otherwise the ints are added, e.g. 3 and 4 store 7.
            if(leftValue.kind == KIND_STRING){
            	resultValue.stringValue = leftValue.getString() + resultValue.getString();
            }else{
				if(resultValue.kind == KIND_STRING){
						resultValue.stringValue = leftValue.getString() + resultValue.getString();
				}else{
					resultValue.intValue += leftValue.intValue;
				}
            }
            storeFirstOperand();
            break;
        // Left minus right, e.g. 10 and 3 store 7; only intValue changes, so the stored kind is
        // whatever loadSecondOperand gave resultValue.
        case OP_SUB:
            readFirstOperand();
            readSecondOperand();
            loadFirstOperand();
            loadSecondOperand();
            resultValue.intValue = leftValue.intValue - resultValue.intValue;
            storeFirstOperand();
            break;

        case OP_MUL:
        	readFirstOperand();
            readSecondOperand();
            loadFirstOperand();
            loadSecondOperand();
            resultValue.intValue *= leftValue.intValue;
            storeFirstOperand();
            break;

        // Java int division truncates toward zero (7 and 2 store 3, -7 and 2 store -3); a zero
        // right side throws ArithmeticException out of step().
        case OP_DIV:
        	readFirstOperand();
            readSecondOperand();
            loadFirstOperand();
            loadSecondOperand();
            resultValue.intValue = leftValue.intValue / resultValue.intValue;
            storeFirstOperand();
            break;

        // The sign follows the left side: -7 and 3 store -1; a zero right side throws
        // ArithmeticException.
        case OP_MOD:
        	readFirstOperand();
            readSecondOperand();
            loadFirstOperand();
            loadSecondOperand();
            resultValue.intValue = leftValue.intValue % resultValue.intValue;
            storeFirstOperand();
            break;
        
        // Unary: secondOperand is pointed at the decoded first operand so that loadSecondOperand
        // reads the destination into resultValue. It is then replaced with a new Operand so the
        // next readSecondOperand does not overwrite firstOperand. 5 becomes -6.
        case OP_BIT_NOT:
        	readFirstOperand();
            secondOperand = firstOperand;
            loadSecondOperand();
            secondOperand = new Operand();
            resultValue.intValue = ~resultValue.intValue;
            storeFirstOperand();
            break;
               
        // Uses the same aliasing as OP_BIT_NOT; 7 becomes 8, and Integer.MAX_VALUE wraps to
        // Integer.MIN_VALUE.
        case OP_INCREMENT: 
        	readFirstOperand();
            secondOperand = firstOperand;
            loadSecondOperand();
            secondOperand = new Operand();
            resultValue.intValue++;
            storeFirstOperand();
            break;

        // Mirror of OP_INCREMENT: 0 becomes -1.
        case OP_DECREMENT:
        	readFirstOperand();
            secondOperand = firstOperand;
            loadSecondOperand();
            secondOperand = new Operand();
            resultValue.intValue--;
            storeFirstOperand();
            break;

        case OP_BIT_AND:
        	readFirstOperand();
            readSecondOperand();
            loadFirstOperand();
            loadSecondOperand();
            resultValue.intValue = leftValue.intValue & resultValue.intValue;
            storeFirstOperand();
            break;

        case OP_BIT_OR:
        	readFirstOperand();
            readSecondOperand();
            loadFirstOperand();
            loadSecondOperand();
            resultValue.intValue = leftValue.intValue | resultValue.intValue;
            storeFirstOperand();
            break;

        case OP_BIT_XOR:
        	readFirstOperand();
            readSecondOperand();
            loadFirstOperand();
            loadSecondOperand();
            resultValue.intValue = leftValue.intValue ^ resultValue.intValue;
            storeFirstOperand();
            break;

        // Unlike OP_BIT_NOT, the value comes through loadFirstOperand and its kind is copied, so
        // the stored kind matches the source; 5 becomes -6.
        case OP_BIT_INVERT_STORE:
        	readFirstOperand();
            loadFirstOperand();
            resultValue.kind = leftValue.kind;
            resultValue.intValue = ~leftValue.intValue;
            storeFirstOperand();
            break;

        // Java uses only the low five bits of the count: 1 and 3 store 8, while 1 and 33 store 2.
        case OP_SHL:
        	readFirstOperand();
            readSecondOperand();
            loadFirstOperand();
            loadSecondOperand();
            resultValue.intValue = leftValue.intValue << resultValue.intValue;
            storeFirstOperand();
            break;

        // The arithmetic shift keeps the sign: -8 and 1 store -4.
        case OP_SHR:
        	readFirstOperand();
            readSecondOperand();
            loadFirstOperand();
            loadSecondOperand();
            resultValue.intValue = leftValue.intValue >> resultValue.intValue;
            storeFirstOperand();
            break;

        // The target is the loaded first operand; a target of 5 is set and then decremented to 4,
        // so that stepForward's increment lands on chunk 5.
        case OP_JUMP:
        	readFirstOperand();
            loadFirstOperand();
            setInstructionIndex(leftValue.intValue);
            instructionIndex--;
            break;

        // Conditional jumps compare intValue only, whatever the kinds. The target comes from the
        // third operand, which readThirdOperand decodes only as TYPE_CONST. When the test fails,
        // execution falls through to the next chunk.
        case OP_JUMP_IF_EQ:
            readFirstOperand();
            readSecondOperand();
            readThirdOperand();
            loadFirstOperand();
            loadSecondOperand();
            if (leftValue.intValue == resultValue.intValue) {
                setInstructionIndex(thirdOperand.intConstant);
                instructionIndex--;
            }
            break;

        case OP_JUMP_IF_NE:
            readFirstOperand();
            readSecondOperand();
            readThirdOperand();
            loadFirstOperand();
            loadSecondOperand();
            if (leftValue.intValue != resultValue.intValue) {
                setInstructionIndex(thirdOperand.intConstant);
                instructionIndex--;
            }
            break;

        case OP_JUMP_IF_GT:
            readFirstOperand();
            readSecondOperand();
            readThirdOperand();
            loadFirstOperand();
            loadSecondOperand();
            if (leftValue.intValue > resultValue.intValue) {
                setInstructionIndex(thirdOperand.intConstant);
                instructionIndex--;
            }
            break;

        case OP_JUMP_IF_LT:
            readFirstOperand();
            readSecondOperand();
            readThirdOperand();
            loadFirstOperand();
            loadSecondOperand();
            if (leftValue.intValue < resultValue.intValue) {
                setInstructionIndex(thirdOperand.intConstant);
                instructionIndex--;
            }
            break;

        case OP_JUMP_IF_GE:
            readFirstOperand();
            readSecondOperand();
            readThirdOperand();
            loadFirstOperand();
            loadSecondOperand();
            if (leftValue.intValue >= resultValue.intValue) {
                setInstructionIndex(thirdOperand.intConstant);
                instructionIndex--;
            }
            break;

        case OP_JUMP_IF_LE:
            readFirstOperand();
            readSecondOperand();
            readThirdOperand();
            loadFirstOperand();
            loadSecondOperand();
            if (leftValue.intValue <= resultValue.intValue) {
                setInstructionIndex(thirdOperand.intConstant);
                instructionIndex--;
            }
            break;

        // Pushes a copy onto valueStack, which is separate from values and stackPointer.
        case OP_PUSH:
            readFirstOperand();
            loadFirstOperand();
            pushValue(leftValue);
            break;

        // resultValue becomes the popped copy, which storeFirstOperand writes to the destination;
        // an empty valueStack throws ArrayIndexOutOfBoundsException.
        case OP_POP:
        	readFirstOperand();
            resultValue = popValue();
            storeFirstOperand();
            break;
            
        // enterFunction sets instructionIndex to 0; the decrement to -1 lets stepForward's
        // increment start the callee at chunk 0.
        case OP_CALL_BY_INDEX:
            readFirstOperand();
            enterFunction(firstOperand.functionIndex);
            instructionIndex--;
            break;

        // returnFromFunction sets the index to the saved call index plus one; this decrement and
        // stepForward's increment resume just after the call. After a final return, the STATE_STOP
        // set there ends the run loop.
        case OP_RETURN:
            returnFromFunction();
            instructionIndex--;
            break;

        // The name is split at its first underscore: "ui_show_all" goes to ScriptPool dispatch as
        // module "ui" and function "show_all". There is no index adjustment, so stepForward moves
        // to the next chunk as usual.
        case OP_CALL_HOST:
        	readFirstOperand();
            int separator = firstOperand.commandName.indexOf("_");
            if (separator == -1) {
                host.onEvent(this, firstOperand.commandName);
            } else {
				String moduleName = firstOperand.commandName.substring(0, separator);
				String functionName = firstOperand.commandName.substring(
						separator + 1, firstOperand.commandName.length());
                ScriptPool.getInstance().dispatch(this, moduleName, functionName);
			}
            break;

        // Waits leftValue.intValue milliseconds: the run loop exits, and later step() calls poll
        // the timer.
        case OP_WAIT:
        	readFirstOperand();
            loadFirstOperand();
            beginTimedWait(leftValue.intValue);
            break;

        case OP_NOP_6:
        case OP_NOP_16:
        case OP_NOP_17:
        case OP_NOP_18:
        case OP_NOP_32:
            break;
            
        // The module and function names are filled only by TYPE_ARRAY_ELEM and TYPE_ARRAY_REL operands.
        case OP_CALL_QUALIFIED:
            readFirstOperand();
            invokeQualified(firstOperand.moduleName, firstOperand.functionName);
            // Same decrement as OP_CALL_BY_INDEX, so the callee starts at chunk 0.
            instructionIndex--;
            break;

        // The operand bytes of an unknown opcode are never read; codePos restarts at 0 for the
        // next chunk anyway.
        default:
        	System.out.println("没有此命令");
            break;
        }
    }

   
    /**
     * Reading past the end of the chunk throws ArrayIndexOutOfBoundsException.
     */
    public byte readByte() {
        byte value = currentCode[codePos];
        codePos++;
        return value;
    }

    /**
     * Big-endian: bytes 0x00 0x00 0x01 0x02 give 258. Masking with 0xff keeps negative bytes from
     * sign-extending, and because the shifted parts never overlap, adding them equals OR-ing them.
     */
    public int readInt() {
        byte chunk1 = currentCode[codePos];
        byte chunk2 = currentCode[codePos + 1];
        byte chunk3 = currentCode[codePos + 2];
        byte chunk4 = currentCode[codePos + 3];
        codePos += 4;
        return ((chunk1 & 0xff) << 24) +
                ((chunk2 & 0xff) << 16) +
                ((chunk3 & 0xff) << 8) +
                ((chunk4 & 0xff) << 0);
    }

    public void halt() {
    }

    /**
     * Replaces every slot with a fresh LazyValue, so calling it again discards all slot contents;
     * stackPointer, the registers and valueStack keep their values.
     */
    public void initValues() {    	
        values = new LazyValue[MAX_VALUES];
        for (int i = 0; i < MAX_VALUES; i++) {
            values[i] = new LazyValue();
        }
        state = STATE_STOP;
        callDepth = 0;
        running = true;
    }

    public int getState() {
        return state;
    }

    public void setState(int value) {
        state = (byte) value;
    }


	/**
	 * Location types copy all four fields. Immediate int, short and string set the kind and one
	 * field, leaving the other fields from earlier instructions. Types without a case here,
	 * including TYPE_CONST, leave resultValue untouched.
	 */
	public void loadSecondOperand() {
		switch (secondOperand.type) {
		case TYPE_INT:
			resultValue.kind = KIND_INT;
			resultValue.intValue = secondOperand.intValue;
			break;

		case TYPE_SHORT:
			resultValue.kind = KIND_SHORT;
			resultValue.shortValue = secondOperand.shortValue;
			break;

		case TYPE_STRING:
			resultValue.kind = KIND_STRING;
			resultValue.stringValue = secondOperand.stringValue;
			break;

		// TYPE_GLOBAL and TYPE_LOCAL both index values absolutely, not from stackPointer.
		case TYPE_GLOBAL:
			resultValue.kind = values[secondOperand.globalIndex].kind;
			resultValue.intValue = values[secondOperand.globalIndex].intValue;
			resultValue.shortValue = values[secondOperand.globalIndex].shortValue;
			resultValue.stringValue = values[secondOperand.globalIndex].stringValue;
			break;

		case TYPE_LOCAL:
			resultValue.kind = values[secondOperand.localIndex].kind;
			resultValue.intValue = values[secondOperand.localIndex].intValue;
			resultValue.shortValue = values[secondOperand.localIndex].shortValue;
			resultValue.stringValue = values[secondOperand.localIndex].stringValue;
			break;

		// Static and field references read the globals of moduleIndex, not those of the module the
		// current function came from.
		case TYPE_STATIC_FIELD:
			resultValue.kind = ScriptPool
					.entries[moduleIndex].globals[secondOperand.memberIndex].kind;
			resultValue.intValue = ScriptPool.entries[moduleIndex].globals[secondOperand.memberIndex].intValue;
			resultValue.shortValue = ScriptPool.entries[moduleIndex].globals[secondOperand.memberIndex].shortValue;
			resultValue.stringValue = ScriptPool.entries[moduleIndex].globals[secondOperand.memberIndex].stringValue;
			break;

		case TYPE_FIELD_REF:
			resultValue.kind = ScriptPool
					.entries[moduleIndex].globals[secondOperand.secondaryIndex].kind;
			resultValue.intValue = ScriptPool
					.entries[moduleIndex].globals[secondOperand.secondaryIndex].intValue;
			resultValue.shortValue = ScriptPool
					.entries[moduleIndex].globals[secondOperand.secondaryIndex].shortValue;
			resultValue.stringValue = ScriptPool
					.entries[moduleIndex].globals[secondOperand.secondaryIndex].stringValue;
			break;

		// Counted down from stackPointer: with stackPointer 12 and offset 2, the value comes from
		// values[10].
		case TYPE_STACK_REL:
		case TYPE_REF:
			resultValue.kind = values[stackPointer
					- secondOperand.stackOffset].kind;
			resultValue.intValue = values[stackPointer
					- secondOperand.stackOffset].intValue;
			resultValue.shortValue = values[stackPointer
					- secondOperand.stackOffset].shortValue;
			resultValue.stringValue = values[stackPointer
					- secondOperand.stackOffset].stringValue;
			break;

		case TYPE_LOCAL_REL:
			resultValue.kind = values[stackPointer
					- secondOperand.relativeOffset].kind;
			resultValue.intValue = values[stackPointer
					- secondOperand.relativeOffset].intValue;
			resultValue.shortValue = values[stackPointer
					- secondOperand.relativeOffset].shortValue;
			resultValue.stringValue = values[stackPointer
					- secondOperand.relativeOffset].stringValue;
			break;

		// Resolves the module and symbol by name on every load and then adds the decoded offset: a
		// symbol at 4 with offset 2 reads globals[6].
		case TYPE_ARRAY_REL:
			int index = ScriptPool.findEntry(secondOperand.moduleName);
			int fnIndex = ScriptPool.entries[index].findSymbol(
					secondOperand.functionName)
					+ secondOperand.offset;
			resultValue.kind = ScriptPool.entries[index].globals[fnIndex].kind;
			resultValue.intValue = ScriptPool.entries[index]
					.globals[fnIndex].intValue;
			resultValue.shortValue = ScriptPool.entries[index]
					.globals[fnIndex].shortValue;
			resultValue.stringValue = ScriptPool.entries[index]
					.globals[fnIndex].stringValue;
			break;

		case TYPE_OPERAND_A:
			resultValue.kind = registerA.kind;
			resultValue.intValue = registerA.intValue;
			resultValue.shortValue = registerA.shortValue;
			resultValue.stringValue = registerA.stringValue;
			break;

		case TYPE_OPERAND_B:
			resultValue.kind = registerB.kind;
			resultValue.intValue = registerB.intValue;
			resultValue.shortValue = registerB.shortValue;
			resultValue.stringValue = registerB.stringValue;
			break;

		case TYPE_OPERAND_C:
			resultValue.kind = registerC.kind;
			resultValue.intValue = registerC.intValue;
			resultValue.shortValue = registerC.shortValue;
			resultValue.stringValue = registerC.stringValue;
			break;

		// Same lookup as TYPE_ARRAY_REL, without the offset.
		case TYPE_ARRAY_ELEM:// module
			int module = ScriptPool.findEntry(secondOperand.moduleName);
			int fnIndex1 = ScriptPool.entries[module].findSymbol(
					secondOperand.functionName);
			resultValue.kind = ScriptPool.entries[module].globals[fnIndex1].kind;
			resultValue.intValue = ScriptPool.entries[module]
					.globals[fnIndex1].intValue;
			resultValue.shortValue = ScriptPool.entries[module]
					.globals[fnIndex1].shortValue;
			resultValue.stringValue = ScriptPool.entries[module]
					.globals[fnIndex1].stringValue;
			break;
		}
	}

	/**
	 * TYPE_FUNCTION_INDEX and TYPE_NULL leave leftValue exactly as the previous instruction left it.
	 */
	public void loadFirstOperand() {
		switch (firstOperand.type) {
		case TYPE_INT:
			leftValue.kind = KIND_INT;
			leftValue.intValue = firstOperand.intValue;
			break;

		case TYPE_SHORT:
			leftValue.kind = KIND_SHORT;
			leftValue.shortValue = firstOperand.shortValue;
			break;

		case TYPE_STRING:
			leftValue.kind = KIND_STRING;
			leftValue.stringValue = firstOperand.stringValue;
			break;

		case TYPE_GLOBAL:
			leftValue.kind = values[firstOperand.globalIndex].kind;
			leftValue.intValue = values[firstOperand.globalIndex].intValue;
			leftValue.shortValue = values[firstOperand.globalIndex].shortValue;
			leftValue.stringValue = values[firstOperand.globalIndex].stringValue;
			break;

		case TYPE_LOCAL:
			leftValue.kind = values[firstOperand.localIndex].kind;
			leftValue.intValue = values[firstOperand.localIndex].intValue;
			leftValue.shortValue = values[firstOperand.localIndex].shortValue;
			leftValue.stringValue = values[firstOperand.localIndex].stringValue;
			break;

		case TYPE_STATIC_FIELD:
			leftValue.kind = ScriptPool
					.entries[moduleIndex].globals[firstOperand.memberIndex].kind;
			leftValue.intValue = ScriptPool.entries[moduleIndex].globals[firstOperand.memberIndex].intValue;
			leftValue.shortValue = ScriptPool.entries[moduleIndex].globals[firstOperand.memberIndex].shortValue;
			leftValue.stringValue = ScriptPool.entries[moduleIndex].globals[firstOperand.memberIndex].stringValue;
			break;

		case TYPE_FIELD_REF:
			leftValue.kind = ScriptPool
					.entries[moduleIndex].globals[firstOperand.secondaryIndex].kind;
			leftValue.intValue = ScriptPool
					.entries[moduleIndex].globals[firstOperand.secondaryIndex].intValue;
			leftValue.shortValue = ScriptPool
					.entries[moduleIndex].globals[firstOperand.secondaryIndex].shortValue;
			leftValue.stringValue = ScriptPool
					.entries[moduleIndex].globals[firstOperand.secondaryIndex].stringValue;
			break;

		case TYPE_STACK_REL:
		case TYPE_REF:
			leftValue.kind = values[stackPointer
					- firstOperand.stackOffset].kind;
			leftValue.intValue = values[stackPointer
					- firstOperand.stackOffset].intValue;
			leftValue.shortValue = values[stackPointer
					- firstOperand.stackOffset].shortValue;
			leftValue.stringValue = values[stackPointer
					- firstOperand.stackOffset].stringValue;
			break;

		case TYPE_LOCAL_REL:
			leftValue.kind = values[stackPointer
					- firstOperand.relativeOffset].kind;
			leftValue.intValue = values[stackPointer
					- firstOperand.relativeOffset].intValue;
			leftValue.shortValue = values[stackPointer
					- firstOperand.relativeOffset].shortValue;
			leftValue.stringValue = values[stackPointer
					- firstOperand.relativeOffset].stringValue;
			break;

		case TYPE_ARRAY_REL:
			int index = ScriptPool.findEntry(firstOperand.moduleName);
			int globalIdx = ScriptPool.entries[index].findSymbol(
					firstOperand.functionName)
					+ firstOperand.offset;
			leftValue.kind = ScriptPool.entries[index].globals[globalIdx].kind;
			leftValue.intValue = ScriptPool.entries[index]
					.globals[globalIdx].intValue;
			leftValue.shortValue = ScriptPool.entries[index]
					.globals[globalIdx].shortValue;
			leftValue.stringValue = ScriptPool.entries[index]
					.globals[globalIdx].stringValue;
			break;

		case TYPE_OPERAND_A:
			leftValue.kind = registerA.kind;
			leftValue.intValue = registerA.intValue;
			leftValue.shortValue = registerA.shortValue;
			leftValue.stringValue = registerA.stringValue;
			break;

		case TYPE_OPERAND_B:
			leftValue.kind = registerB.kind;
			leftValue.intValue = registerB.intValue;
			leftValue.shortValue = registerB.shortValue;
			leftValue.stringValue = registerB.stringValue;
			break;

		case TYPE_OPERAND_C:
			leftValue.kind = registerC.kind;
			leftValue.intValue = registerC.intValue;
			leftValue.shortValue = registerC.shortValue;
			leftValue.stringValue = registerC.stringValue;
			break;

		case TYPE_ARRAY_ELEM:// module
			int global = ScriptPool.findEntry(firstOperand.moduleName);
			int fnIndex = ScriptPool.entries[global].findSymbol(
					firstOperand.functionName);
			leftValue.kind = ScriptPool.entries[global].globals[fnIndex].kind;
			leftValue.intValue = ScriptPool.entries[global]
					.globals[fnIndex].intValue;
			leftValue.shortValue = ScriptPool.entries[global]
					.globals[fnIndex].shortValue;
			leftValue.stringValue = ScriptPool.entries[global]
					.globals[fnIndex].stringValue;
			break;

		// Loads the sign-extended short as an int, which lets OP_JUMP take a constant target;
		// loadSecondOperand has no such case.
		case TYPE_CONST:
			leftValue.kind = KIND_INT;
			leftValue.intValue = firstOperand.intConstant;
			break;

		case TYPE_FUNCTION_INDEX:
		case TYPE_NULL:
			break;

		default:
			System.out.println("createVarFirst()" + firstOperand.type);
			break;
		}
	}

	/**
	 * Immediate types (int, short, string, const) have no storage. Storing to them only prints a
	 * message.
	 */
	public void storeFirstOperand() {
		// Uses the same location resolution as loadFirstOperand, so a read-modify-write
		// instruction reads and writes the same slot.
		switch (firstOperand.type) {
		case TYPE_GLOBAL:
			values[firstOperand.globalIndex].kind = resultValue.kind;
			values[firstOperand.globalIndex].intValue = resultValue.intValue;
			values[firstOperand.globalIndex].shortValue = resultValue.shortValue;
			values[firstOperand.globalIndex].stringValue = resultValue.stringValue;
			break;

		case TYPE_LOCAL:
			values[firstOperand.localIndex].kind = resultValue.kind;
			values[firstOperand.localIndex].intValue = resultValue.intValue;
			values[firstOperand.localIndex].shortValue = resultValue.shortValue;
			values[firstOperand.localIndex].stringValue = resultValue.stringValue;
			break;

		case TYPE_STATIC_FIELD:
			ScriptPool.entries[
					moduleIndex].globals[firstOperand.memberIndex].kind = resultValue.kind;
			ScriptPool.entries[moduleIndex].globals[firstOperand.memberIndex].intValue = resultValue.intValue;
			ScriptPool.entries[moduleIndex].globals[firstOperand.memberIndex].shortValue = resultValue.shortValue;
			ScriptPool.entries[moduleIndex].globals[firstOperand.memberIndex].stringValue = resultValue.stringValue;
			break;

		case TYPE_FIELD_REF:
			ScriptPool.entries[
					moduleIndex].globals[firstOperand.secondaryIndex].kind = resultValue.kind;
			ScriptPool.entries[moduleIndex].globals[firstOperand.secondaryIndex].intValue = resultValue.intValue;
			ScriptPool.entries[moduleIndex].globals[firstOperand.secondaryIndex].shortValue = resultValue.shortValue;
			ScriptPool.entries[moduleIndex].globals[firstOperand.secondaryIndex].stringValue = resultValue.stringValue;
			break;

		case TYPE_STACK_REL:
		case TYPE_REF:
			values[stackPointer
					- firstOperand.stackOffset].kind = resultValue.kind;
			values[stackPointer
					- firstOperand.stackOffset].intValue = resultValue.intValue;
			values[stackPointer
					- firstOperand.stackOffset].shortValue = resultValue.shortValue;
			values[stackPointer
					- firstOperand.stackOffset].stringValue = resultValue.stringValue;
			break;

		case TYPE_LOCAL_REL:
			values[stackPointer
					- firstOperand.relativeOffset].kind = resultValue.kind;
			values[stackPointer
					- firstOperand.relativeOffset].intValue = resultValue.intValue;
			values[stackPointer
					- firstOperand.relativeOffset].shortValue = resultValue.shortValue;
			values[stackPointer
					- firstOperand.relativeOffset].stringValue = resultValue.stringValue;
			break;

		case TYPE_ARRAY_REL:
			int index = ScriptPool.findEntry(firstOperand.moduleName);
			int globalIdx = ScriptPool.entries[index].findSymbol(
					firstOperand.functionName)
					+ firstOperand.offset;
			ScriptPool.entries[index].globals[globalIdx].kind = resultValue.kind;
			ScriptPool.entries[index].globals[globalIdx].intValue = resultValue.intValue;
			ScriptPool.entries[index].globals[globalIdx].shortValue = resultValue.shortValue;
			ScriptPool.entries[index].globals[globalIdx].stringValue = resultValue.stringValue;
			break;

		case TYPE_OPERAND_A:
			registerA.kind = resultValue.kind;
			registerA.intValue = resultValue.intValue;
			registerA.shortValue = resultValue.shortValue;
			registerA.stringValue = resultValue.stringValue;
			break;

		case TYPE_OPERAND_B:
			registerB.kind = resultValue.kind;
			registerB.intValue = resultValue.intValue;
			registerB.shortValue = resultValue.shortValue;
			registerB.stringValue = resultValue.stringValue;
			break;

		case TYPE_OPERAND_C:
			registerC.kind = resultValue.kind;
			registerC.intValue = resultValue.intValue;
			registerC.shortValue = resultValue.shortValue;
			registerC.stringValue = resultValue.stringValue;
			break;

		case TYPE_ARRAY_ELEM:// module
			int module = ScriptPool.findEntry(firstOperand.moduleName);
			int fnIndex = ScriptPool.entries[module].findSymbol(
					firstOperand.functionName);
			ScriptPool.entries[module].globals[fnIndex].kind = resultValue.kind;
			ScriptPool.entries[module].globals[fnIndex].intValue = resultValue.intValue;
			ScriptPool.entries[module].globals[fnIndex].shortValue = resultValue.shortValue;
			ScriptPool.entries[module].globals[fnIndex].stringValue = resultValue.stringValue;
			break;

		default:
			System.out.println("moveVarSecondToVarFirst()" + firstOperand.type);
			break;
		}
	}

	/**
	 * Reads a type byte and then, for most types, a four-byte big-endian int. Strings and names
	 * are looked up at decode time in the tables of currentModuleIndex, even when loads later use
	 * moduleIndex.
	 */
	public void readFirstOperand() {
		firstOperand.type = readByte();
		switch (firstOperand.type) {
		case TYPE_INT:
			firstOperand.intValue = readInt();
			break;

		case TYPE_STRING:
			int index = readInt();
			firstOperand.stringValue = ScriptPool.entries[
					currentModuleIndex].strings[index];
			break;

		case TYPE_GLOBAL:
			// Indexes are narrowed to short, keeping the low 16 bits: an encoded 70000 becomes
			// 4464.
			firstOperand.globalIndex = (short) readInt();
			break;

		// Indexed forms add a modifier from readOperandValue: base 4 with register A holding 2
		// gives localIndex 6.
		case TYPE_LOCAL:
			firstOperand.localIndex = (short) readInt();
			firstOperand.localIndex += readOperandValue();
			break;

		case TYPE_STATIC_FIELD:
			firstOperand.memberIndex = (short) readInt();
			break;

		case TYPE_FIELD_REF:
			firstOperand.secondaryIndex = (short) readInt();
			firstOperand.secondaryIndex += readOperandValue();
			break;

		case TYPE_STACK_REL:
		case TYPE_REF:
			firstOperand.stackOffset = (short) readInt();
			break;

		case TYPE_LOCAL_REL:
			firstOperand.relativeOffset = (short) readInt();
			firstOperand.relativeOffset += readOperandValue();
			break;

		// Layout: an int index into moduleNames, one skipped separator byte, then an int index
		// into strings for the symbol name.
		case TYPE_ARRAY_ELEM:
			index = readInt();
			firstOperand.moduleName = ScriptPool.entries[
					currentModuleIndex].moduleNames[index];

			readByte();// separator

			index = readInt();
			firstOperand.functionName = ScriptPool.entries[
					currentModuleIndex].strings[index];
			break;

		// Same layout as TYPE_ARRAY_ELEM, followed by an offset decoded by readOperandValue.
		case TYPE_ARRAY_REL:
			index = readInt();
			firstOperand.moduleName = ScriptPool.entries[currentModuleIndex].moduleNames[index];
			readByte();// separator
			index = readInt();
			firstOperand.functionName = ScriptPool.entries[
					currentModuleIndex].strings[index];
			firstOperand.offset = (short) readOperandValue();
			break;

		// These types carry no payload and read no further bytes.
		case TYPE_SHORT:
		case TYPE_OPERAND_A:
		case TYPE_OPERAND_B:
		case TYPE_OPERAND_C:
			break;

		case TYPE_FUNCTION_INDEX:
			firstOperand.functionIndex = (short) readInt();
			break;

		case TYPE_CONST:
			firstOperand.intConstant = (short) readInt();
			break;

		// Command names come from the string table and are used only by OP_CALL_HOST.
		case TYPE_COMMAND:
			index = readInt();
			firstOperand.commandName = ScriptPool.entries[currentModuleIndex].strings[index];
			break;

		default:
			System.out.println("OPFIRST TYPE UNKONW");
			break;
		}
	}

	/**
	 * Same encoding as readFirstOperand, filling secondOperand.
	 */
	public void readSecondOperand() {
		secondOperand.type = readByte();
		switch (secondOperand.type) {
		case TYPE_INT:
			secondOperand.intValue = readInt();
			break;

		case TYPE_STRING:
			int index = readInt();
			secondOperand.stringValue = ScriptPool.entries[
					currentModuleIndex].strings[index];
			break;

		case TYPE_GLOBAL:
			secondOperand.globalIndex = (short) readInt();
			break;

		case TYPE_LOCAL:
			secondOperand.localIndex = (short) readInt();
			secondOperand.localIndex += readOperandValue();
			break;

		case TYPE_STATIC_FIELD:
			secondOperand.memberIndex = (short) readInt();
			break;

		case TYPE_FIELD_REF:
			secondOperand.secondaryIndex = (short) readInt();
			secondOperand.secondaryIndex += readOperandValue();
			break;

		case TYPE_STACK_REL:
		case TYPE_REF:
			secondOperand.stackOffset = (short) readInt();
			break;

		case TYPE_LOCAL_REL:
			secondOperand.relativeOffset = (short) readInt();
			secondOperand.relativeOffset += readOperandValue();
			break;

		case TYPE_ARRAY_ELEM:
			index = readInt();
			secondOperand.moduleName = ScriptPool.entries[
					currentModuleIndex].moduleNames[index];

			readByte();

			index = readInt();
			secondOperand.functionName = ScriptPool.entries[
					currentModuleIndex].strings[index];
			break;

		case TYPE_ARRAY_REL:
			index = readInt();
			secondOperand.moduleName = ScriptPool.entries[
					currentModuleIndex].moduleNames[index];

			readByte();// separator

			index = readInt();
			secondOperand.functionName = ScriptPool.entries[
					currentModuleIndex].strings[index];
			secondOperand.offset = (short) readOperandValue();
			break;

		case TYPE_SHORT:
		case TYPE_OPERAND_A:
		case TYPE_OPERAND_B:
		case TYPE_OPERAND_C:
			break;

		case TYPE_FUNCTION_INDEX:
			secondOperand.functionIndex = (short) readInt();
			break;

		case TYPE_CONST:
			secondOperand.intConstant = (short) readInt();
			break;

		case TYPE_COMMAND:
			index = readInt();
			secondOperand.commandName = ScriptPool.entries[
					currentModuleIndex].strings[index];
			break;

		default:
			System.out.println("OPSECOND TYPE UNKONW");
			break;
		}
	}

	/**
	 * Only TYPE_CONST is decoded; any other type reads no payload and leaves intConstant as an
	 * earlier jump set it.
	 */
	public void readThirdOperand() {
		thirdOperand.type = readByte();
		switch (thirdOperand.type) {
		case TYPE_CONST:
			thirdOperand.intConstant = (short) readInt();
			break;
		default:
			System.out.println("OPTHIRD TYPE UNKONW");
			break;
		}
	}

	/**
	 * Register modifiers take one byte and return the register's intValue; any other type reads a
	 * four-byte int for resolveValue, so its modifier takes five bytes.
	 */
	public int readOperandValue() {
		int type = readByte();

		if (type == TYPE_OPERAND_A) {
			return registerA.intValue;
		} else if (type == TYPE_OPERAND_B) {
			return registerB.intValue;
		} else if (type == TYPE_OPERAND_C) {
			return registerC.intValue;
		} else // if type is any of the constant types
		{
			int value = readInt();
			return resolveValue(type, value);
		}
	}

	/**
	 * TYPE_INT is a literal, TYPE_GLOBAL and TYPE_STACK_REL read a slot, and TYPE_STATIC_FIELD
	 * reads a moduleIndex global. Any other type yields -1, so a base of 4 becomes 3.
	 */
	public int resolveValue(int type, int value) {
		if (type == TYPE_INT)
			return value;
		else if (type == TYPE_GLOBAL)
			return values[value].intValue;
		else if (type == TYPE_STATIC_FIELD)
			return ScriptPool
					.entries[moduleIndex].globals[value].intValue;
		else if (type == TYPE_STACK_REL)
			return values[stackPointer - value].intValue;
		else
			return -1;
	}
	   
    /**
     * Like enterFunction, but the module is found by name and the function by findSection. The
     * callee's module becomes currentModuleIndex, so its own tables decode the callee's operands
     * until a return restores the caller's module from the call record.
     */
    public void invokeQualified(String moduleName, String entryName) {
        if (callDepth > 0) {
            stackPointer += 3;
            values[stackPointer].intValue = currentModuleIndex;
            values[stackPointer - 1].intValue = currentFunctionIndex;
            values[stackPointer - 2].intValue = instructionIndex;
        }

        int entryIndex = ScriptPool.findEntry(moduleName);
        int sectionIndex = ScriptPool.entries[entryIndex].findSection(entryName);
        currentFunction = ScriptPool.entries[entryIndex].sections[sectionIndex];
        stackPointer += currentFunction.index;
                
        currentModuleIndex = (short) entryIndex;
        currentLocalCount = currentFunction.index;
        callDepth++;
        currentFunctionIndex = (short) sectionIndex;
        instructionIndex = 0;        
        codeLength = (short) ScriptPool.entries[entryIndex].sections[sectionIndex].chunks.length;
        state = STATE_RUN;
    }

    /**
     * After an optional call record, stackPointer rises by the section's index field to reserve
     * the callee's slots. Example: with stackPointer 10 and index 4, the record fills slots 13, 12
     * and 11 and stackPointer ends at 17.
     */
    public void enterFunction(int index) {
        // The outermost call saves no record, because its return stops the runner instead of
        // resuming a caller.
        if (callDepth > 0) {
            stackPointer += 3;
            values[stackPointer].intValue = currentModuleIndex;
            values[stackPointer - 1].intValue = currentFunctionIndex;
            values[stackPointer - 2].intValue = instructionIndex;
        }

        // Resolved in moduleIndex, so index calls stay in the runner's own module even while a
        // qualified callee from another module is running.
        currentFunction = ScriptPool.entries[moduleIndex].sections[index];
        stackPointer += currentFunction.index;
                
        currentModuleIndex = moduleIndex;
        currentLocalCount = currentFunction.index;
        callDepth++;
        currentFunctionIndex = (short) index;
        instructionIndex = 0;        
        codeLength = (short) ScriptPool.entries[moduleIndex].sections[index].chunks.length;
        state = STATE_RUN;
    }

    /**
     * When stackPointer is above 20, it first drops the current locals and the three record slots,
     * reversing one enterFunction, and then starts entryName.
     */
    public void restoreAndInvoke(String entryName) {
        if (stackPointer > 20) {
            stackPointer -= currentLocalCount;
            stackPointer -= 3;
        }
        invokeByName(entryName, false);
    }   
    
    /**
     * A name that is not found makes this do nothing. With startThread false, it only prepares the
     * call and leaves state RUN for the next step().
     */
    public void invokeByName(String entryName, boolean startThread) {
        int index = findFunctionIndex(entryName);        
        if (index == -1) {
            return;
        }

        enterFunction(index);

        if (startThread) {                        
            waitingForResume = startThread;
            savedModuleIndex = currentModuleIndex;
            savedFunctionIndex = currentFunctionIndex;
            savedInstructionIndex = instructionIndex;
            // Parks the calling thread until the function returns and waitingForResume is cleared.
            // The return must come from another thread driving step(); if the same thread called
            // this, nothing would wake it.
            synchronized(lock) {
                try {
                    while (waitingForResume)
                        lock.wait();
                } catch (InterruptedException e) {
                    // An interrupt prints the trace and ends the wait, even though
                    // waitingForResume may still be set.
                    e.printStackTrace();
                }
            }
        }
    }
        
    /**
     * The outermost return stops the runner without lowering stackPointer. A nested return undoes
     * enterFunction: with stackPointer 17 and four locals, it reads the record from slots 13, 12
     * and 11 and leaves stackPointer at 10.
     */
    public void returnFromFunction() {
        callDepth--;

        if (callDepth < 1) {
            state = STATE_STOP;
            instructionIndex = 0;
            codeLength = 0;
            // Releases a thread parked in invokeByName when the function it started was the
            // outermost one.
            if (waitingForResume) {
                synchronized (lock) {
                    waitingForResume = false;
                    lock.notifyAll();
                }
            }
            return;
        }

        stackPointer -= currentLocalCount;                
        int callerModuleIndex = values[stackPointer].intValue;
        int callerFunctionIndex = values[stackPointer - 1].intValue;
        int callerInstructionIndex = values[stackPointer - 2].intValue;
        stackPointer -= 3;
        
        currentFunction = ScriptPool.entries[callerModuleIndex].sections[callerFunctionIndex];
        currentLocalCount = currentFunction.index;
        currentModuleIndex = (short) callerModuleIndex;
        currentFunctionIndex = (short) callerFunctionIndex;
        // The record holds the index of the call chunk itself, so adding one, together with
        // OP_RETURN's decrement and stepForward's increment, resumes after the call.
        instructionIndex = (short) (callerInstructionIndex + 1);           
        codeLength = (short) ScriptPool.entries[callerModuleIndex].sections[callerFunctionIndex].chunks.length;
        state = STATE_RUN;
        
        // Nested returns also clear the flag and wake a parked thread, not only the outermost
        // return.
        if (waitingForResume) {
            synchronized (lock) {
                waitingForResume = false;
                lock.notifyAll();
            }
        }
    }
    
    /**
     * Linear scan of moduleIndex's sections; the first matching name wins, and -1 means none
     * matched.
     */
    public int findFunctionIndex(String name) {
        int count = ScriptPool.entries[moduleIndex].sections.length;
        for (int i = 0; i < count; i++) {
            if (ScriptPool.entries[moduleIndex].sections[i].name.equals(
                    name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Copies the fields, so later changes to leftValue or a register do not alter the stacked
     * entry.
     */
    public void pushValue(LazyValue value) {
        LazyValue temp = new LazyValue();
        temp.kind = value.kind;
        temp.intValue = value.intValue;
        temp.shortValue = value.shortValue;
        temp.stringValue = value.stringValue;
        valueStack.addElement(temp);
    }

    /**
     * Removes the last element and returns a fresh copy of it; an empty stack makes elementAt(-1)
     * throw ArrayIndexOutOfBoundsException.
     */
    public LazyValue popValue() {
        int lastIndex = valueStack.size() - 1;
        LazyValue lastObj = (LazyValue) valueStack.elementAt(lastIndex);
        valueStack.removeElementAt(lastIndex);
        LazyValue temp = new LazyValue();
        temp.kind = lastObj.kind;
        temp.intValue = lastObj.intValue;
        temp.shortValue = lastObj.shortValue;
        temp.stringValue = lastObj.stringValue;
        return temp;
    }

    /**
     * Returns the int field whatever the kind, and leaves the popped value in resultValue.
     */
    public int popInt() {
        resultValue = popValue();
        return resultValue.intValue;
    }

    /**
     * Zero is false and any other int, e.g. -1, is true; the kind is not checked.
     */
    public boolean popBoolean() {
        resultValue = popValue();
        if (resultValue.intValue == 0)
            return false;
        return true;
    }

    /**
     * Ints and shorts are turned into text. A KIND_STRING value returns its stored string, which may
     * be null.
     */
    public String popString() {
        resultValue = popValue();
        // An int of 42 returns "42".
        if (resultValue.kind == KIND_INT) {
            resultValue.stringValue = resultValue.intValue + "";
        } else if (resultValue.kind == KIND_SHORT) {
            resultValue.stringValue = resultValue.shortValue + "";
        }
        return resultValue.stringValue;
    }

    /**
     * Narrowing wraps large targets: 40000 becomes -25536.
     */
    public void setInstructionIndex(int index) {
        instructionIndex = (short) index;
    }
    
    /**
     * The register's other fields keep their earlier values.
     */
    public void setRegisterInt(int value) {
        registerC.kind = KIND_INT;
        registerC.intValue = value;
    }

    /**
     * Stores true as 1 and false as 0, matching the zero test that popBoolean and the conditional
     * jumps use.
     */
    public void setRegisterBool(boolean value) {
        registerC.kind = KIND_INT;
        if (value) {
            registerC.intValue = 1;
        } else {
            registerC.intValue = 0;
        }
    }

    /**
     * Sets only kind and stringValue; intValue keeps its old value, which conditional jumps and
     * index modifiers still read.
     */
    public void setRegisterString(String value) {
        registerC.kind = KIND_STRING;
        registerC.stringValue = value;
    }

	/**
	 * Raw Vector of LazyValue copies, used only by pushValue and popValue and independent of
	 * values and stackPointer.
	 */
	public Vector valueStack = new Vector();
	

	/**
	 * type selects which fields are meaningful; the same three objects are reused, so the other
	 * fields hold leftovers from earlier decodes.
	 */
	public class Operand {
		public byte type;
		public int intValue;
		public short shortValue;
		public String stringValue;
		public short globalIndex;
		public short localIndex;
		public short memberIndex;
		public short secondaryIndex;
		public short stackOffset;
		public short relativeOffset;
		public short functionIndex;
		public String moduleName;
		public String functionName;
		public String secondName;
		/**
		 * Added to the resolved symbol index for TYPE_ARRAY_REL.
		 */
		public short offset;
		public String commandName;
		/**
		 * Holds TYPE_CONST values and jump targets as a short, sign-extended when loaded as an
		 * int.
		 */
		public short intConstant;
	}
}
