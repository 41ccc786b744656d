/*
 * Runs nested script calls. On "callScript" it pauses the calling runner and gets a new runner
 * from GameMain.loadScriptById for the id popped from the caller's stack. It then pushes the pair
 * and starts that runner's "main". On "returnScript" it pops the newest pair and resumes its
 * caller. The call stack is static, so every handler instance shares one stack.
 */
package script;

import RenroNex.DebugLog;

import java.util.Vector;

import app.menu.GameMain;

public class ScriptCallHandler implements ScriptListener {
	public ScriptCallHandler() {
		callStack = new Vector();
	}

	public ScriptCall popCall() {
		int j = callStack.size();
		if (j < 1) {
			return null;
		}
		DebugLog.logMessage(new StringBuffer().append("Temp length :").append(j).toString());
		ScriptCall call = (ScriptCall) callStack.elementAt(j - 1);
		callStack.removeElementAt(j - 1);
		return call;
	}

	public void pushCall(ScriptCall call) {
		if (call == null) {
			System.out.print("addTemp() null");
			return;
		} else {
			callStack.addElement(call);
			return;
		}
	}

	public void onEvent(ScriptRunner handle, String param) {
		DebugLog.logMessage(param);
		if (param.equals("callScript")) {
			String scriptId = handle.popString();
			handle.setRunning(false);
			ScriptCall call = new ScriptCall();
			call.handle = handle;
			call.script = GameMain.loadScriptById(scriptId, call);
			pushCall(call);
			call.script.restoreAndInvoke("main");
		} else if (param.equals("returnScript")) {
			ScriptCall top = popCall();
			// A return with an empty stack is ignored.
			if (top != null) {
				top.handle.setRunning(true);
			}
		}
	}

	public void release() {
	}

	public static Vector callStack;
}
