/*
 * Loads one record from /gamedb/magic.db, keyed by a numeric code, and plays the sprite effect
 * that the record's type column selects. loadCode copies the ten columns into fields. Once state
 * is 2, update advances the effect each tick, drawMain paints the part placed at a camera position
 * and drawAll paints the part at fixed screen positions. Whichever of these three first finds
 * mainSprite null calls setupSprites, which builds sprite copies and random position tables from
 * the packed layout column. update ends the effect by setting state back to 1 and releasing the
 * sprites. The methods share the repeat counter, the phase countdown, the slot window and the
 * two-slot camera buffer.
 */
package app.gamedb;

import RenroNex.DataPair;
import RenroNex.GameCanvas;
import RenroNex.GameGraphics;
import RenroNex.GameUtils;
import app.battle.BattleScreen;
import app.menu.RecordUtil;

public class LevelScene {

    public static final int SHAPE_LINE = 2;

    public static final int SHAPE_DOT = 1;

    public static final int SHAPE_RING = 1;

    public static final int SHAPE_CROSS = 2;

    public static final int SHAPE_ARC = 1;

    public static final int SHAPE_WAVE = 2;

    public static final int SHAPE_STAR = 3;

    public static final int SHAPE_HEART = 4;

    public static final int SHAPE_ZIGZAG = 5;

    public static final int SHAPE_SPIRAL = 6;

    public static final int SHAPE_CHEVRON = 7;

    public static final int ACTION_IDLE = 0;

    public static final int ACTION_RUN = 1;

    public static final int ACTION_JUMP = 2;

    public static final int ACTION_FALL = 3;

    public static final int ACTION_CLIMB = 4;

    public static final int ACTION_SLIDE = 5;

    public static final int ACTION_ATTACK = 6;

    public static final int ACTION_GUARD = 7;

    public static final int ACTION_DODGE = 8;

    public static final int ACTION_HIT = 9;

    public static final int ACTION_STUN = 10;

    public static final int ACTION_DIE = 11;

    public static final int ACTION_WIN = 13;

    public static final int ACTION_LOSE = 12;

    public static final int ACTION_BOSS = 17;

    public static final int ACTION_SPECIAL = 14;

    public static final int ACTION_FINISH = 15;

    public static final int ACTION_PAUSE = 16;

    public static final int ROLE_PLAYER = 1;

    public static final int ROLE_ENEMY = 2;

    public static final int ROLE_ALLY = 3;

    public static final int ROLE_NPC = 4;

    public static final int ROLE_ITEM = 5;

    public static final int ROLE_TRAP = 6;

    public static final int ROLE_BOSS = 7;

    public static final int ROLE_WALL = 8;

    public static final int ROLE_DOOR = 9;

    public static final int ROLE_KEY = 10;

    public static final int ROLE_GOAL = 11;

    public static final int ROLE_PORTAL = 12;

    public static final int ROLE_COIN = 13;

    public static final int ROLE_ORB = 14;

    public static final int ROLE_GEM = 16;

    public static final int ROLE_SWITCH = 17;

    public static final int ROLE_TURRET = 21;

    public static final int ROLE_MINE = 22;

    public static final int ROLE_SHIELD = 23;

    public static final int ROLE_SPRING = 25;

    public static final int ROLE_LEVER = 26;


    /**
     * Only 2 makes drawMain, drawAll and update do anything; 1 is the resting value, set by the
     * constructor and by update when an effect finishes.
     */
    public int state;

    private String name;

    private int side;

    private int targetCount;

    private int mode;

    private int statusKind;

    private int mpCost;

    private int chance;

    private int duration;

    private int power;

    private int levelType;

    private int code;

    private String description;

    /**
     * Drives checkRepeat and advanceFrames; depending on the type it is its own copy, the same
     * object as subSprite, or frames[0].
     */
    DataPair mainSprite;

    DataPair subSprite;

    DataPair thirdSprite;

    /**
     * Two copies of one action, used alternately by slot parity (idx % 2), so neighbouring slots
     * animate on separate frame counters.
     */
    DataPair[] frames;

    /**
     * Built only for types 7 and 17, one per frames entry, and drawn on top at the same slot
     * positions.
     */
    DataPair[] altFrames;

    /**
     * Zero-based actions decoded from layout: [0] is the starting action and [1] the one switched
     * to afterwards, used by types 3, 4 and 5.
     */
    int[] cellPos;

    /**
     * Meaning depends on the type: jitter offsets added to the camera for 22, screen positions for
     * 8 and 14, and the eight slot positions for types that use setupFrames.
     */
    int[] offsetX;

    int[] offsetY;

    int[] moveX;

    int[] moveY;

    /**
     * Second particle set for types 9, 10, 25 and 26, moved by the same drift and wrap rules as
     * moveX and moveY.
     */
    int[] thirdMoveX;

    int[] thirdMoveY;

    /**
     * Action ids packed in decimal, two digits each and counted from 1; setupSprites splits them
     * with / and %.
     */
    int layout;

    /**
     * Set by checkRepeat once mainSprite reaches its last frame, and cleared when its frame index
     * returns to 0.
     */
    private boolean turnDone;

    /**
     * The same last-frame tracking as turnDone, but for subSprite in types 4 and 5, because
     * checkRepeat only reads mainSprite.
     */
    private boolean reachedEnd;

    /**
     * Full animation cycles left before checkRepeat reports false; it is reset to 1 each time that
     * happens.
     */
    private int repeats;

    /**
     * Countdown of update ticks for most types (30 or 35), or of jitter rounds for type 22 (3).
     */
    private int phase;

    /**
     * The slots from frameStart to frameEnd - 1 are the ones drawn from frames; advanceFrames
     * slides and widens this window.
     */
    private int frameStart;

    private int frameEnd;

    /**
     * Targets of type 4 or 5 that have finished their second action; 2 ends the effect, and for
     * type 4 a single target ends it at 1.
     */
    private int hitCount = 0;

    /**
     * Last two camera positions passed to drawMain for types 4 and 5, used as a two-slot ring
     * indexed by tapIndex; type 4 stores its y values in tapX.
     */
    private int[] tapX = new int[2];

    private int[] tapY = new int[2];

    /**
     * After drawMain runs, 1 means the main target was drawn on this call and 2 means the second
     * target was.
     */
    private int tapIndex;

    int screenWidth;

    /**
     * Fixed at 234 rather than taken from the canvas; it is the clip height in both draw methods
     * and the baseline for the slot rows in setupFrames.
     */
    int screenHeight;

    /**
     * The duration defaults to 3 until loadCode replaces it with column 4 modulo 100.
     */
    public LevelScene() {
        duration = 3;
        state = 1;
        screenWidth = GameCanvas.getScreenWidth();
        screenHeight = 234;
    }

    /**
     * Each column is a separate lookup keyed by the code's decimal string. If a numeric column is
     * missing or not a number, Integer.parseInt throws, and the fields assigned before that point
     * keep their new values.
     */
    public void loadCode(int magicCode) {
        code = magicCode;
        String codeText = String.valueOf(magicCode);
        name = readField(codeText, 1);
        levelType = Integer.parseInt(readField(codeText, 2));
        layout = Integer.parseInt(readField(codeText, 3));
        // columns 4 and 6 each pack two values as high * 100 + low
        mode = Integer.parseInt(readField(codeText, 4)) / 100;
        // For example, a column 4 value of 1203 gives mode 12 and duration 3, and a column 6 value
        // of 102 gives side 1 and targetCount 2.
        duration = Integer.parseInt(readField(codeText, 4)) % 100;
        statusKind = Integer.parseInt(readField(codeText, 5));
        side = Integer.parseInt(readField(codeText, 6)) / 100;
        targetCount = Integer.parseInt(readField(codeText, 6)) % 100;
        chance = Integer.parseInt(readField(codeText, 7));
        power = Integer.parseInt(readField(codeText, 8));
        mpCost = Integer.parseInt(readField(codeText, 9));
        description = readField(codeText, 10);
        // Runs after all ten reads; the static lookups below never call it.
        RecordUtil.closeCachedStore();
    }

    /**
     * Columns are counted from 1, as in loadCode; nameOf treats a null result as a missing name.
     */
    public static String readField(String codeText, int column) {
        return RecordUtil.getCachedField("/gamedb/magic.db", codeText, column);
    }

    /**
     * DataPair.release() is called once for each non-null sprite field, so a sprite shared by
     * mainSprite and subSprite counts twice, and releaseAll follows. Only the three sprite fields
     * are nulled; frames and altFrames keep their references, and the next update or draw in state
     * 2 finds mainSprite null and rebuilds everything through setupSprites.
     */
    public void releaseSprites() {
        if (mainSprite != null) {
            DataPair.release();
            mainSprite = null;
        }
        if (subSprite != null) {
            DataPair.release();
            subSprite = null;
        }
        if (thirdSprite != null) {
            DataPair.release();
            thirdSprite = null;
        }
        DataPair.releaseAll();
    }

    public void setState(int newState) {
        state = newState;
    }

    public int getState() {
        return state;
    }

    public void setRepeats(int v) {
        repeats = v;
    }

    /**
     * Returns true while the effect should keep animating. Example with repeats 1 and four frames:
     * at frame 3, frame + 1 >= 4 sets turnDone; when the frame index next reads 0, repeats drops
     * to 0, is reset to 1, and the call returns false. While repeats is 0 or below and turnDone is
     * clear, the call keeps returning true. mainSprite must not be null.
     */
    public boolean checkRepeat() {
        if (repeats > 0) {
            if (mainSprite.getFrame() + 1 >= mainSprite.getFrameCount()) {
                turnDone = true;
            }
        }
        if (turnDone) {
            if (mainSprite.getFrame() == 0) {
                turnDone = false;
                repeats--;
                if (repeats <= 0) {
                    // Resetting to 1 makes every later full cycle return false as well, which lets
                    // types 4 and 5 and advanceFrames count one event per cycle.
                    setRepeats(1);
                    return false;
                }
            }
        }
        return true;
    }

    public void setCode(int v) {
        code = v;
    }

    public int getCode() {
        return code;
    }

    public int getMode() {
        return mode;
    }

    public int getLevelType() {
        return levelType;
    }

    public int getPower() {
        return power;
    }

    public void setPower(int v) {
        power = v;
    }

    public String getName() {
        return name;
    }

    public int getMpCost() {
        return mpCost;
    }

    public int getTargetCount() {
        return targetCount;
    }

    public String getDescription() {
        return description;
    }

    public int getSide() {
        return side;
    }

    public int getStatusKind() {
        return statusKind;
    }

    public int getChance() {
        return chance;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * A missing name becomes "". The other lookups below parse their column and throw instead.
     */
    public static String nameOf(int cellValue) {
        String t = readField(String.valueOf(cellValue), 1);
        return t != null ? t : "";
    }

    public static String descriptionOf(int cellValue) {
        return readField(String.valueOf(cellValue), 10);
    }

    /**
     * These static lookups read one column without building an instance, and split packed columns
     * the same way loadCode does.
     */
    public static int sideOf(int cellValue) {
        return Integer.parseInt(readField(String.valueOf(cellValue), 6)) / 100;
    }

    public static int targetCountOf(int cellValue) {
        return Integer.parseInt(readField(String.valueOf(cellValue), 6)) % 100;
    }

    public static int statusKindOf(int cellValue) {
        return Integer.parseInt(readField(String.valueOf(cellValue), 5));
    }

    public static int chanceOf(int cellValue) {
        return Integer.parseInt(readField(String.valueOf(cellValue), 7));
    }

    public static int powerOf(int cellValue) {
        return Integer.parseInt(readField(String.valueOf(cellValue), 8));
    }

    public static int mpCostOf(int cellValue) {
        return Integer.parseInt(readField(String.valueOf(cellValue), 9));
    }

    public static int modeOf(int cellValue) {
        return Integer.parseInt(readField(String.valueOf(cellValue), 4)) / 100;
    }

    /**
     * Builds copies of sharedSprite and the random position tables for the current levelType.
     * Every branch decodes layout into 1-based action ids and passes id - 1 to setAction. It has
     * to run after loadCode, since it reads layout, levelType and targetCount. A type with no
     * branch leaves mainSprite null, and update answers that by ending the effect.
     */
    public void setupSprites(DataPair sharedSprite) {
        // Types 1 and 23 play one action once; 23 differs only in drawMain, which draws it three
        // times.
        if (getLevelType() == 1 || getLevelType() == 23) {
            mainSprite = new DataPair(sharedSprite);
            mainSprite.setAction(layout - 1);
            setRepeats(1);
        } else if (getLevelType() == 22) {
            // Example: layout 305 gives a main action of 3 - 1 = 2 and a sub action of 5 - 1 = 4.
            int mainSpriteId = layout / 100;
            int subSpriteId = layout % 100;
            mainSprite = new DataPair(sharedSprite);
            subSprite = new DataPair(sharedSprite);
            mainSprite.setAction(mainSpriteId - 1);
            subSprite.setAction(subSpriteId - 1);
            // One jitter offset for mainSprite and three for subSprite; drawMain adds them to the
            // camera position, and update re-rolls them after each cycle.
            offsetX = new int[1];
            for (int idx = 0; idx < offsetX.length; idx++) {
                offsetX[idx] = GameUtils.nextRange(-20, 20);
            }
            moveX = new int[3];
            moveY = new int[3];
            for (int idx = 0; idx < moveX.length; idx++) {
                moveX[idx] = GameUtils.nextRange(-20, 20);
                moveY[idx] = GameUtils.nextRange(-20, 20);
            }
            setRepeats(1);
            // Three jitter rounds before update ends the effect.
            phase = 3;
        } else if (getLevelType() == 2) {
            int mainSpriteId = layout / 100;
            int subSpriteId = layout % 100;
            mainSprite = new DataPair(sharedSprite);
            subSprite = new DataPair(sharedSprite);
            mainSprite.setAction(mainSpriteId - 1);
            subSprite.setAction(subSpriteId - 1);
            setRepeats(1);
        } else if (getLevelType() == 3) {
            // Only one sprite is built: update plays cellPos[0] once, switches the sprite to
            // cellPos[1], and ends after that second cycle.
            int mainSpriteId = layout / 100;
            int bottomSpriteId = layout % 100;
            cellPos = new int[2];
            cellPos[0] = mainSpriteId - 1;
            cellPos[1] = bottomSpriteId - 1;
            mainSprite = new DataPair(sharedSprite);
            mainSprite.setAction(cellPos[0]);
            setRepeats(1);
        } else if (getLevelType() == 4) {
            int mainSpriteId = layout / 100;
            int bottomSpriteId = layout % 100;
            cellPos = new int[2];
            cellPos[0] = mainSpriteId - 1;
            cellPos[1] = bottomSpriteId - 1;
            mainSprite = new DataPair(sharedSprite);
            mainSprite.setAction(cellPos[0]);
            // Starts at the top (y 0); update moves it down 17 pixels a tick, while drawMain pins
            // x to the camera. The second copy exists only when there are two targets.
            mainSprite.setY(0);
            if (getTargetCount() == 2) {
                subSprite = new DataPair(sharedSprite);
                subSprite.setAction(cellPos[0]);
                subSprite.setY(0);
            }
            // repeats is set directly and hitCount is cleared, so a rebuilt effect counts its hits
            // from zero.
            repeats = 1;
            hitCount = 0;
        } else if (getLevelType() == 5) {
            int mainSpriteId = layout / 100;
            int bottomSpriteId = layout % 100;
            cellPos = new int[2];
            cellPos[0] = mainSpriteId - 1;
            cellPos[1] = bottomSpriteId - 1;
            mainSprite = new DataPair(sharedSprite);
            mainSprite.setAction(cellPos[0]);
            // Starts 50 pixels in from the right edge and travels left 12 pixels a tick in update,
            // while drawMain pins y to the camera.
            mainSprite.setX(screenWidth - 50);
            if (getTargetCount() == 2) {
                subSprite = new DataPair(sharedSprite);
                subSprite.setAction(cellPos[0]);
                subSprite.setX(screenWidth - 50);
            }
            repeats = 1;
            hitCount = 0;
        } else if (getLevelType() == 8) {
            int mainSpriteId = layout / 100;
            int subSpriteId = layout % 100;
            mainSprite = new DataPair(sharedSprite);
            mainSprite.setAction(mainSpriteId - 1);
            subSprite = new DataPair(sharedSprite);
            subSprite.setAction(subSpriteId - 1);
            // 25 particles for mainSprite in rows of three and 15 for subSprite in rows of two,
            // with x spread across the screen. For example, idx 7 gets y 40 + 2 * 20 = 80 plus
            // nextBounded(10), and idx 5 in the second table gets 40 + 2 * 30 = 100 plus jitter.
            offsetX = new int[25];
            offsetY = new int[25];
            moveX = new int[15];
            moveY = new int[15];
            int random;
            int randomizer;
            for (int idx = 0; idx < offsetX.length; idx++) {
                random = GameUtils.nextRange(5, screenWidth);
                randomizer = GameUtils.nextBounded(10);
                offsetX[idx] = random;
                offsetY[idx] = 40 + idx / 3 * 20 + randomizer;
            }
            for (int idx = 0; idx < moveX.length; idx++) {
                random = GameUtils.nextRange(10, screenWidth);
                randomizer = GameUtils.nextBounded(10);
                moveX[idx] = random;
                moveY[idx] = 40 + idx / 2 * 30 + randomizer;
            }
            // Thirty update ticks.
            phase = 30;
        } else if (getLevelType() == 14) {
            // Example: layout 10203 gives ids 1, 2 and 3. mainSprite takes the last id and
            // drawMain draws it at the camera, while drawAll draws subSprite (first id) and
            // thirdSprite (middle id) at the rising positions.
            int mainSpriteId = layout / 10000;
            int subSpriteId = layout % 10000 / 100;
            int bottomSpriteId = layout % 100;
            mainSprite = new DataPair(sharedSprite);
            mainSprite.setAction(bottomSpriteId - 1);
            subSprite = new DataPair(sharedSprite);
            subSprite.setAction(mainSpriteId - 1);
            thirdSprite = new DataPair(sharedSprite);
            thirdSprite.setAction(subSpriteId - 1);
            offsetX = new int[15];
            offsetY = new int[15];
            moveX = new int[8];
            moveY = new int[8];
            int randomizer;
            int random;
            for (int idx = 0; idx < offsetX.length; idx++) {
                random = GameUtils.nextRange(5, screenWidth);
                randomizer = GameUtils.nextBounded(10);
                offsetX[idx] = random;
                // Positions start low on the screen (y 181 and below), and update moves them
                // upward.
                offsetY[idx] = 181 + idx / 3 * 20 + randomizer;
            }
            for (int idx = 0; idx < moveX.length; idx++) {
                random = GameUtils.nextRange(10, screenWidth);
                randomizer = GameUtils.nextBounded(10);
                moveX[idx] = random;
                moveY[idx] = 180 + idx / 2 * 30 + randomizer;
            }
            phase = 35;
        } else if (getLevelType() == 9 || getLevelType() == 10 || getLevelType() == 25 || getLevelType() == 26) {
            int mainSpriteId = layout / 10000;
            int subSpriteId = layout % 10000 / 100;
            int bottomSpriteId = layout % 100;
            subSprite = new DataPair(sharedSprite);
            subSprite.setAction(subSpriteId - 1);
            // mainSprite is the same object as subSprite here, so checkRepeat and drawMain see its
            // frames; for types 25 and 26, setupFrames then repoints mainSprite to frames[0].
            mainSprite = subSprite;
            thirdSprite = new DataPair(sharedSprite);
            thirdSprite.setAction(bottomSpriteId - 1);
            moveX = new int[25];
            moveY = new int[25];
            thirdMoveX = new int[15];
            thirdMoveY = new int[15];
            int random;
            int randomizer;
            for (int idx = 0; idx < moveX.length; idx++) {
                random = GameUtils.nextRange(5, screenWidth);
                randomizer = GameUtils.nextBounded(10);
                moveX[idx] = random;
                moveY[idx] = 40 + idx / 3 * 20 + randomizer;
            }
            for (int idx = 0; idx < thirdMoveX.length; idx++) {
                random = GameUtils.nextRange(10, screenWidth);
                randomizer = GameUtils.nextBounded(10);
                thirdMoveX[idx] = random;
                thirdMoveY[idx] = 40 + idx / 2 * 30 + randomizer;
            }
            if (getLevelType() == 26 || getLevelType() == 25) {
                boolean rightSide = false;
                if (getLevelType() == 26) {
                    rightSide = true;
                }
                // The first packed id becomes the frames action; 26 puts the slots in the
                // right-hand range and 25 in the left.
                setupFrames(mainSpriteId, sharedSprite, rightSide);
            }
            phase = 35;
        } else if (getLevelType() == 12) {
            // Only the middle id (subSprite) and the last id (frames) are used. The five particles
            // start with x from nextRange(70, 150), near the top, in rows of two spaced 40 apart.
            int spriteId = layout % 10000 / 100;
            int itemId = layout % 100;
            subSprite = new DataPair(sharedSprite);
            subSprite.setAction(spriteId - 1);
            moveX = new int[5];
            moveY = new int[5];
            for (int idx = 0; idx < moveX.length; idx++) {
                int random = GameUtils.nextRange(70, 150);
                int randomizer = GameUtils.nextBounded(10);
                moveX[idx] = random;
                moveY[idx] = idx / 2 * 40 + randomizer;
            }
            setupFrames(itemId, sharedSprite, false);
            phase = 35;
        } else if (getLevelType() == 11 || getLevelType() == 21) {
            int spriteId = layout % 10000 / 100;
            int itemId = layout % 100;
            subSprite = new DataPair(sharedSprite);
            subSprite.setAction(spriteId - 1);
            moveX = new int[6];
            moveY = new int[6];
            // (idx + 1) % 2 adds 50 to the even slots, so the six drops form two columns: idx 0
            // lands 50 to the right of its nextRange value and idx 1 lands on it.
            boolean rightSide = false;
            if (getLevelType() == 21) {
                rightSide = true;
            }
            int random;
            int randomizer;
            for (int idx = 0; idx < moveX.length; idx++) {
                if (rightSide) {
                    random = GameUtils.nextRange(130, 180);
                    moveX[idx] = random + (idx + 1) % 2 * 50;
                } else {
                    random = GameUtils.nextRange(20, 70);
                    moveX[idx] = random + (idx + 1) % 2 * 50;
                }
                randomizer = GameUtils.nextBounded(20);
                moveY[idx] = 20 + idx / 2 * 40 + randomizer;
            }
            setupFrames(itemId, sharedSprite, rightSide);
            phase = 35;
        } else if (getLevelType() == 6 || getLevelType() == 7 || getLevelType() == 16 || getLevelType() == 17) {
            int spriteId = layout % 10000 / 100;
            int itemId = layout % 100;
            // types 7 and 17 get a second sprite layer drawn over the frames
            if (getLevelType() == 7 || getLevelType() == 17) {
                altFrames = new DataPair[2];
                for (int idx = 0; idx < altFrames.length; idx++) {
                    altFrames[idx] = new DataPair(sharedSprite);
                    altFrames[idx].setAction(spriteId - 1);
                }
            }
            // Types 16 and 17 use the right-hand slot range in setupFrames.
            boolean rightSide = false;
            if (getLevelType() == 16 || getLevelType() == 17) {
                rightSide = true;
            }
            setupFrames(itemId, sharedSprite, rightSide);
            phase = 35;
        } else if (getLevelType() == 13) {
            int spriteId = layout / 100;
            int itemId = layout % 100;
            subSprite = new DataPair(sharedSprite);
            subSprite.setAction(spriteId - 1);
            moveX = new int[7];
            moveY = new int[7];
            int orbGap;
            int row;
            // Seven orbs start at x 220, with the odd ones pushed right by a random gap; y steps
            // by a random row height, so idx 3 with a row of 20 gets 50 + 60 = 110.
            for (int idx = 0; idx < moveX.length; idx++) {
                orbGap = GameUtils.nextRange(20, 70);
                row = GameUtils.nextRange(10, 30);
                moveX[idx] = 220 + idx % 2 * orbGap;
                moveY[idx] = 50 + idx * row;
            }
            setupFrames(itemId, sharedSprite, false);
            phase = 35;
        }
    }

    /**
     * Also points mainSprite at frames[0], so checkRepeat and advanceFrames time the slot sequence
     * from that copy. The eight slots climb in pairs from the bottom of the 234-high area: idx 0
     * sits at 234 - 0 - r - 20 = 214 - r and idx 5 at 234 - 60 - r - 20 = 154 - r, where r is
     * nextBounded(20). x comes from nextRange(10, 110) on the left or nextRange(130, 230) on the
     * right.
     */
    public void setupFrames(int itemId, DataPair sharedSprite, boolean rightSide) {
        frames = new DataPair[2];
        for (int idx = 0; idx < frames.length; idx++) {
            frames[idx] = new DataPair(sharedSprite);
            frames[idx].setAction(itemId - 1);
        }
        mainSprite = frames[0];
        offsetX = new int[8];
        offsetY = new int[8];
        for (int idx = 0; idx < offsetX.length; idx++) {
            int randomizer = GameUtils.nextBounded(20);
            if (rightSide) {
                offsetX[idx] = GameUtils.nextRange(130, 230);
            } else {
                offsetX[idx] = GameUtils.nextRange(10, 110);
            }
            offsetY[idx] = screenHeight - idx / 2 * 30 - randomizer - 20;
        }
        // Starts with a window holding slot 0 alone.
        frameStart = 0;
        frameEnd = 1;
        setRepeats(1);
    }

    /**
     * Draws the camera-relative part of the effect, with cameraX and cameraY giving the target's
     * position. The clip is narrowed to screenWidth by 234 and reset to the full canvas on exit,
     * so any clip the caller had set is lost. State 1 draws nothing; in state 2, a missing
     * mainSprite triggers setupSprites first.
     */
    public void drawMain(GameGraphics display, int cameraX, int cameraY) {
        display.setClip(0, 0, screenWidth, screenHeight);
        switch (state) {
            case 1:
                break;
            case 2:
                if (mainSprite == null) {
                    setupSprites(BattleScreen.sharedSprites);
                }
                if (getLevelType() == 2) {
                    mainSprite.draw(display, cameraX, cameraY);
                    subSprite.draw(display, cameraX, cameraY);
                } else if (getLevelType() == 23) {
                    mainSprite.draw(display, cameraX - 10, cameraY);
                    mainSprite.draw(display, cameraX, cameraY - 5);
                    mainSprite.draw(display, cameraX + 10, cameraY + 2);
                } else if (getLevelType() == 22) {
                    for (int idx = 0; idx < offsetX.length; idx++) {
                        // For type 22 the frames advance here, once for every copy drawn, so its
                        // animation speed depends on how often drawMain runs as well as on update.
                        mainSprite.nextFrame();
                        mainSprite.draw(display, cameraX + offsetX[idx], cameraY);
                    }
                    for (int idx = 0; idx < moveX.length; idx++) {
                        subSprite.nextFrame();
                        subSprite.draw(display, cameraX + moveX[idx], cameraY - 25 + moveY[idx]);
                    }
                } else if (getLevelType() == 5) {
                    // Each call records the current target in the two-slot buffer, so consecutive
                    // calls alternate between the main sprite (tapIndex 1) and the second one
                    // (tapIndex 2). When both stored y values match, or there is only one target,
                    // the main sprite is drawn again.
                    if (tapIndex >= 2) {
                        tapIndex = 0;
                    }
                    tapX[tapIndex] = cameraX;
                    tapY[tapIndex] = cameraY;
                    tapIndex++;
                    if (tapY[1] == tapY[0]) {
                        tapIndex = 1;
                    }
                    if (getTargetCount() == 1) {
                        tapIndex = 1;
                    }
                    if (tapIndex == 1) {
                        mainSprite.setY(cameraY);
                        mainSprite.draw(display);
                        // Once the sprite has travelled left to within 20 pixels of the recorded
                        // target x, it switches to the second action; update then stops moving it
                        // and counts its cycle.
                        if (mainSprite.getX() < tapX[0] + 20 && mainSprite.getAction() != cellPos[1]) {
                            mainSprite.setAction(cellPos[1]);
                        }
                    } else if (tapIndex == 2 && getTargetCount() == 2) {
                        subSprite.setY(cameraY);
                        subSprite.draw(display);
                        if (subSprite.getX() < tapX[1] + 20 && subSprite.getAction() != cellPos[1]) {
                            subSprite.setAction(cellPos[1]);
                        }
                    }
                } else if (getLevelType() == 4) {
                    // The same two-slot alternation as type 5, but keyed on the camera y, which is
                    // stored in tapX.
                    if (tapIndex >= 2) {
                        tapIndex = 0;
                    }
                    tapX[tapIndex] = cameraY;
                    tapIndex++;
                    if (tapX[1] == tapX[0]) {
                        tapIndex = 1;
                    }
                    if (getTargetCount() == 1) {
                        tapIndex = 1;
                    }
                    if (tapIndex == 1) {
                        mainSprite.setX(cameraX);
                        mainSprite.draw(display);
                        // Switches to the second action once the falling sprite passes below the
                        // target's y.
                        if (mainSprite.getY() > tapX[0] && mainSprite.getAction() != cellPos[1]) {
                            mainSprite.setAction(cellPos[1]);
                        }
                    } else if (tapIndex == 2 && getTargetCount() == 2) {
                        subSprite.setX(cameraX);
                        subSprite.draw(display);
                        if (subSprite.getY() > tapX[1] && subSprite.getAction() != cellPos[1]) {
                            subSprite.setAction(cellPos[1]);
                        }
                    }
                } else if (getLevelType() != 8 && getLevelType() != 10 && getLevelType() != 26 && getLevelType() != 12 && getLevelType() != 6 && getLevelType() != 7 && getLevelType() != 11 && getLevelType() != 16 && getLevelType() != 17 && getLevelType() != 21) {
                    mainSprite.draw(display, cameraX, cameraY);
                }
                break;
        }
        display.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
    }

    /**
     * Draws the screen-wide part of the effect at absolute positions, ignoring any camera. For
     * slot types, nextFrame is called on each copy as it is drawn, so their animation also
     * advances with drawing; frames[0] is additionally stepped by advanceFrames.
     */
    public void drawAll(GameGraphics display) {
        display.setClip(0, 0, screenWidth, screenHeight);
        switch (state) {
            case 1:
                break;
            case 2:
                if (mainSprite == null) {
                    setupSprites(BattleScreen.sharedSprites);
                }
                if (getLevelType() == 8) {
                    for (int idx = 0; idx < offsetX.length; idx++) {
                        mainSprite.draw(display, offsetX[idx], offsetY[idx]);
                    }
                    for (int idx = 0; idx < moveX.length; idx++) {
                        subSprite.draw(display, moveX[idx], moveY[idx]);
                    }
                } else if (getLevelType() == 14) {
                    for (int idx = 0; idx < offsetX.length; idx++) {
                        subSprite.draw(display, offsetX[idx], offsetY[idx]);
                    }
                    for (int idx = 0; idx < moveX.length; idx++) {
                        thirdSprite.draw(display, moveX[idx], moveY[idx]);
                    }
                } else if (getLevelType() == 9 || getLevelType() == 10 || getLevelType() == 26 || getLevelType() == 25) {
                    for (int idx = 0; idx < moveX.length; idx++) {
                        subSprite.draw(display, moveX[idx], moveY[idx]);
                    }
                    for (int idx = 0; idx < thirdMoveX.length; idx++) {
                        thirdSprite.draw(display, thirdMoveX[idx], thirdMoveY[idx]);
                    }
                    if (getLevelType() == 26 || getLevelType() == 25) {
                        // Only slots inside the current window are drawn, alternating between the
                        // two copies by slot parity.
                        for (int idx = frameStart; idx < frameEnd; idx++) {
                            frames[idx % 2].nextFrame();
                            frames[idx % 2].draw(display, offsetX[idx], offsetY[idx]);
                        }
                    }
                } else if (getLevelType() == 6 || getLevelType() == 7 || getLevelType() == 16 || getLevelType() == 17) {
                    for (int idx = frameStart; idx < frameEnd; idx++) {
                        frames[idx % 2].nextFrame();
                        frames[idx % 2].draw(display, offsetX[idx], offsetY[idx]);
                        if (getLevelType() == 7 || getLevelType() == 17) {
                            altFrames[idx % 2].nextFrame();
                            altFrames[idx % 2].draw(display, offsetX[idx], offsetY[idx]);
                        }
                    }
                } else if (getLevelType() == 11 || getLevelType() == 13 || getLevelType() == 12 || getLevelType() == 21) {
                    for (int idx = 0; idx < moveX.length; idx++) {
                        subSprite.draw(display, moveX[idx], moveY[idx]);
                    }
                    for (int idx = frameStart; idx < frameEnd; idx++) {
                        frames[idx % 2].nextFrame();
                        frames[idx % 2].draw(display, offsetX[idx], offsetY[idx]);
                    }
                }
                break;
        }
        display.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
    }

    /**
     * Advances the effect one tick and decides when it ends. Every ending sets state 1 and then
     * releases the sprites, so later draws in state 1 skip them. States other than 2 do nothing.
     */
    public void update() {
        switch (state) {
            case 2:
                if (mainSprite == null) {
                    setupSprites(BattleScreen.sharedSprites);
                }
                if (getLevelType() == 1 || getLevelType() == 23) {
                    mainSprite.nextFrame();
                    // One full cycle of the action ends types 1 and 23.
                    if (!checkRepeat()) {
                        setState(1);
                        releaseSprites();
                    }
                } else if (getLevelType() == 22) {
                    mainSprite.nextFrame();
                    // After each full cycle the jitter is re-rolled and one of the three rounds is
                    // used up.
                    if (!checkRepeat()) {
                        for (int idx = 0; idx < offsetX.length; idx++) {
                            offsetX[idx] = GameUtils.nextRange(-20, 20);
                        }
                        for (int idx = 0; idx < moveX.length; idx++) {
                            moveX[idx] = GameUtils.nextRange(-20, 20);
                            moveY[idx] = GameUtils.nextRange(-20, 20);
                        }
                        phase--;
                    }
                    if (phase <= 0) {
                        setState(1);
                        releaseSprites();
                    }
                } else if (getLevelType() == 2) {
                    mainSprite.nextFrame();
                    subSprite.nextFrame();
                    if (!checkRepeat()) {
                        setState(1);
                        DataPair.release();
                        releaseSprites();
                    }
                } else if (getLevelType() == 3) {
                    mainSprite.nextFrame();
                    if (!checkRepeat()) {
                        // On the first false from checkRepeat the sprite still shows cellPos[0]
                        // and is switched to cellPos[1]; the next false ends the effect. If both
                        // ids are equal, the first false already ends it.
                        if (mainSprite.getAction() == cellPos[1]) {
                            setState(1);
                            releaseSprites();
                        } else {
                            mainSprite.setAction(cellPos[1]);
                        }
                    }
                } else if (getLevelType() == 8) {
                    mainSprite.nextFrame();
                    // Particles rise 6 and 4 pixels a tick and wrap 230 pixels down once they go
                    // above y 10, so y 12 becomes 6 and then 236.
                    for (int idx = 0; idx < offsetX.length; idx++) {
                        offsetY[idx] -= 6;
                        if (offsetY[idx] < 10) {
                            offsetY[idx] += 230;
                        }
                    }
                    subSprite.nextFrame();
                    for (int idx = 0; idx < moveX.length; idx++) {
                        moveY[idx] -= 4;
                        if (moveY[idx] < 10) {
                            moveY[idx] += 230;
                        }
                    }
                    // Ends after 30 ticks, however many animation cycles have passed.
                    phase--;
                    if (phase <= 0) {
                        setState(1);
                        DataPair.release();
                        releaseSprites();
                    }
                } else if (getLevelType() == 14) {
                    // Rises faster than type 8 (10 and 8 pixels a tick) and ends after 35 ticks.
                    for (int idx = 0; idx < offsetX.length; idx++) {
                        offsetY[idx] -= 10;
                        if (offsetY[idx] < 10) {
                            offsetY[idx] += 230;
                        }
                    }
                    for (int idx = 0; idx < moveX.length; idx++) {
                        moveY[idx] -= 8;
                        if (moveY[idx] < 10) {
                            moveY[idx] += 230;
                        }
                    }
                    phase--;
                    mainSprite.nextFrame();
                    if (phase <= 0) {
                        setState(1);
                        releaseSprites();
                    }
                } else if (getLevelType() == 9 || getLevelType() == 10 || getLevelType() == 26 || getLevelType() == 25) {
                    subSprite.nextFrame();
                    for (int idx = 0; idx < moveX.length; idx++) {
                        // Types 9 and 25 drift left and types 10 and 26 drift right, all falling 5
                        // pixels a tick. y wraps past 230 and x wraps over a 240-wide band, so x
                        // -1 becomes -4 and then 236.
                        if (getLevelType() == 9 || getLevelType() == 25) {
                            moveX[idx] -= 3;
                            moveY[idx] += 5;
                            if (moveY[idx] > 230) {
                                moveY[idx] -= 230;
                            }
                            if (moveX[idx] < -2) {
                                moveX[idx] += 240;
                            }
                        } else {
                            moveX[idx] += 3;
                            moveY[idx] += 5;
                            if (moveY[idx] > 230) {
                                moveY[idx] -= 230;
                            }
                            if (moveX[idx] > 240) {
                                moveX[idx] -= 240;
                            }
                        }
                    }
                    thirdSprite.nextFrame();
                    for (int idx = 0; idx < thirdMoveX.length; idx++) {
                        if (getLevelType() == 9 || getLevelType() == 25) {
                            thirdMoveX[idx] -= 3;
                            thirdMoveY[idx] += 5;
                            if (thirdMoveY[idx] > 230) {
                                thirdMoveY[idx] -= 230;
                            }
                            if (thirdMoveX[idx] < -2) {
                                thirdMoveX[idx] += 240;
                            }
                        } else {
                            thirdMoveX[idx] += 3;
                            thirdMoveY[idx] += 5;
                            if (thirdMoveY[idx] > 230) {
                                thirdMoveY[idx] -= 230;
                            }
                            if (thirdMoveX[idx] > 240) {
                                thirdMoveX[idx] -= 240;
                            }
                        }
                    }
                    phase--;
                    if (getLevelType() == 26 || getLevelType() == 25) {
                        advanceFrames();
                    }
                    if (phase <= 0) {
                        setState(1);
                        releaseSprites();
                    }
                } else if (getLevelType() == 5) {
                    // The main sprite moves left until drawMain switches its action; after that,
                    // each full cycle of the second action counts a hit and hides the sprite.
                    mainSprite.nextFrame();
                    if (mainSprite.getAction() == cellPos[1]) {
                        if (!checkRepeat()) {
                            hitCount++;
                            mainSprite.setVisible(false);
                        }
                    } else {
                        mainSprite.moveBy(-12, 0);
                    }
                    if (getTargetCount() == 2) {
                        subSprite.nextFrame();
                        if (subSprite.getAction() == cellPos[1]) {
                            // subSprite needs its own cycle tracking in reachedEnd because
                            // checkRepeat only watches mainSprite; a hit counts when its frame
                            // index returns to 0 after the last frame.
                            if (subSprite.getFrame() + 1 >= subSprite.getFrameCount()) {
                                reachedEnd = true;
                            }
                            if (reachedEnd) {
                                if (subSprite.getFrame() == 0) {
                                    reachedEnd = false;
                                    hitCount++;
                                    subSprite.setVisible(false);
                                }
                            }
                        } else {
                            subSprite.moveBy(-12, 0);
                        }
                    }
                    if (hitCount >= 2) {
                        setState(1);
                        releaseSprites();
                    }
                } else if (getLevelType() == 4) {
                    // Works like type 5 but falls 17 pixels a tick; one hit ends a single-target
                    // effect, and two targets need two hits.
                    mainSprite.nextFrame();
                    if (mainSprite.getAction() == cellPos[1]) {
                        if (!checkRepeat()) {
                            hitCount++;
                            mainSprite.setVisible(false);
                        }
                    } else {
                        mainSprite.moveBy(0, 17);
                    }
                    if (getTargetCount() == 2) {
                        subSprite.nextFrame();
                        if (subSprite.getAction() == cellPos[1]) {
                            if (subSprite.getFrame() + 1 >= subSprite.getFrameCount()) {
                                reachedEnd = true;
                            }
                            if (reachedEnd) {
                                if (subSprite.getFrame() == 0) {
                                    reachedEnd = false;
                                    hitCount++;
                                    subSprite.setVisible(false);
                                }
                            }
                        } else {
                            subSprite.moveBy(0, 17);
                        }
                    } else if (hitCount >= 1) {
                        setState(1);
                        releaseSprites();
                    }
                    if (hitCount >= 2) {
                        setState(1);
                        releaseSprites();
                    }
                } else if (getLevelType() == 11 || getLevelType() == 21) {
                    subSprite.nextFrame();
                    for (int idx = 0; idx < moveX.length; idx++) {
                        // Drops fall 13 pixels a tick and are moved 230 higher, with a new x on
                        // their side, once they pass 200 (plus 40 for odd slots) minus a
                        // nextRange(20, 40) value that is re-rolled every tick.
                        moveY[idx] += 13;
                        if (moveY[idx] > 200 + idx % 2 * 40 - GameUtils.nextRange(20, 40)) {
                            moveY[idx] -= 230;
                            if (getLevelType() == 11) {
                                moveX[idx] = GameUtils.nextRange(20, 70) + (idx + 1) % 2 * 50;
                            } else {
                                moveX[idx] = GameUtils.nextRange(130, 180) + (idx + 1) % 2 * 50;
                            }
                        }
                    }
                    advanceFrames();
                    phase--;
                    if (phase <= 0) {
                        setState(1);
                        releaseSprites();
                    }
                } else if (getLevelType() == 12) {
                    // Particles move 6 pixels left and 17 down a tick; past y 220 they respawn
                    // near the top with a fresh x from nextRange(70, 150).
                    for (int idx = 0; idx < moveX.length; idx++) {
                        moveX[idx] -= 6;
                        moveY[idx] += 17;
                        if (moveY[idx] > 220) {
                            int random = GameUtils.nextRange(70, 150);
                            int randomizer = GameUtils.nextBounded(10);
                            moveX[idx] = random;
                            moveY[idx] = idx / 2 * 40 + randomizer;
                        }
                    }
                    advanceFrames();
                    phase--;
                    if (phase <= 0) {
                        setState(1);
                        DataPair.release();
                        releaseSprites();
                    }
                } else if (getLevelType() == 6 || getLevelType() == 7 || getLevelType() == 16 || getLevelType() == 17) {
                    advanceFrames();
                    phase--;
                    if (phase <= 0) {
                        setState(1);
                        releaseSprites();
                    }
                } else if (getLevelType() == 13) {
                    subSprite.nextFrame();
                    for (int idx = 0; idx < moveX.length; idx++) {
                        // Orbs move left 25 pixels a tick; past x -2 they wrap right by
                        // screenWidth and get a new row height.
                        moveX[idx] -= 25;
                        if (moveX[idx] < -2) {
                            int row = GameUtils.nextRange(10, 30);
                            moveX[idx] += screenWidth;
                            moveY[idx] = 50 + idx * row;
                        }
                    }
                    advanceFrames();
                    phase--;
                    if (phase <= 0) {
                        setState(1);
                        releaseSprites();
                    }
                } else {
                    // Types without a branch end on their first tick.
                    setState(1);
                    releaseSprites();
                }
                break;
        }
    }

    /**
     * Steps mainSprite (frames[0]) and slides the slot window. When its frame index is 2, one more
     * slot is revealed, and each completed cycle drops the oldest slot and adds the next. Example:
     * slots 0, then 0-1, then 1-2, then 1-3, and so on. Once frameEnd has reached the slot count,
     * the next completed cycle restarts with slot 0 alone. checkRepeat is consulted on every call,
     * so repeats must already have been set by setupFrames.
     */
    public void advanceFrames() {
        mainSprite.nextFrame();
        if (mainSprite.getFrame() == 2 && frameEnd < offsetX.length) {
            frameEnd++;
        }
        if (!checkRepeat() && frameStart < offsetX.length) {
            frameStart++;
            if (frameEnd < offsetX.length) {
                frameEnd++;
            } else {
                frameStart = 0;
                frameEnd = 1;
            }
        }
    }

}
