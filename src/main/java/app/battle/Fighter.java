package app.battle;

import RenroNex.DataPair;
import RenroNex.GameGraphics;
import RenroNex.GameUtils;
import RenroNex.ResourceIndex;
import app.gamedb.FightScreen;
import app.gamedb.LevelScene;
import app.menu.DrawUtil;

import java.util.Vector;

/**
 * Computer-controlled battle unit.
 *
 * <p>Loads its stats, skill tables and sprite from the role data, runs a
 * per-turn state machine (idle, attack, cast, recoil, defeat), picks the
 * skill and the targets of each turn and draws its floating damage numbers.
 */
public class Fighter extends Role
{
    public static final byte TYPE_BOSS = 8;
    public static final byte TYPE_MINION = 1;
    public static final byte TYPE_ELITE = 2;

    public int agility2;

    private int state;

    public boolean finished;

    /** Queue of planned action kinds, appended by {@link #setDirection}. */
    int[] actionHistory;

    /** File name of the sprite data of the actor */
    String spritePath;

    /** File name of the sprite image of the actor */
    String imagePath;

    private int[] skillGroupA;

    private int[] skillGroupB;

    private int[] skillGroupC;

    /** Number of heal actions chosen in a row */
    private int attackCount;

    /** The list of actions the fighter performs */
    private Vector actions;

    private int chanceHigh;

    private int subLevel;

    private int cooldown;

    private int counterChance;

    private int itemDrop;

    private int itemChance;

    private int equipDrop;

    private int equipChance;

    private int taskItemDrop;

    private int taskItemChance;

    private int money;

    private int frameTimer;

    private int accumulator;

    /** the reference to the players team slots */
    FightScreen[] allies;

    /** the reference to the enemies team slots */
    Fighter[] enemies;

    /** the reference to the battle screen */
    BattleScreen battleScreen;

    int posX;
    int posY;
    /** x-axis start position of the damage/heal text */
    int targetX;

    /** The x-axis position of the damage/heal value */
    int[] numX = new int[6];

    /** The on-site damage/heal value */
    int[] numValue = new int[6];

    /** the y-axis pixel-position of each digit of the damage/heal value ---> numDigitY[digit-slot][digit-position] */
    int[][] numDigitY = new int[6][];

    /** the lowest y-axis position of each damage/heal value */
    int[] numBaseY = new int[6];

    /** the frame counter of each digit of the damage/heal value */
    int[][] numDigitTimer = new int[6][];

    /** the number of digits displayed of each value */
    int[] numDigitCount = new int[6];

    int activeSlot;

    int[] dmgY;
    int[] dmgFrame;
    int dmgCount;

    /** the sprite played when the fighter is defeated */
    private static DataPair dashFx;

    /** this fighter's own copy of dashFx, from the moment it starts dying */
    private DataPair defeatFx;

    private boolean lastFrame;

    private int row;

    private int counter;

    private int delay;

    private int phase;

    private int tick;

    public int savedPosX;

    public int idleFlag;

    /**
     * Create the fighter object
     */
    public Fighter(BattleScreen battle)
    {
        this.battleScreen = battle;
        actionHistory = new int[0];
        actions = new Vector();
        setSide(2);
    }

    /**
     * Load the resource
     */
    public static void loadFightUi()
    {
        final String[] names = { "/fightUI/xiaoshi.sprite", "/fightUI/xiaoshi.png" };
        byte[][] buffer = { null, null };
        byte[][] temp = ResourceIndex.loadBatch(names);

        // If the batch load returns null, the DataPair is still built, with null data.
        if (temp != null)
        {
            buffer = temp;
        }

        dashFx = new DataPair(names[0], names[1], buffer[0], buffer[1]);
    }

    /**
     * Read the data of the current character and load the resource
     */
    public void loadStats(final int code)
    {
        unitId = ((short) code);

        String key = String.valueOf(code);

        spritePath = loadRoleData(key, 13);
        imagePath  = loadRoleData(key, 14);

        loadSprite(spritePath, imagePath);

        roleType = loadRoleData(key,  1);
        maxHp    = Integer.parseInt(loadRoleData(key,  5));
        maxMp    = Integer.parseInt(loadRoleData(key,  6));

        hp = maxHp;
        mp = maxMp;

        // These stats are narrowed to short, so role data values must lie within -32768..32767 to
        // be kept as written.
        attack   = ((short) Integer.parseInt(loadRoleData(key,  2)));
        strength = ((short) Integer.parseInt(loadRoleData(key,  7)));
        agility  = ((short) Integer.parseInt(loadRoleData(key,  8)));
        intellect = ((short) Integer.parseInt(loadRoleData(key,  9)));
        vitality = ((short) Integer.parseInt(loadRoleData(key,  10)));

        points = 0;

        wisdom   = ((short) Integer.parseInt(loadRoleData(key,  11)));
        charisma = ((short) Integer.parseInt(loadRoleData(key,  12)));
        agility2 = Integer.parseInt(loadRoleData(key,  20));

        int i = Integer.parseInt(loadRoleData(key,  19));
        // Field 19 packs two percentages as HHLL. 3050 gives chanceHigh 30, the HP percent under
        // which tryEscape picks a teammate, and subLevel 50, the percent chance it tries at all.
        // Fields 21 to 23 use the same split.
        chanceHigh = i / 100;
        subLevel   = i % 100;

        counterChance = Integer.parseInt(loadRoleData(key,  15));
        money  = Integer.parseInt(loadRoleData(key,  4));
        cost = Integer.parseInt(loadRoleData(key,  3));

           i = Integer.parseInt(loadRoleData(key,  21));
        itemDrop = (i / 100);
        itemChance = (i % 100);

           i = Integer.parseInt(loadRoleData(key,  22));
        equipDrop = (i / 100);
        equipChance = (i % 100);

           i = Integer.parseInt(loadRoleData(key, 23));
        taskItemDrop = (i / 100);
        taskItemChance = (i % 100);

        loadSkillTables(key);
    }

    /**
     * Parse the skill id from the role data
     */
    public void loadSkillTables(final String key)
    {
        int i = Integer.parseInt(loadRoleData(key,  16));
        int j = Integer.parseInt(loadRoleData(key,  17));
        int k = Integer.parseInt(loadRoleData(key,  18));

        // Each skill field packs three ids as AABBCC: 120304 gives {12, 3, 4}. Entries of 0 are
        // treated as empty by pickSkill.
        skillGroupA = new int[]
        {
                i / 10000,
                (i % 10000) / 100,
                (i % 100)
        };

        skillGroupB = new int[]
        {
                j / 10000,
                (j % 10000) / 100,
                (j % 100)
        };

        skillGroupC = new int[]
        {
                k / 10000,
                (k % 10000) / 100,
                (k % 100)
        };
    }

    /**
     * Load the battler sprite
     */
    public void loadSprite(final String fileA, final String fileB)
    {
        final String[] names = { fileA, fileB };
        byte[][] buffer = { null, null };
        byte[][] temp = ResourceIndex.loadBatch(names);

        if (temp != null)
        {
            buffer = temp;
        }

        battle = new DataPair(fileA, fileB, buffer[0], buffer[1]);
        battle.setLooping(true);
        battle.setSequence(0);
    }

    /**
     * Place the fighter at the predefined tile position
     */
    public void placeOnField(final int id)
    {
        this.row = id;

        final int X = 35;
        final int Y = 107;

        // Only ids 3..11 move the sprite; any other id keeps its previous position.
        if (id == 3)
        {
            battle.setPosition(X, Y + 63);
        }
        else if (id == 4)
        {
            battle.setPosition(X, Y + 126);
        }
        else if (id == 5)
        {
            battle.setPosition(X, Y);
        }
        else if (id == 6)
        {
            battle.setPosition(X + 50, Y + 30);
        }
        else if (id == 7)
        {
            battle.setPosition(X + 50, Y + 30 + 63);
        }
        else if (id == 8)
        {
            battle.setPosition(X + 30 - 10, 190);
        }
        else if (id == 9)
        {
            battle.setPosition(X + 40 - 20, Y + 30);
        }
        else if (id == 10)
        {
            battle.setPosition(X + 40 - 20, Y + 30 + 63);
        }
        else if (id == 11)
        {
            battle.setPosition(X + 50, 170);
        }

        // posX and posY snapshot the placed position, and idleState snaps back to posX. The damage
        // timers and number slots below are computed from posY, targetX and the sprite height, so
        // they must follow this.
        this.posY  = (getY());
        this.posX  = (getX());
        this.targetX = posX;

        // The text starts half a sprite width left of the anchor for sprites under 75 px, and a
        // third for wider ones. Width 60 gives posX - 30, and width 90 also gives posX - 30.
        if (getWidth() < 75)
        {
            targetX = (targetX - (getWidth() / 2));
        }
        else
        {
            targetX = (targetX - (getWidth() / 3));// set text start pos
        }

        System.out.println("enemy         " + posX);

        initDamageTimers();

        spawnNumber();

        resetBars();

        // 0 - 20
        frameTimer = (GameUtils.nextRange(0, 20));
    }

    public int getItemDrop()
    {
        return itemDrop;
    }

    public void setItemChance(final int v)
    {
        itemChance = (v);
    }

    public void setEquipChance(final int v)
    {
        equipChance = (v);
    }

    public int getItemChance()
    {
        return itemChance;
    }

    public int getEquipDrop()
    {
        return equipDrop;
    }

    public int getEquipChance()
    {
        return equipChance;
    }

    public int getTaskItemDrop()
    {
        return taskItemDrop;
    }

    public int getTaskItemChance()
    {
        return taskItemChance;
    }

    public int getMoney()
    {
        return money;
    }

    /**
     * Update the state
     */
    public void updateState()
    {
        switch (state)
        {
            case 0:
                idleState();
                break;

            case 1:
                attackState();
                break;

            case 2:
                castState();
                // The cast state needs at least one queued action, since firstAction reads element
                // 0 of the vector.
                firstAction().update();
                break;

            case 3:
                cooldownState();
                break;

            case 7:
                doNothing();
                break;

            case 8:
                updateDamageDigits();
                break;
        }

        battle.advance();
    }

    /**
     * Once no damage number is left, play the defeat effect and then
     * switch to state 7
     */
    public void updateDamageDigits()
    {
        boolean valueZero = true;

        // The defeat effect waits until all six number slots are empty, so pending damage numbers
        // finish first.
        for (int i = 0; i < numValue.length; ++i)
        {
            if (numValue[i] != 0)
            {
                valueZero = false;
                break;
            }
        }

        if (valueZero == true)
        {
            this.finished = (true);
        }
        else
        {
            this.finished = (false);
        }

        if (this.finished)
        {
            // Each dying fighter advances its own copy of the effect.
            defeatFx.advance();

            // As in checkAnimEnd, lastFrame is set on the final frame and the state changes only
            // after the effect wraps to frame 0, so one full loop plays.
            if (defeatFx.getFrame() + 1 >= defeatFx.getFrameCount())
            {
                lastFrame = true;
            }

            if (lastFrame && defeatFx.getFrame() == 0)
            {
                lastFrame = false;
                setState(7);
                this.finished = (true);
            }
        }
    }

    /**
     * Monster idle state
     */
    public void idleState()
    {
        if (battle.getSequence() != 0)
        {
            battle.setSequence(0);
        }

        if (getX() != posX)
        {
            battle.setX(posX);
        }
    }

    /**
     * State 7 does nothing
     */
    public void doNothing()
    {
    }

    /**
     * Stop and wait a period of time */
    public void cooldownState()
    {
        switch (phase)
        {
            // Phase 0 waits delay ticks, then jolts 8 px back and returns on the tenth tick. It
            // then goes to state 8 at 0 HP, or to idle otherwise.
            case 0:
                --delay;

                if (delay <= 0)
                {
                    if (!tickCounter(-8))// still -- or continue
                    {
                        // if 0 hp, change to die mode
                        if (getHp() <= 0)
                        {
                            setState(8);
                            delay = 0;
                        }
                        else
                        {
                            setState(0);
                            delay = 0;
                        }
                    }
                }
                break;

            // Phase 1 does not count delay down, so it proceeds only if delay is already 0 or
            // less.
            case 1:
                if (delay <= 0)
                {
                    if (!tickCounter(-8))
                    {
                        // if 0 hp, change to die mode
                        if (getHp() <= 0)
                        {
                            setState(8);
                            delay = 0;
                        }
                        else
                        {
                            setState(0);
                            setPhase(0);
                        }
                    }
                }
                break;

            // Phase 2 pushes the fighter back at delay 0 and at -6, then slides it 2 px right on
            // every other tick until its x reaches targetX.
            case 2:
                --delay;

                if (delay <= 0)
                {
                    if (delay == 0)
                    {
                        moveBy(-8, 0);
                    }

                    if (delay == -6)
                    {
                        moveBy(-4, 0);
                    }

                    counter++;

                    if (battle.getX() < targetX)
                    {
                        if (counter % 2 == 1)
                        {
                            battle.shift(2, 0);
                        }
                    }
                    else
                    {
                        // if 0 hp, change to die mode
                        if (getHp() <= 0)
                        {
                            setState(8);

                            break;
                        }

                        setState(0);

                        setPhase(0);
                    }
                }
                break;
        }

        // Clearing activeSlot lets drawNumbers show the slot that spawnNumber was holding back.
        if (delay <= 0)
        {
            activeSlot = -1;
        }
    }

    /**
     * Shift the sprite by step on the first tick and back on the tenth;
     * returns false once it is back
     */
    public boolean tickCounter(final int step)
    {
        // One shift at count 1 and the opposite shift at count 10 leave the sprite where it
        // started. counter must be under 10 on entry to ever return false; setState resets it to
        // 0.
        counter++;

        if (counter == 1)
        {
            battle.shift(step, 0);
        }
        else if (counter == 10)
        {
            battle.shift(-step, 0);

            return false;
        }

        return true;
    }

    /**
     * Set counter */
    public void setCounter(final int s)
    {
        counter = s;
    }

    /**
     * Set the delay
     */
    public void setDelay(final int time)
    {
        this.delay = (time);
    }

    /**
     * Set the phase
     */
    public void setPhase(final int phase)
    {
        this.phase = phase;
    }

    /**
     * Set the cast state
     */
    public void castState()
    {
        // In battle sprite mode 3, the cast plays sequence 2 and starts the first action once.
        // Otherwise the fighter nudges 5 px forward and back and starts the action on tick 10.
        // Either way, the state ends when counter is at least 10 and the action reports state 1.
        if (battle.getMode() == 3)
        {
            counter++;

            if (counter == 1)
            {
                if (battle.getSequence() != 2)
                {
                    battle.setSequence(2);
                    firstAction().setState(2);
                }
            }

            if (battle.isSequenceEnd())
            {
                battle.setSequence(0);
            }
        }
        else
        {
            if (!tickCounter(5))
            {
                firstAction().setState(2);
            }
        }

        if (counter >= 10 && firstAction().getState() == 1)
        {
            setState(0);
        }
    }

    /**
     * Set the attack state */
    public void attackState()
    {
        // The first tick of an attack saves the x position and clears idleFlag, which hasTurnsLeft
        // counts from.
        if (counter == 0)
        {
            savedPosX = getX();// save the pixel-x position

            idleFlag = 0;
        }

        if (!hasAttackSequence())
        {
            // fly-in the enemy.
            if (!tickCounter(12))
            {
            }

            // Out of range, the fighter lunges 12 px and back, then leaves the attack after 16
            // ticks.
            if (counter > 15)
            {
                setState(0);
            }
        }
        else
        {
            counter++;

            if (battle.getSequence() != 1)
            {
                battle.setSequence(1);
            }

            if (checkAnimEnd())
            {
                setState(0);
            }
        }
    }

    /**
     * Check if the animation has finished
     */
    public boolean checkAnimEnd()
    {
        // lastFrame is shared with updateDamageDigits. It is set on the final frame, and the end
        // is reported when the animation wraps to frame 0.
        if (battle.getFrame() + 1 >= battle.getFrameCount())
        {
            lastFrame = true;
        }

        if (lastFrame && battle.getFrame() == 0)
        {
            lastFrame = false;

            return true;
        }

        return false;
    }

    /**
     * Advance the turn gauge; returns true once it reaches 40
     */
    public boolean advanceAnim()
    {
        // Each call adds speed + 50 to the accumulator, and every 100 paid out moves the gauge one
        // step, at most one step per call. With speed 30 the accumulator gains 80 a call (80,
        // 160→60, 140→40, 120→20, 100, 180→80), so the gauge moves on four calls out of five.
        accumulator += getSpeed() + 50;

        if (accumulator > 100)
        {
            accumulator -= 100;
            frameTimer++;
        }

        // The gauge starts at a random 0..20 from placeOnField, so fighters reach 40 at staggered
        // times. Setting 41 makes this true only once until resetTimer or reset puts it back to 0.
        if (frameTimer == 40)
        {
            frameTimer = 41;//avoid re-update

            return true;
        }

        return false;
    }

    /**
     * Reset the turn gauge
     */
    public void resetTimer()
    {
        frameTimer = 0;
    }

    /**
     * Draw the fighter sprite
     */
    public void draw(GameGraphics g)
    {
        // Once finished is set, the sprite and its numbers are no longer drawn; only the defeat
        // effect of state 8 remains.
        if (!this.finished)
        {
            battle.draw(g);
            drawDamage(g);
        }

        switch (state)
        {
            case 0:
                drawIdle(g);
                break;

            case 1:
                drawAttack(g);
                break;

            case 3:
                drawCooldown(g);
                break;

            case 7:
                drawCast(g);
                break;

            case 8:
                drawDigits(g);
                break;
        }
    }

    /**
     * Draw the defeat effect */
    public void drawDigits(GameGraphics g)
    {
        if (this.finished)
        {
            defeatFx.drawAt(g, posX, getY());
        }
    }

    /**
     * Draw the cooldown animation
     */
    public void drawCooldown(GameGraphics g)
    {
        if (delay <= 0)
        {
        }
    }

    /**
     * Draw damage number
     */
    public void drawDamage(GameGraphics g)
    {
        if (getHeal() > 0)
        {
            drawDamageNumbers(g);
        }

        drawNumbers(g);
    }

    /**
     * Draw battle damage number */
    public void drawDamageNumbers(GameGraphics g)
    {
        // damageDelay counts down on every draw call, so the text appears only after that many
        // frames.
        --damageDelay;

        if (damageDelay > 0)
        {
            return;
        }

        // This is the same digit animation as drawNumbers, for the single damage text. dmgY
        // and dmgFrame hold 5 entries, so the text is limited to '+' and four digits. Damage 123
        // gives "+123": it starts as "+1", then adds "2" and "3" about 4 frames apart.
        String str = "+" + String.valueOf(getHeal());

        char[] charArray = str.toCharArray();

        final int len = charArray.length;

        for (int i = 0; i < dmgCount; ++i)
        {
            DrawUtil.drawDigit(BattleScreen.sharedDashImage, g, (charArray[i] - '0'), targetX + (11 * i), dmgY[i], BattleScreen.dashWidth, BattleScreen.dashHeight);
        }

        for (int i = 1; i < dmgCount; ++i)
        {
            dmgFrame[i]++;

            // begin to move after 3 frames
            if (dmgFrame[i] > 3)
            {
                // move the string 1 pixel down.
                dmgY[i]++;

                // set the bottom edge.
                if (dmgY[i] >= posY - getHeight() - BattleScreen.dashHeight)
                {
                    dmgY[i] = posY - getHeight() - BattleScreen.dashHeight;
                }
            }
        }

        //start to check next digit
        if (dmgFrame[dmgCount - 1] > 3)
        {
            if (dmgCount == len)
            {
                // After the last character has shown for more than 18 frames, the timers are
                // rebuilt for the next number and setHeal(0) is called.
                if (dmgFrame[dmgCount - 1] > 18)
                {
                    initDamageTimers();
                    setHeal(0);
                }
            }
            // add digit
            else
            {
                 dmgCount++;
            }
        }
        else
        {
            dmgY[dmgCount - 1]--;
        }
    }

    /**
     * Draw number */
    public void drawNumbers(GameGraphics g)
    {
        if (delay <= 0)
        {
            activeSlot = -1;

            if (getDamage() < 0)
            {
                if (isCritical())
                {
                    g.drawImage(BattleScreen.sharedFrenzyImage, posX, posY - (getHeight() / 3), 1 | 0x20);
                }
            }
        }

        for (int i = 0; i < numValue.length; ++i)
        {
            if (numValue[i] == 0)
            {
                continue;
            }

            if (i == activeSlot)
            {
                continue;
            }

            // The value is negative, so digit[0] is the '-' sign. Starting numDigitCount at 2
            // shows the sign and the first digit together, and the loop below starting at 1 keeps
            // the sign still. The digit arrays hold six entries, so a value may have at most five
            // digits.
            char digit[] = String.valueOf(numValue[i]).toCharArray();

            int digitCount = digit.length;

            //draw number
            for (int j = 0; j < numDigitCount[i]; ++j)
            {
                DrawUtil.drawDigit(BattleScreen.sharedDashImage, g, (digit[j] - '0'), numX[i] + (11 * j), numDigitY[i][j], BattleScreen.dashWidth, BattleScreen.dashHeight);
            }

            for (int j = 1; j < numDigitCount[i]; ++j)
            {
                numDigitTimer[i][j]++;

                // begin to move after 3 frames
                if (numDigitTimer[i][j] > 3)
                {
                    // move the string 1px down
                    numDigitY[i][j]++;

                    // set the bottom edge
                    if (numDigitY[i][j] >= numBaseY[i])
                    {
                        numDigitY[i][j] = numBaseY[i];
                    }
                }
            }

            // The newest digit rises 1 px a frame for its first 3 frames, then drops back toward
            // the base. Once it starts dropping, the next digit is revealed, so digits appear
            // about 4 frames apart.
            if (numDigitTimer[i][numDigitCount[i] - 1] > 3)
            {
                if (numDigitCount[i] >= digitCount)
                {
                    // A finished number stays on screen while the fighter is in state 3. It is
                    // cleared only after its last digit has lived more than 18 frames outside that
                    // state.
                    if (numDigitTimer[i][numDigitCount[i] - 1] > 18 && getState() != 3)
                    {
                        clearNumber(i);
                        setDamageValue(0);
                    }
                }
                // add digit
                else
                {
                    numDigitCount[i]++;
                }
            }
            else
            {
                numDigitY[i][numDigitCount[i] - 1]--;
            }
        }
    }

    /**
     * Initialize digit positions */
    public void initDamageTimers()
    {
        dmgY = new int[5];//status string position

        dmgFrame = new int[5];//status string frame counter

        //init
        for (int i = 0; i < dmgY.length; ++i)
        {
            dmgY[i] = posY - getHeight() - BattleScreen.dashHeight;
            dmgFrame[i] = 0;
        }

        dmgCount = 2;
    }

    /**
     * Put the pending negative value into the first free number slot
     */
    public void spawnNumber()
    {
        // Only a negative pending value gets a slot. The first slot holding 0 is taken, and if all
        // six are busy, slot 0 is overwritten. activeSlot keeps the new slot hidden in drawNumbers
        // until delay runs out.
        if (getDamage() < 0)
        {
            activeSlot = 0;

            for (int i = 0; i < numValue.length; ++i)
            {
                if (numValue[i] == 0)
                {
                    activeSlot = i;
                    break;
                }
            }

            //assign value to the free slot
            numValue[activeSlot] = getDamage();
            numDigitY[activeSlot] = new int[6];
            numDigitTimer[activeSlot] = new int[6];

            for (int i = 0; i < numDigitY[activeSlot].length; ++i)
            {
                // Each slot is offset 4 px right and 10 px up per index, so stacked numbers stay
                // readable. Slot 2 starts at targetX + 8 with base posY - spriteHeight - 20 -
                // digitHeight.
                numX[activeSlot] = this.targetX + (4*activeSlot);
                numBaseY[activeSlot] = posY - getHeight() - (10*activeSlot) - BattleScreen.dashHeight;

                //begin at
                numDigitY[activeSlot][i] = numBaseY[activeSlot];

                numDigitTimer[activeSlot][i] = 0;
            }

            //number size
            numDigitCount[activeSlot] = (2);
        }
    }

    public void clearNumber(final int slot)
    {
        numValue[slot] = 0;
        setCritical(false);
    }

    /**
     * Draw the fighter idle animation
     */
    public void drawIdle(GameGraphics g)
    {
    }

    public void drawAttack(GameGraphics g)
    {
        if (hasAttackSequence() || counter > 1)
        {
        }
    }

    public boolean hasTurnsLeft()
    {
        // idleFlag counts calls made while the shared sprite is on its last frame. The result
        // turns false after the sprite wraps to frame 0 with one such call, or after two or more
        // such calls.
        if (BattleScreen.sharedSprites.getFrame() + 1 >= BattleScreen.sharedSprites.getFrameCount())
        {
            idleFlag++;
        }

        if (idleFlag == 1 && BattleScreen.sharedSprites.getFrame() == 0)
        {
            return false;
        }

        if (idleFlag > 1)
        {
            return false;
        }

        return true;
    }

    public void drawCast(GameGraphics g)
    {
    }

    public void drawCooldownFrame(GameGraphics g)
    {
    }

    public void addAction(final int magic)
    {
        LevelScene action = new LevelScene();

        System.out.println("magic----------------------" + magic);

        action.loadCode(magic);

        actions.addElement(action);
    }

    public LevelScene firstAction()
    {
        //first
        return (LevelScene) actions.elementAt(0);
    }

    public LevelScene getSkill()
    {
        return firstAction();
    }

    public LevelScene lastAction()
    {
        //last
        return (LevelScene) actions.elementAt(actions.size() - 1);
    }

    public void finishAction()
    {
        // The scene's sprites are released before it leaves the queue.
        if (actions.size() > 0)
        {
            ((LevelScene) actions.elementAt(0)).releaseSprites();
            actions.removeElementAt(0);
        }
    }

    public void chooseTarget()
    {
        setTeams(battleScreen.heroes, battleScreen.enemies);
        planAction();
    }

    /**
     * Set team*/
    public void setTeams(final FightScreen[] allies, final Fighter[] enemies)
    {
        Vector curTeam = new Vector();

        // add all the allies alive
        for (int i = 0; i < allies.length; ++i)
        {
            if (allies[i].getState() != 7)
            {//alive
                curTeam.addElement(allies[i]);
            }
        }

        // allies becomes null when every player unit is in state 7. The planning methods index
        // allies directly, so they need at least one living ally.
        if (curTeam.size() > 0)
        {
            this.allies = new FightScreen[curTeam.size()];

            curTeam.copyInto(this.allies);
            curTeam.removeAllElements();
        }
        else
        {
            this.allies = null;
        }

        // all the enemies present
        for (int i = 0; i < enemies.length; ++i)
        {
            // Unlike allies, own-team fighters are kept whatever their state; only empty slots are
            // skipped.
            if(enemies[i] == null)
            {
                continue;
            }

            curTeam.addElement(enemies[i]);
        }

        this.enemies = new Fighter[curTeam.size()];

        curTeam.copyInto(this.enemies);
        curTeam = null;
    }

    /**
     * Send the targets of the last action to the battle screen
     */
    public void executeAction()
    {
        int rows = lastAction().getTargetCount() ;

        // getSide chooses the side: 1 is the fighter's own team (enemies) and 2 is the player's
        // team (allies). getTargetCount chooses 1, 2 or all targets.
        switch (lastAction().getSide() )
        {
            case 1:
            {
                // This targets a random member of the fighter's own side. If that member already
                // has the action's status kind among its skills while another member lacks it, the
                // queued action is dropped and pickSkill runs again. This can repeat until a
                // different action or target comes up. When every member has it, the random one
                // stays the target, so the picking always ends.
                if (rows == 1)
                {
                    // pick a target randomly
                    int index = GameUtils.nextBounded(enemies.length);
                    int carriers = 0;

                    for (int i = 0; i < enemies.length; ++i)
                    {
                        if (isTargetValid(i))
                        {
                            carriers++;
                        }
                    }

                    if (isTargetValid(index) && carriers < enemies.length)
                    {
                        actions.removeElementAt(actions.size() - 1);// remove the last action
                        pickSkill();
                    }
                    else
                    {
                         battleScreen.pushStack(enemies[index]);// chosen as target
                    }
                }

                break;
            }

            case 2:
            {
                // select 1 member to the action
                if (rows == 1)
                {
                    battleScreen.pushStack(allies[GameUtils.nextBounded(allies.length)]);
                }
                else if (rows == 2)
                {
                    // select all member to the action
                    if (rows >= allies.length)
                    {
                        battleScreen.pushStackAll(allies);
                    }
                    // select 2 member to the action
                    else
                    {
                        // Here allies.length is at least 3, so the redraw loop below always finds
                        // a second index different from the first.
                        FightScreen[] temp = new FightScreen[2];

                        int lastIndex = -1;

                        for (int i = 0; i < temp.length; ++i)
                        {
                            int index;

                            // select an index different from the previous one
                            do
                            {
                                index = GameUtils.nextBounded(allies.length);
                            }
                            while (lastIndex == index);

                            lastIndex = index;
                            temp[i] = allies[lastIndex];
                        }

                        battleScreen.pushStackAll(temp);
                    }
                }
                // select all the member to the action
                else
                {
                    battleScreen.pushStackAll(allies);
                }
                break;
            }
        }
    }

    /**
     * Check whether the target already has the status kind of the last action
     */
    public boolean isTargetValid(final int index)
    {
        int statusKind = lastAction().getStatusKind();

        for (int i = 0; i < enemies[index].getEffectCount(); ++i)
        {
            if (enemies[index].getEffectType(i) == statusKind)
            {
                return true;
            }
        }

        return false;
    }

    public void planAction()
    {
        // When the fighter cannot act, it still sends a plain attack on a random ally. Direction 1
        // goes with a plain attack and 2 with an action queued in actions.
        if (!isMagicAllowed())
        {
            battleScreen.pushStack(allies[GameUtils.nextBounded(allies.length)]);
            setDirection(1);
        }
        else if (tryEscape())
        {
            setDirection(2);
        }
        else
        {
            planAttack();
        }
    }

    public void planAttack()
    {
        // counterChance is a percent. With 25, about a quarter of turns are plain attacks and the
        // rest use a skill.
        if (GameUtils.nextBounded(100) < counterChance)
        {
            battleScreen.pushStack(allies[GameUtils.nextBounded(allies.length)]);
            setDirection(1);
        }
        else
        {
            pickSkill();
            setDirection(2);
        }
    }

    public boolean tryHeal()
    {
        if (attackCount < 2)
        {
            int chance = GameUtils.nextBounded(100);

            if (getHp() < getMaxHp() * 30 / 100)
            {
                if (chance < 70)
                {
                    addAction(91);
                    attackCount++;

                    return true;
                }
            }
            else if (getHp() < getMaxHp() * 40 / 100)
            {
                if (chance < 70)
                {
                    addAction(88);
                    attackCount++;

                    return true;
                }
            }
            else if (getHp() < getMaxHp() * 50 / 100)
            {
                if (chance < 70)
                {
                    addAction(87);
                    attackCount++;

                    return true;
                }
            }
        }
        else
        {
            attackCount = 0;
        }

        return false;
    }

    public boolean tryItem()
    {
        for (int i = 0; i < allies.length; ++i)
        {
            if (allies[i].getState() == 6)
            {
                if (GameUtils.nextBounded(100) < 70)
                {
                    addAction(89);
                    return true;
                }
            }
            else if (allies[i].getState() == 4)
            {
                if (GameUtils.nextBounded(100) < 70)
                {
                    addAction(92);
                    return true;
                }
            }
        }

        return false;
    }

    public boolean trySkill()
    {
        for (int i = 0; i < allies.length; ++i)
        {
            if (allies[i].getState() == 1)
            {
                if (GameUtils.nextBounded(100) < 80)
                {
                    addAction(54);
                    return true;
                }
            }
            else if (allies[i].getState() == 2 || allies[i].getState() == 3)
            {
                if (GameUtils.nextBounded(100) < 70)
                {
                    addAction(55);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Pick a random non-zero skill from one of the three skill groups
     */
    public void pickSkill()
    {
        // 0 - 99
        int skillRange = GameUtils.nextBounded(100);

        // Rolls 0..49 (50%) use group C, 71..99 (29%) use group B, and 50..70 (21%) use group A. A
        // zero entry is replaced by the first non-zero one in the same group.
        if (skillRange < 50)
        {
            int index = GameUtils.nextBounded(skillGroupC.length);

            if (skillGroupC[index] == 0)
            {
                for (int i = 0; i < skillGroupC.length; ++i)
                {
                    if (skillGroupC[i] != 0)
                    {
                        index = i;
                        break;
                    }
                }
            }

            addAction(skillGroupC[index]);
        }
        else if (skillRange > 70)
        {
            int index = GameUtils.nextBounded(skillGroupB.length);

            if (skillGroupB[index] == 0)
            {
                for (int i = 0; i < skillGroupB.length; ++i)
                {
                    if (skillGroupB[i] != 0)
                    {
                        index = i;
                        break;
                    }
                }
            }

            addAction(skillGroupB[index]);
        }
        else
        {
            int index = GameUtils.nextBounded(skillGroupA.length);

            if (skillGroupA[index] == 0)
            {
                for (int i = 0; i < skillGroupA.length; ++i)
                {
                    if (skillGroupA[i] != 0)
                    {
                        index = i;
                        break;
                    }
                }
            }

            addAction(skillGroupA[index]);
        }

        // executeAction works on the action just added, so it must run after addAction.
        executeAction();// send the action code to the target
    }

    /**
     * Reset fighter turn data */
    public void reset()
    {
        // This clears the turn gauge, timers, state and queued actions. HP, MP and on-screen
        // numbers stay as they are.
        frameTimer = 0;
        accumulator = 0;
        counter = 0;
        delay = 0;
        phase = 0;
        state = 0;

        actionHistory = new int[0];
        actions = new Vector();
    }

    public boolean tryEscape()
    {
        --cooldown;

        // cooldown drops on every call and is set to 2 after a use. The next call is therefore
        // blocked, and the one after may try again.
        if (GameUtils.nextBounded(100) < subLevel && cooldown <= 0)
        {
            for (int i = 0; i < enemies.length; ++i)
            {
                // Integer percent of max HP: chanceHigh 30 and max HP 500 select the first
                // living teammate under 150 HP.
                if (enemies[i].getHp() > 0 && enemies[i].getHp() < enemies[i].getMaxHp() * chanceHigh / 100)
                {
                    cooldown = (2);
                    addAction(51);
                    battleScreen.pushStack(enemies[i]);
                    return true;
                }
            }
        }

        return false;
    }

    public void setState(final int state)
    {
        // Every state change restarts counter, which tickCounter, castState and the attack and
        // cooldown states count from. Only the attack state keeps the current sprite sequence.
        counter = 0;

        this.state = state;

        if (state == 8)
        {
            defeatFx = new DataPair(dashFx);
        }

        if (state != 1)
        {
            battle.setSequence(0);
        }
    }

    public int getState()
    {
        return state;
    }

    public void setDirection(final int k)
    {
        // actionHistory is a FIFO queue: setDirection appends, getDirection reads the head and
        // clearHistory drops it. getDirection needs a non-empty queue, while clearHistory on an empty
        // queue does nothing.
        int[] temp = actionHistory;

        actionHistory = new int[temp.length + 1];
        System.arraycopy(temp, 0, actionHistory, 0, temp.length);

        //last index, append to array
        actionHistory[temp.length] = k;
    }

    public int getDirection()
    {
        return actionHistory[0];
    }

    public void clearHistory()
    {
        int[] temp = actionHistory;

        if (temp.length > 0)
        {
            actionHistory = new int[temp.length - 1];

            if (temp.length > 1)
            {
                System.arraycopy(temp, 1, actionHistory, 0, actionHistory.length);
            }
        }
    }

    public void release()
    {
        allies  = null;
        enemies = null;
        actions = null;
        battleScreen = null;

        battle = null;
        // DataPair.clearCache is static; dashFx stays loaded until releaseFrame.
        DataPair.clearCache();
    }

    public static void releaseFrame()
    {
        dashFx = null;
    }

}
