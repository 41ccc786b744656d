/*
 * Represents one battle unit built on Role. It loads stats from role records by unit code. Each
 * frame it picks animation actions on a DataPair sprite through a small state machine, draws
 * floating heal and damage digits plus a gauge bar, and handles leveling, equipment, item effects
 * and FIFO queues of actions, skills and ints. Expected order is applyUnitCode or setUnitInfo,
 * then startBattle (loadEffect before setFormation), then updateState and draw each frame. The
 * static bar images must be loaded through loadBarImages before drawHpBar or drawInfo. The static
 * images, hitCount and levelCap are shared by every instance.
 */
package app.gamedb;

import RenroNex.DataPair;
import RenroNex.GameCanvas;
import RenroNex.GameGraphics;
import RenroNex.GameImage;
import RenroNex.GameUtils;
import RenroNex.ResourceIndex;
import app.battle.BattleScreen;
import app.battle.Role;
import app.menu.DrawUtil;
import app.menu.GameMain;
import app.menu.RecordUtil;

import java.util.Vector;

public class FightScreen extends Role {
    
    /**
     * State codes read by updateState: 0 idle, 1 charge sequence, 2 attack scene, 3 delay, 4 hit,
     * 6 skill scene, 7 hold on last frame; codes with no case there only advance the sprite frame.
     */
    public static final int STATE_IDLE = 0;
    
    public static final int STATE_CHARGE = 1;
    
    public static final int STATE_ATTACK = 2;
    
    public static final int STATE_HIT = 4;
    
    public static final int STATE_DELAY = 3;
    
    public static final int STATE_SPECIAL = 5;
    
    public static final int STATE_DEFEAT = 6;
    
    public static final int STATE_CAST = 2;
    
    public static final int STATE_RUSH = 7;
    
    public static final int STATE_GUARD = 8;
    
    /**
     * Step counter for the charge sequence; updateCharge moves it through 1 to 4 and puts it back
     * to 0 when it reaches 5.
     */
    public int phase;
    
    private int state;
    
    /**
     * FIFO of ints: setDirection appends, getDirection reads the head and clearHistory drops it.
     */
    private int[] queue;
    
    private boolean paused;
    
    private boolean ready;
    
    /**
     * Taken from role record field 2 divided by 100; separate from the counter that getLevel
     * returns.
     */
    public int level;
    
    public int rank;
    
    /**
     * Remainder toward the next charge in gainCharge; every 50 points grants one charge.
     */
    private int subExp;
    
    private int charges;
    
    /**
     * Gauge value: advanceTimer counts it up to 40, and drawHpBar fills timer/40 of the bar width.
     */
    private int timer;
    
    private boolean done;
    
    /**
     * Partial progress toward the next timer tick, carried over between advanceTimer calls.
     */
    private int speedAccum;
    
    /**
     * FIFO of LevelScene objects; currentAction reads index 0, so state 2 needs at least one
     * entry.
     */
    Vector actions;
    
    /**
     * FIFO of PhysicsEntry objects added by queueSkill and read by getPendingAction.
     */
    Vector pendingSkills;
    
    /**
     * Most recent scene built by queueSkill; state 6 drives it through currentSkill.
     */
    LevelScene skillScene;
    
    /**
     * Countdown used by updateDelay; drawMinusNumbers also keeps the just-spawned damage slot
     * hidden while it is above 0.
     */
    private int delay;
    
    /**
     * baseX, baseY, width and barHeight are copies of the sprite geometry taken in setFormation;
     * all number positions derive from them.
     */
    int baseX;
    
    int baseY;
    
    int width;
    
    int barHeight;
    
    int barLeft;
    
    /**
     * Five floating damage slots, indexed in parallel: x, value (0 marks a free slot),
     * per-character y, resting y, per-character ticks, and how many characters are revealed.
     */
    int[] numX = new int[5];
    
    int[] numValues = new int[5];
    
    int[][] numY = new int[5][];
    
    int[] numBaseY = new int[5];
    
    int[][] numTicks = new int[5][];
    
    int[] numLengths = new int[5];
    
    /**
     * Per-character y offsets and tick counts for the heal number, rebuilt by resetNumbers.
     */
    int[] numYOffsets;
    
    int[] numSteps;
    
    /**
     * Characters of the heal string revealed so far, counting the leading '+'.
     */
    int digitCount;
    
    public static int hitCount;
    
    /**
     * Level ceiling used by tryLevelUp; 0 means no ceiling apart from maxLevel.
     */
    public static int levelCap;
    
    public static int maxLevel;
    
    /**
     * Compared with getId() % 100 in levelUp to choose one of three growth tables.
     */
    public static int KIND_HP;
    
    public static int KIND_ATK;
    
    public static int KIND_DEF;
    
    /**
     * Set when the sprite reaches its last frame; isCycleDone counts a pass only when the frame
     * then returns to 0.
     */
    private boolean finishing;
    
    /**
     * Passes left before isCycleDone reports true; setAnimation2 resets it to 1.
     */
    private int repeats;
    
    public IdList stats;
    
    /**
     * Item ids per slot, where the slot index comes from EquipmentRecord.typeOf; -1 marks an empty
     * slot.
     */
    int[] equipSlots;
    
    GameImage avatar;
    
    /**
     * Glyph width and height that drawInfo passes to drawDigits; set by loadBarImages.
     */
    private static int labelW;
    
    private static int labelH;
    
    /**
     * Shared images, null until loadBarImages runs and again after releaseImages.
     */
    private static GameImage hpBar;
    
    private static GameImage barFill;
    
    private static GameImage barFrame;
    
    /**
     * One-shot sprite created in updateDelay; draw plays it and sets it back to null when it
     * finishes.
     */
    private DataPair resultEffect;
    
    /**
     * Bar slot layout: a unit's column starts at leftMargin + slotWidth * position.
     */
    private int leftMargin;
    
    private int slotWidth;
    
    private int rowY;
    
    /**
     * Damage slot filled by the latest spawnNumber; drawMinusNumbers skips it until the delay runs
     * out and this is set to -1.
     */
    private int activeIndex;
    
    public String spriteNameA;
    
    public String spriteNameB;
    
    static {
        FightScreen.hitCount = 0;
        FightScreen.levelCap = 0;
        FightScreen.maxLevel = 55;
        FightScreen.KIND_HP = 66;
        FightScreen.KIND_ATK = 67;
        FightScreen.KIND_DEF = 68;
        FightScreen.hpBar = null;
        FightScreen.barFill = null;
        FightScreen.barFrame = null;
    }
    
    public FightScreen() {
        this.charges = 5;
        this.leftMargin = 16;
        this.slotWidth = 75;
        // Computed once from the screen height at construction, 38 pixels above the bottom.
        this.rowY = GameCanvas.getScreenHeight() - 38;
        this.stats = new IdList();
        // All five equipment slots start empty.
        this.equipSlots = new int[] { -1, -1, -1, -1, -1 };
        this.setSide(1);
    }
    
    /**
     * Loads both resources in one batch. If loadBatch returns null, both byte arrays stay null and
     * the DataPair is still built from the names. The sprite starts on action 0 with one pass
     * counted.
     */
    public void loadEffect(final String s, final String s2) {
        System.out.println("   " + s);
        System.out.println("   " + s2);
        final String[] array = { s, s2 };
        final byte[][] array2 = new byte[2][];
        final byte[][] loadBatch = ResourceIndex.loadBatch(array);
        if (loadBatch != null) {
            array2[0] = loadBatch[0];
            array2[1] = loadBatch[1];
        }
        this.battle = new DataPair(s, s2, array2[0], array2[1]);
        this.battle.setAction(0);
        this.setRepeats(1);
    }
    
    /**
     * Precondition: loadEffect must already have created the sprite, or only the position field
     * changes.
     */
    public void setFormation(final int n) {
        this.position = (short)n;
        if (this.battle != null) {
            // Positions 0, 1 and 2 each get fixed coordinates; any other value keeps the sprite
            // where it is but still refreshes the geometry below.
            if (this.position == 0) {
                this.battle.setPosition(185, 170);
            }
            else if (this.position == 1) {
                this.battle.setPosition(210, 220);
            }
            else if (this.position == 2) {
                this.battle.setPosition(210, 120);
            }
            // The geometry must be copied before resetNumbers and spawnNumber, because both
            // compute positions from baseX, baseY, width and barHeight.
            this.baseX = this.getX();
            this.baseY = this.getY();
            this.width = this.getWidth();
            this.barHeight = this.getHeight();
            this.resetNumbers();
            this.spawnNumber();
            this.resetBars();
        }
    }
    
    /**
     * Reads the role record for this code field by field; each parseInt throws
     * NumberFormatException on a non-numeric field. The cached record store is closed only after
     * the last read.
     */
    public void applyUnitCode(final int n) {
        this.unitId = (short)n;
        final String value = String.valueOf(n);
        this.roleType = Role.loadRoleData(value, 1);
        this.maxHp = Integer.parseInt(Role.loadRoleData(value, 5));
        this.maxMp = Integer.parseInt(Role.loadRoleData(value, 6));
        this.hp = this.maxHp;
        this.mp = this.maxMp;
        // Field 2 is packed: for 1203, attack (the counter getLevel returns) becomes 3 and level
        // becomes 12.
        this.attack = (short)(Integer.parseInt(Role.loadRoleData(value, 2)) % 100);
        this.level = Integer.parseInt(Role.loadRoleData(value, 2)) / 100;
        this.points = 0;
        this.strength = (short)Integer.parseInt(Role.loadRoleData(value, 7));
        this.agility = (short)Integer.parseInt(Role.loadRoleData(value, 8));
        this.intellect = (short)Integer.parseInt(Role.loadRoleData(value, 9));
        this.vitality = (short)Integer.parseInt(Role.loadRoleData(value, 10));
        this.wisdom = (short)Integer.parseInt(Role.loadRoleData(value, 11));
        this.charisma = (short)Integer.parseInt(Role.loadRoleData(value, 12));
        this.rank = Integer.parseInt(Role.loadRoleData(value, 16));
        this.spriteNameA = Role.loadRoleData(value, 13);
        this.spriteNameB = Role.loadRoleData(value, 14);
        RecordUtil.closeCachedStore();
    }
    
    public static void loadBarImages() {
        FightScreen.labelW = 7;
        FightScreen.labelH = 9;
        FightScreen.barFill = GameUtils.loadImage("/fightUI/jindu.png");
        FightScreen.barFrame = GameUtils.loadImage("/fightUI/jindukuang.png");
        FightScreen.hpBar = GameUtils.loadImage("/fightUI/xuelan.png");
    }
    
    /**
     * loadEffect must run before setFormation so that setFormation finds a sprite to place. Action
     * and number queues start empty.
     */
    public void startBattle() {
        this.loadEffect(this.spriteNameA, this.spriteNameB);
        this.setFormation(this.position);
        this.avatar = GameUtils.loadImage("/fightUI/" + this.unitId % 100 + ".png");
        this.actions = new Vector();
        this.pendingSkills = new Vector();
        this.queue = new int[0];
        this.clearEffects();
        this.resetTimer();
        // A random start value means units do not all fill their gauge on the same tick.
        this.setTimer(GameUtils.nextRange(0, 39));
        this.setState(0);
        // Below 30% of max HP the unit uses action 5, with integer division: for maxHp 100 the
        // threshold is 30, so HP 29 picks 5; for maxHp 15 the threshold is 4.
        if (this.getHp() < this.getMaxHp() * 3 / 10) {
            if (this.getAnimation2() != 5) {
                this.setAnimation2(5);
            }
        }
        else if (this.getAnimation2() != 0) {
            this.setAnimation2(0);
        }
        this.phase = 0;
        // A unit that starts with no HP goes to state 7, where updateFinish freezes the last
        // frame.
        if (this.getHp() <= 0) {
            this.setState(7);
        }
    }
    
    /**
     * Clears per-battle queues the way startBattle does, but keeps the current sprite and starts
     * the gauge at 0 instead of a random value.
     */
    public void resetBattle() {
        this.actions = new Vector();
        this.pendingSkills = new Vector();
        this.queue = new int[0];
        this.clearEffects();
        this.resetTimer();
        this.setTimer(0);
        this.setState(0);
        this.phase = 0;
    }
    
    /**
     * Loads only sprite names, level, rank and type; HP, MP and base stats are left as they are.
     */
    public void setUnitInfo(final int n) {
        this.unitId = (short)n;
        final String value = String.valueOf(n);
        this.spriteNameA = Role.loadRoleData(value, 13);
        this.spriteNameB = Role.loadRoleData(value, 14);
        this.level = Integer.parseInt(Role.loadRoleData(value, 2)) / 100;
        this.rank = Integer.parseInt(Role.loadRoleData(value, 16));
        this.roleType = Role.loadRoleData(value, 1);
        RecordUtil.closeCachedStore();
    }
    
    public void setCharges(final int charges) {
        this.charges = charges;
    }
    
    public int getCharges() {
        return this.charges;
    }
    
    public int getRemainingUses() { return this.getCharges(); }
    
    public void updateState() {
        // The sprite advances before the state handler runs, so isCycleDone sees the frame of this
        // tick.
        this.battle.nextFrame();
        switch (this.getState()) {
            case 0: {
                this.updateIdle();
                break;
            }
            case 1: {
                this.updateCharge();
                break;
            }
            // Needs a non-empty actions vector; currentAction throws
            // ArrayIndexOutOfBoundsException on an empty one.
            case 2: {
                this.updateAttack();
                this.currentAction().update();
                break;
            }
            case 3: {
                this.updateDelay();
                break;
            }
            case 4: {
                this.updateHit();
                break;
            }
            // Needs skillScene set by queueSkill beforehand, since currentSkill returns the field
            // as is.
            case 6: {
                this.updateSpecial();
                this.currentSkill().update();
                break;
            }
            case 7: {
                this.updateFinish();
                break;
            }
        }
    }
    
    /**
     * Only sets action 3; the caller must move the unit out of state 4.
     */
    public void updateHit() {
        if (this.getAnimation2() != 3) {
            this.setAnimation2(3);
        }
    }
    
    /**
     * On the first tick the animation switches to action 2 and the skill scene is started with
     * state 2. The unit goes back to idle once the scene reports state 1.
     */
    private void updateSpecial() {
        if (this.getAnimation2() != 2) {
            this.setAnimation2(2);
            this.currentSkill().setState(2);
        }
        if (this.currentSkill().getState() == 1) {
            this.setState(0);
        }
    }
    
    public void updateFinish() {
        if (this.getAnimation2() != 6) {
            this.setAnimation2(6);
        }
        // hold the last frame once the animation has played through
        if (this.battle.isFinished()) {
            this.battle.setFrame(this.battle.getFrameCount() - 1);
        }
    }
    
    /**
     * For example, with delay 10 the unit waits ten ticks, then switches to action 4 and returns
     * to idle after one full pass of it.
     */
    public void updateDelay() {
        --this.delay;
        if (this.delay <= 0) {
            // The result effect is created only if none is playing, so repeated ticks after the
            // countdown do not restart it.
            if (this.resultEffect == null) {
                this.resultEffect = DrawUtil.loadDataPair("/fightUI/xiaoguo.sprite", "/fightUI/xiaoguo.png");
            }
            // Setting -1 lets drawMinusNumbers show the damage slot that was hidden during the
            // countdown.
            this.activeIndex = -1;
            if (this.getAnimation2() != 4) {
                this.setAnimation2(4);
            }
            if (this.isCycleDone()) {
                this.setState(0);
                this.delay = 0;
                this.setAnimation2(0);
            }
        }
    }
    
    public void setDelay(final int delay) {
        this.delay = delay;
    }
    
    /**
     * setAnimation2 resets repeats to 1, so the repeats check here only fails after isCycleDone
     * has used up the passes.
     */
    public void updateAttack() {
        if (this.repeats > 0 && this.getAnimation2() != 2) {
            this.setAnimation2(2);
            this.currentAction().setState(2);
        }
        if (this.currentAction().getState() == 1) {
            this.setAnimation2(0);
            this.setState(0);
        }
    }
    
    /**
     * Plays five one-pass steps: action 7, then 8, 1, 7 and 8 for phases 1 to 4. The pass that
     * makes phase 5 resets it to 0 and returns to idle on action 0.
     */
    public void updateCharge() {
        if (this.phase == 0 && this.getAnimation2() != 7) {
            this.setAnimation2(7);
        }
        if (this.isCycleDone()) {
            ++this.phase;
            if (this.phase == 5) {
                this.phase = 0;
                this.setState(0);
                if (this.getAnimation2() != 0) {
                    this.setAnimation2(0);
                }
            }
            if (this.phase == 1) {
                if (this.getAnimation2() != 8) {
                    this.setAnimation2(8);
                }
            }
            else if (this.phase == 2) {
                if (this.getAnimation2() != 1) {
                    this.setAnimation2(1);
                }
            }
            else if (this.phase == 3) {
                if (this.getAnimation2() != 7) {
                    this.setAnimation2(7);
                }
            }
            else if (this.phase == 4 && this.getAnimation2() != 8) {
                this.setAnimation2(8);
            }
        }
    }
    
    /**
     * Same 30% HP rule as startBattle: action 5 below the threshold, action 0 otherwise.
     */
    public void updateIdle() {
        if (this.getHp() < this.getMaxHp() * 3 / 10) {
            if (this.getAnimation2() != 5) {
                this.setAnimation2(5);
            }
        }
        else if (this.getAnimation2() != 0) {
            this.setAnimation2(0);
        }
    }
    
    /**
     * Draw order is sprite, then the delay overlay, then the result effect 15 pixels above the
     * unit, then the numbers on top.
     */
    public void draw(final GameGraphics battleScreen) {
        this.battle.draw(battleScreen);
        switch (this.getState()) {
            case 3: {
                this.drawCharge(battleScreen);
                break;
            }
        }
        if (this.resultEffect != null) {
            this.resultEffect.nextFrame();
            this.resultEffect.drawAt(battleScreen, this.getX(), this.getY() - 15);
            if (this.resultEffect.isFinished()) {
                this.resultEffect = null;
            }
        }
        this.drawNumbers(battleScreen);
    }
    
    public void drawCharge(final GameGraphics gameGraphics) {
        if (this.delay <= 0) {}
    }
    
    /**
     * numValues is created with five entries and never reassigned here, so the damage pass runs on
     * every draw.
     */
    public void drawNumbers(final GameGraphics gameGraphics) {
        if (this.getHeal() > 0) {
            this.drawPlusNumbers(gameGraphics);
        }
        if (this.numValues.length > 0) {
            this.drawMinusNumbers(gameGraphics);
        }
    }
    
    /**
     * Reveals the heal string one character at a time. The newest character rises 1 pixel a tick
     * for its first three ticks, then every revealed character after index 0 sinks back to rest,
     * and the next character is revealed. Index 0, the '+', never moves and is passed as its
     * offset from '0'.
     */
    public void drawPlusNumbers(final GameGraphics gameGraphics) {
        final char[] digits = ("+" + String.valueOf(this.getHeal())).toCharArray();
        final int length = digits.length;
        for (int i = 0; i < this.digitCount; ++i) {
            DrawUtil.drawDigit(BattleScreen.sharedDashImage, gameGraphics, digits[i] - '0', this.barLeft + 11 * i, this.numYOffsets[i], BattleScreen.dashWidth, BattleScreen.dashHeight);
        }
        for (int j = 1; j < this.digitCount; ++j) {
            ++this.numSteps[j];
            if (this.numSteps[j] > 3) {
                ++this.numYOffsets[j];
                if (this.numYOffsets[j] >= this.baseY - this.barHeight - BattleScreen.dashHeight) {
                    this.numYOffsets[j] = this.baseY - this.barHeight - BattleScreen.dashHeight;
                }
            }
        }
        // Once every character is shown, the number stays until the last one's tick count passes
        // 18. Then the column is reset and the heal cleared, which stops this method from being
        // called.
        if (this.numSteps[this.digitCount - 1] > 3) {
            if (this.digitCount == length) {
                if (this.numSteps[this.digitCount - 1] > 18) {
                    this.resetNumbers();
                    this.setHeal(0);
                }
            }
            else {
                ++this.digitCount;
            }
        }
        else {
            --this.numYOffsets[this.digitCount - 1];
        }
    }
    
    /**
     * Needs the arrays built by setFormation through resetNumbers; numYOffsets is null before
     * that.
     */
    public void drawMinusNumbers(final GameGraphics gameGraphics) {
        if (this.delay <= 0) {
            this.activeIndex = -1;
            // A critical hit with negative damage also shows the shared frenzy image, centred on
            // baseX, a third of the height above baseY.
            if (this.getDamage() < 0 && this.isCritical()) {
                gameGraphics.drawImage(BattleScreen.sharedFrenzyImage, this.baseX, this.baseY - this.getHeight() / 3, 1 | 0x20);
            }
        }
        // Each used slot follows the same rise-and-settle reveal as the heal number. The value is
        // negative, so index 0 holds '-' and stays put.
        for (int i = 0; i < this.numValues.length; ++i) {
            if (this.numValues[i] != 0 && i != this.activeIndex) {
                final char[] digits = String.valueOf(this.numValues[i]).toCharArray();
                final int length = digits.length;
                for (int j = 0; j < this.numLengths[i]; ++j) {
                    DrawUtil.drawDigit(BattleScreen.sharedDashImage, gameGraphics, digits[j] - '0', this.numX[i] + 11 * j, this.numY[i][j], BattleScreen.dashWidth, BattleScreen.dashHeight);
                }
                for (int k = 1; k < this.numLengths[i]; ++k) {
                    ++this.numTicks[i][k];
                    if (this.numTicks[i][k] > 3) {
                        ++this.numY[i][k];
                        if (this.numY[i][k] >= this.numBaseY[i]) {
                            this.numY[i][k] = this.numBaseY[i];
                        }
                    }
                }
                if (this.numTicks[i][this.numLengths[i] - 1] > 3) {
                    if (this.numLengths[i] >= length) {
                        // A finished slot is not cleared while the unit is still in state 3, so
                        // the number stays up during the delay.
                        if (this.numTicks[i][this.numLengths[i] - 1] > 18 && this.getState() != 3) {
                            this.clearNumber(i);
                            this.setDamageValue(0);
                        }
                    }
                    else {
                        ++this.numLengths[i];
                    }
                }
                else {
                    --this.numY[i][this.numLengths[i] - 1];
                }
            }
        }
    }
    
    /**
     * Every heal character rests just above the bar; digitCount starts at 2 so the sign and first
     * digit appear together.
     */
    public void resetNumbers() {
        this.barLeft = this.baseX - this.width / 2;
        this.numYOffsets = new int[5];
        this.numSteps = new int[5];
        for (int i = 0; i < this.numYOffsets.length; ++i) {
            this.numYOffsets[i] = this.baseY - this.barHeight - BattleScreen.dashHeight;
            this.numSteps[i] = 0;
        }
        this.digitCount = 2;
    }
    
    /**
     * Only negative damage takes a slot: the first slot with value 0, or slot 0 if all five are
     * busy, which overwrites it.
     */
    public void spawnNumber() {
        if (this.getDamage() < 0) {
            this.activeIndex = 0;
            for (int i = 0; i < this.numValues.length; ++i) {
                if (this.numValues[i] == 0) {
                    this.activeIndex = i;
                    break;
                }
            }
            this.numValues[this.activeIndex] = this.getDamage();
            this.numY[this.activeIndex] = new int[5];
            this.numTicks[this.activeIndex] = new int[5];
            for (int j = 0; j < this.numY[this.activeIndex].length; ++j) {
                // Each slot is offset 4 pixels right and 10 pixels up per index, so slot 2 sits 8
                // pixels right and 20 pixels higher than slot 0.
                this.numX[this.activeIndex] = this.baseX - this.width / 2 + 4 * this.activeIndex;
                this.numBaseY[this.activeIndex] = this.baseY - this.barHeight - 10 * this.activeIndex - BattleScreen.dashHeight;
                this.numY[this.activeIndex][j] = this.numBaseY[this.activeIndex];
                this.numTicks[this.activeIndex][j] = 0;
            }
            this.numLengths[this.activeIndex] = 2;
        }
    }
    
    /**
     * Clearing the critical flag here also hides the frenzy image in drawMinusNumbers.
     */
    public void clearNumber(final int n) {
        this.numValues[n] = 0;
        this.setCritical(false);
    }
    
    /**
     * Loops from the starting counter, so with attack 5, growTo(8) calls levelUp three times; a
     * target at or below the counter does nothing.
     */
    public void growTo(final int n) {
        for (int i = this.attack; i < n; ++i) {
            this.levelUp();
        }
    }
    
    /**
     * Sets the counter that getLevel returns, without any stat growth.
     */
    public void setLevel(final int n) {
        this.attack = (short)n;
    }
    
    public void drawInfo(final GameGraphics gameGraphics) {
        // The full-screen clip is restored first, since drawHpBar narrows it.
        gameGraphics.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
        gameGraphics.drawImage(FightScreen.hpBar, 11, GameCanvas.getScreenHeight() - 30, 0);
        // HP and MP text go in this unit's column, 11 pixels apart.
        final int n = this.leftMargin + 3 + this.slotWidth * this.position;
        final int n2 = this.rowY + 8;
        DrawUtil.drawDigits(GameMain.numberImage, gameGraphics, new StringBuffer().append(String.valueOf(this.getHp())).append("/").append(this.getMaxHp()).toString(), n, n2, FightScreen.labelW, FightScreen.labelH);
        DrawUtil.drawDigits(GameMain.numberImage, gameGraphics, new StringBuffer().append(String.valueOf(this.getMp())).append("/").append(this.getMaxMp()).toString(), n, n2 + 11, FightScreen.labelW, FightScreen.labelH);
    }
    
    public void drawHpBar(final GameGraphics gameGraphics) {
        if (this.avatar != null) {
            gameGraphics.drawImage(this.avatar, this.leftMargin + 5 + this.slotWidth * this.position - 5, this.rowY - 32, 0);
        }
        gameGraphics.drawImage(FightScreen.barFrame, this.leftMargin + this.slotWidth * this.position, this.rowY, 0);
        // Clips the fill image to the gauge share: with timer 20 and an 80-pixel fill image, 40
        // pixels show.
        gameGraphics.setClip(this.leftMargin + this.slotWidth * this.position, this.rowY, this.timer * FightScreen.barFill.getWidth() / 40, FightScreen.barFill.getHeight());
        gameGraphics.drawImage(FightScreen.barFill, this.leftMargin + this.slotWidth * this.position, this.rowY, 0);
        // Restores the full-screen clip so later drawing is not cut to the bar.
        gameGraphics.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
    }
    
    /**
     * Each call adds speed + 50 and takes at most one tick off each 100. With speed 30 the
     * accumulator goes 80, 60 (tick), 40 (tick). It returns true on the call that reaches 40, then
     * jumps the timer to 41 so later calls count past 40 without reporting again until the timer
     * is reset.
     */
    public boolean advanceTimer() {
        this.speedAccum += this.getSpeed() + 50;
        if (this.speedAccum > 100) {
            this.speedAccum -= 100;
            ++this.timer;
        }
        if (this.timer == 40) {
            this.timer = 41;
            return true;
        }
        return false;
    }
    
    /**
     * speedAccum is not cleared, so leftover progress carries into the next gauge.
     */
    public void resetTimer() {
        this.timer = 0;
        this.done = false;
    }
    
    public void setDone(final boolean done) {
        this.done = done;
    }
    
    public void setTimer(final int timer) {
        this.timer = timer;
    }
    
    public boolean isDone() {
        return this.done;
    }
    
    public boolean hasCharges() {
        if (this.charges > 0) {
            return true;
        }
        return false;
    }
    
    public void useCharge() {
        --this.charges;
    }
    
    /**
     * Grants at most one charge per call and keeps the rest: subExp 40 plus 70 gives one charge
     * and leaves 60.
     */
    public void gainCharge(final int n) {
        this.subExp += n;
        if (this.subExp >= 50) {
            ++this.charges;
            this.subExp -= 50;
        }
    }
    
    /**
     * At or above maxLevel, points are capped at the next-level threshold: for 55 that is (3 +
     * 54/15*2) * 55 * 55 + 10 = 27235.
     */
    public void addPoints(final int n) {
        this.points += n;
        if (this.attack >= FightScreen.maxLevel) {
            final int n2 = (3 + (FightScreen.maxLevel - 1) / 15 * 2) * FightScreen.maxLevel * FightScreen.maxLevel + 10;
            if (this.points > n2) {
                this.points = n2;
            }
        }
    }
    
    public void addExp(final int n) {
        this.addPoints(n);
        this.tryLevelUp();
    }
    
    /**
     * Levels up only below maxLevel and below levelCap, unless levelCap is 0. Points must exceed
     * the threshold strictly, and the recursion spends enough points for several levels in one
     * call.
     */
    public void tryLevelUp() {
        if (this.attack < FightScreen.maxLevel && (this.attack < FightScreen.levelCap || FightScreen.levelCap == 0)) {
            // points needed for the next level
            final int n = (3 + (this.getLevel() - 1) / 15 * 2) * this.getLevel() * this.getLevel() + 10;
            // Level 1 needs more than 13 points; level 16 needs more than 5 * 256 + 10 = 1290.
            if (this.points > n) {
                this.points -= n;
                this.levelUp();
                this.tryLevelUp();
            }
        }
    }
    
    /**
     * Growth depends on the band attack / 20 (0 to 3) and on getId() % 100. For attack 25 and
     * KIND_ATK: +9 HP, +6 MP, +6 strength, +4 agility. Matching kinds refill HP and MP; other
     * kinds, or bands from 4 up, gain nothing, but the counter still goes up by one.
     */
    public void levelUp() {
        final int n = this.getId() % 100;
        switch (this.attack / 20) {
            case 0: {
                if (n == FightScreen.KIND_HP) {
                    this.maxHp += 6;
                    this.maxMp += 5;
                    this.hp = this.maxHp;
                    this.mp = this.maxMp;
                    this.strength += 4;
                    this.agility += 2;
                    break;
                }
                if (n == FightScreen.KIND_ATK) {
                    this.maxHp += 5;
                    this.maxMp += 4;
                    this.hp = this.maxHp;
                    this.mp = this.maxMp;
                    this.strength += 5;
                    ++this.agility;
                    break;
                }
                if (n == FightScreen.KIND_DEF) {
                    this.maxHp += 5;
                    this.maxMp += 4;
                    this.hp = this.maxHp;
                    this.mp = this.maxMp;
                    this.strength += 6;
                    this.agility += 2;
                    break;
                }
                break;
            }
            case 1: {
                if (n == FightScreen.KIND_HP) {
                    this.maxHp += 8;
                    this.maxMp += 5;
                    this.hp = this.maxHp;
                    this.mp = this.maxMp;
                    this.strength += 7;
                    this.agility += 3;
                    break;
                }
                if (n == FightScreen.KIND_ATK) {
                    this.maxHp += 9;
                    this.maxMp += 6;
                    this.hp = this.maxHp;
                    this.mp = this.maxMp;
                    this.strength += 6;
                    this.agility += 4;
                    break;
                }
                if (n == FightScreen.KIND_DEF) {
                    this.maxHp += 10;
                    this.maxMp += 7;
                    this.hp = this.maxHp;
                    this.mp = this.maxMp;
                    this.strength += 5;
                    this.agility += 2;
                    break;
                }
                break;
            }
            case 2: {
                if (n == FightScreen.KIND_HP) {
                    this.maxHp += 14;
                    this.maxMp += 7;
                    this.hp = this.maxHp;
                    this.mp = this.maxMp;
                    this.strength += 7;
                    this.agility += 4;
                    break;
                }
                if (n == FightScreen.KIND_ATK) {
                    this.maxHp += 12;
                    this.maxMp += 8;
                    this.hp = this.maxHp;
                    this.mp = this.maxMp;
                    this.strength += 6;
                    this.agility += 3;
                    break;
                }
                if (n == FightScreen.KIND_DEF) {
                    this.maxHp += 13;
                    this.maxMp += 9;
                    this.hp = this.maxHp;
                    this.mp = this.maxMp;
                    this.strength += 8;
                    this.agility += 5;
                    break;
                }
                break;
            }
            case 3: {
                if (n == FightScreen.KIND_HP) {
                    this.maxHp += 16;
                    this.maxMp += 13;
                    this.hp = this.maxHp;
                    this.mp = this.maxMp;
                    this.strength += 7;
                    this.agility += 5;
                    break;
                }
                if (n == FightScreen.KIND_ATK) {
                    this.maxHp += 18;
                    this.maxMp += 15;
                    this.hp = this.maxHp;
                    this.mp = this.maxMp;
                    this.strength += 6;
                    this.agility += 6;
                    break;
                }
                if (n == FightScreen.KIND_DEF) {
                    this.maxHp += 17;
                    this.maxMp += 14;
                    this.hp = this.maxHp;
                    this.mp = this.maxMp;
                    this.strength += 5;
                    this.agility += 4;
                    break;
                }
                break;
            }
        }
        ++this.attack;
    }
    
    public int getState() {
        return this.state;
    }
    
    public void setState(final int state) {
        this.state = state;
    }
    
    public void setSlot(final int slot, final int itemId) {
        this.equipSlots[slot] = itemId;
    }
    
    /**
     * One name per slot, including empty ones, where nameOf receives -1.
     */
    public String[] getSlotNames() {
        final String[] array = new String[this.equipSlots.length];
        for (int i = 0; i < array.length; ++i) {
            array[i] = EquipmentRecord.nameOf(this.equipSlots[i]);
        }
        return array;
    }
    
    /**
     * Returns the live array, so changes by the caller change this unit's slots.
     */
    public int[] getEquipSlots() {
        return this.equipSlots;
    }
    
    /**
     * Ids with no slot type (-1) are ignored. An item already in the slot is removed first, which
     * returns it to inventory and takes off its bonuses so they do not stack. Current HP and MP
     * are not raised with the new maxima.
     */
    public void equipItem(final int itemId) {
        final int typeOf = EquipmentRecord.typeOf(itemId);
        if (typeOf != -1) {
            if (this.equipSlots[typeOf] != -1) {
                this.unequipItem(this.equipSlots[typeOf]);
            }
            this.equipSlots[typeOf] = itemId;
            final EquipmentRecord equipmentRecord = new EquipmentRecord();
            equipmentRecord.loadItem(itemId);
            this.maxHp += equipmentRecord.getWeight();
            this.maxMp += equipmentRecord.getValue();
            for (int i = 0; i < equipmentRecord.getEffectCodes().length; ++i) {
                this.stats.addId(equipmentRecord.getEffectCodes()[i]);
            }
            this.strength += equipmentRecord.getMaxDurability();
            this.agility += equipmentRecord.getRarity();
            this.intellect += equipmentRecord.getReqStrength();
            this.vitality += equipmentRecord.getReqAgility();
            this.charisma += equipmentRecord.getSocketCount();
            this.wisdom += equipmentRecord.getReqIntellect();
            this.extra += equipmentRecord.getExtraStat();
            // Takes one copy of the item out of the shared equipment inventory.
            GameMain.equipItems.subtract(itemId, 1);
        }
    }
    
    /**
     * Undoes equipItem for the first slot holding this id and returns the item to inventory. HP
     * and MP are lowered to the reduced maxima if needed. An id that is not equipped changes
     * nothing.
     */
    public void unequipItem(final int itemId) {
        if (itemId == -1) {
            return;
        }
        for (int i = 0; i < this.equipSlots.length; ++i) {
            if (this.equipSlots[i] == itemId) {
                GameMain.equipItems.add(itemId, 1);
                final EquipmentRecord equipmentRecord = new EquipmentRecord();
                equipmentRecord.loadItem(itemId);
                this.maxHp -= equipmentRecord.getWeight();
                if (this.hp > this.maxHp) {
                    this.hp = this.maxHp;
                }
                this.maxMp -= equipmentRecord.getValue();
                if (this.mp > this.maxMp) {
                    this.mp = this.maxMp;
                }
                for (int j = 0; j < equipmentRecord.getEffectCodes().length; ++j) {
                    this.stats.removeId(equipmentRecord.getEffectCodes()[j]);
                }
                this.strength -= equipmentRecord.getMaxDurability();
                this.agility -= equipmentRecord.getRarity();
                this.intellect -= equipmentRecord.getReqStrength();
                this.vitality -= equipmentRecord.getReqAgility();
                this.charisma -= equipmentRecord.getSocketCount();
                this.wisdom -= equipmentRecord.getReqIntellect();
                this.extra -= equipmentRecord.getExtraStat();
                this.equipSlots[i] = -1;
                return;
            }
        }
    }
    
    /**
     * The cost code picks the effect. Width is used as a percent of the maximum and height as a
     * flat amount: with maxHp 200, width 25 and height 10, case 0 heals 200 * 25 / 100 + 10 = 60.
     * Codes without a case have no effect.
     */
    public void applySkill(final int itemId) {
        final int physicCost = PhysicsEntry.getPhysicCost(itemId);
        final PhysicsEntry physicsEntry = new PhysicsEntry();
        physicsEntry.load(itemId);
        switch (physicCost) {
            case 0: {
                this.addHp(this.getMaxHp() * physicsEntry.getWidth() / 100 + physicsEntry.getHeight());
                break;
            }
            case 2: {
                this.addMp(this.getMaxMp() * physicsEntry.getWidth() / 100 + physicsEntry.getHeight());
                break;
            }
            case 3: {
                // Only a unit in state 7 is revived to idle, with an MP share from height; the HP
                // share from width applies either way.
                if (this.getState() == 7) {
                    this.setState(0);
                    this.addMp(this.getMaxMp() * physicsEntry.getHeight() / 100);
                }
                this.addHp(this.getMaxHp() * physicsEntry.getWidth() / 100);
                break;
            }
            case 4: {
                this.addHp(this.getMaxHp() * physicsEntry.getWidth() / 100 + physicsEntry.getHeight());
                this.addMp(this.getMaxMp() * physicsEntry.getWidth() / 100 + physicsEntry.getHeight());
                break;
            }
            case 5: {
                this.cureStatus(2);
                break;
            }
            case 6: {
                this.cureStatus(3);
                break;
            }
            case 7: {
                this.cureStatus(9);
                this.clearStun();
                break;
            }
            case 8: {
                this.clearEffects();
                break;
            }
            case 9: {
                this.addHp(this.getMaxHp() * physicsEntry.getWidth() / 100 + physicsEntry.getHeight());
                break;
            }
            case 10: {
                ++this.charges;
                break;
            }
        }
    }
    
    public void addStatBonus(final int n) {
        this.stats.addId(n);
    }
    
    public IdList getStats() {
        return this.stats;
    }
    
    public int[] getStatValues() {
        return this.stats.getIds();
    }
    
    /**
     * Builds the scene from the id and appends it, so it runs after any queued actions.
     */
    public void addAction(final int magicId) {
        final LevelScene levelScene = new LevelScene();
        levelScene.loadCode(magicId);
        this.actions.addElement(levelScene);
    }
    
    public LevelScene currentAction() {
        return (LevelScene)this.actions.elementAt(0);
    }
    
    public LevelScene getSkill() { return this.currentAction(); }
    
    /**
     * The head scene's sprites are released before it is removed; an empty queue is left alone.
     */
    public void finishAction() {
        if (this.actions.size() > 0) {
            ((LevelScene)this.actions.elementAt(0)).releaseSprites();
            this.actions.removeElementAt(0);
        }
    }
    
    /**
     * The entry is always appended. Codes 0 and 2 to 9 also replace skillScene with a fresh scene
     * built from code 1 on the shared battle sprites; other codes keep the previous scene.
     */
    public void queueSkill(final int itemId) {
        final PhysicsEntry physicsEntry = new PhysicsEntry();
        physicsEntry.load(itemId);
        final int physicCost = PhysicsEntry.getPhysicCost(itemId);
        this.pendingSkills.addElement(physicsEntry);
        switch (physicCost) {
            case 0: {
                (this.skillScene = new LevelScene()).loadCode(1);
                this.skillScene.setupSprites(BattleScreen.sharedSprites);
                break;
            }
            case 2: {
                (this.skillScene = new LevelScene()).loadCode(1);
                this.skillScene.setupSprites(BattleScreen.sharedSprites);
                break;
            }
            case 3: {
                (this.skillScene = new LevelScene()).loadCode(1);
                this.skillScene.setupSprites(BattleScreen.sharedSprites);
                break;
            }
            case 4: {
                (this.skillScene = new LevelScene()).loadCode(1);
                this.skillScene.setupSprites(BattleScreen.sharedSprites);
                break;
            }
            case 5: {
                (this.skillScene = new LevelScene()).loadCode(1);
                this.skillScene.setupSprites(BattleScreen.sharedSprites);
                break;
            }
            case 6: {
                (this.skillScene = new LevelScene()).loadCode(1);
                this.skillScene.setupSprites(BattleScreen.sharedSprites);
                break;
            }
            case 7: {
                (this.skillScene = new LevelScene()).loadCode(1);
                this.skillScene.setupSprites(BattleScreen.sharedSprites);
                break;
            }
            case 8: {
                (this.skillScene = new LevelScene()).loadCode(1);
                this.skillScene.setupSprites(BattleScreen.sharedSprites);
                break;
            }
            case 9: {
                (this.skillScene = new LevelScene()).loadCode(1);
                this.skillScene.setupSprites(BattleScreen.sharedSprites);
                break;
            }
        }
    }
    
    /**
     * Reads the head without removing it; throws ArrayIndexOutOfBoundsException when the queue is
     * empty.
     */
    public PhysicsEntry getPendingAction() {
        return (PhysicsEntry)this.pendingSkills.elementAt(0);
    }
    
    public void removeSkill() {
        if (this.pendingSkills.size() > 0) {
            this.pendingSkills.removeElementAt(0);
        }
    }
    
    public LevelScene currentSkill() {
        return this.skillScene;
    }
    
    /**
     * Drops per-battle objects and the sprite. Vectors become null, so startBattle must run again
     * before updateState or draw.
     */
    public void reset() {
        this.resultEffect = null;
        this.avatar = null;
        this.actions = null;
        this.pendingSkills = null;
        this.queue = new int[0];
        this.clearEffects();
        this.setDamageValue(0);
        this.dispose();
    }
    
    public static void releaseImages() {
        FightScreen.barFill = null;
        FightScreen.barFrame = null;
        FightScreen.hpBar = null;
    }
    
    /**
     * releaseCache is a static DataPair call, so it affects the shared cache and not just this
     * unit.
     */
    public void dispose() {
        DataPair.releaseCache();
        this.battle = null;
    }
    
    /**
     * Resetting repeats to 1 makes isCycleDone count a single pass of the new action.
     */
    public void setAnimation2(final int n) {
        this.battle.setAction(n);
        this.setRepeats(1);
    }
    
    public int getAnimation2() {
        return this.battle.getAction();
    }
    
    public void setRepeats(final int repeats) {
        this.repeats = repeats;
    }
    
    /**
     * Reports one finished pass: the latch is set on the last frame, and a pass is counted when
     * the frame index next reads 0. For a 6-frame action with one repeat, frame 5 sets the latch
     * and the following frame 0 returns true, then repeats go back to 1.
     */
    public boolean isCycleDone() {
        if (this.repeats > 0 && this.battle.getFrame() + 1 >= this.battle.getFrameCount()) {
            this.finishing = true;
        }
        if (this.finishing && this.battle.getFrame() == 0) {
            this.finishing = false;
            --this.repeats;
            if (this.repeats <= 0) {
                this.setRepeats(1);
                return true;
            }
        }
        return false;
    }
    
    /**
     * Appends by copying into an array one longer: [3] with 5 becomes [3, 5].
     */
    public void setDirection(final int n) {
        final int[] queue = this.queue;
        System.arraycopy(this.queue, 0, this.queue = new int[queue.length + 1], 0, queue.length);
        this.queue[queue.length] = n;
    }
    
    /**
     * Throws ArrayIndexOutOfBoundsException when the queue is empty.
     */
    public int getDirection() {
        return this.queue[0];
    }
    
    /**
     * Drops the head by copying the rest into a shorter array; an empty queue stays empty.
     */
    public void clearHistory() {
        final int[] queue = this.queue;
        if (queue.length > 0) {
            System.arraycopy(queue, 1, this.queue = new int[queue.length - 1], 0, this.queue.length);
        }
    }
    
    public void setPaused(final boolean paused) {
        this.paused = paused;
    }
    
    public boolean isPaused() {
        return this.paused;
    }
    
    public void setReady(final boolean ready) {
        this.ready = ready;
    }
    
    public boolean isReady() {
        return this.ready;
    }
    
    public boolean stealSucceeded() { return this.isReady(); }
    
    /**
     * Returns the attack field, which levelUp increments.
     */
    public int getLevel() {
        return this.attack;
    }
    
    /**
     * Ten display strings; index 0 is empty. Index 5 pairs experience with the same threshold
     * formula as tryLevelUp: at level 20 that is (3 + 19/15*2) * 400 + 10 = 2010.
     */
    public String[] getInfoTexts() {
        final String[] array = { null, null, null, null, null, null, null, null, null, null };
        array[0] = String.valueOf("");
        array[1] = String.valueOf(this.getLevel());
        array[2] = String.valueOf(FightScreen.hitCount);
        array[3] = new StringBuffer().append(String.valueOf(this.getHp())).append("/").append(String.valueOf(this.getMaxHp())).toString();
        array[4] = new StringBuffer().append(String.valueOf(this.getMp())).append("/").append(String.valueOf(this.getMaxMp())).toString();
        final int n = (3 + (this.getLevel() - 1) / 15 * 2) * this.getLevel() * this.getLevel() + 10;
        array[5] = new StringBuffer().append(String.valueOf(this.getExp())).append("/").append(String.valueOf(n)).toString();
        array[6] = String.valueOf(this.getAttack());
        array[7] = String.valueOf(this.getDefense());
        array[8] = String.valueOf(this.getAgility());
        array[9] = String.valueOf(this.getLuck());
        return array;
    }
    
    public int getRank() {
        return this.rank;
    }
}
