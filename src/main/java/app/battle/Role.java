package app.battle;

import RenroNex.DataPair;
import RenroNex.GameGraphics;
import app.gamedb.LevelScene;
import app.menu.RecordUtil;

/**
 * Base of every unit in a fight: FightScreen (hero, side 1) and Fighter (enemy, side 2). Keeps
 * hp and mp, the level and experience, six stats with their modifiers, the status-effect list and
 * flags, the floating heal and damage numbers, and the battle sprite.
 */
public abstract class Role {

    /** The side: 1 hero, 2 enemy. */
    byte side;

    /** role.db key. */
    protected short unitId;

    /** role.db column 1, the display name. */
    protected String roleType;

    protected int hp;

    protected int mp;

    protected int maxHp;

    protected int maxMp;

    /** The level. */
    protected short attack;

    /** Experience points. */
    protected int points;

    /** role.db columns 7 to 12, in order. */
    protected short strength;

    protected short agility;

    protected short intellect;

    protected short vitality;

    protected short wisdom;

    protected short charisma;

    protected int extra;

    /** Hero formation slot, 0 to 2. */
    protected short position;

    protected DataPair battle;

    /** Experience reward of an enemy. */
    protected int cost;

    protected int damageDelay;

    protected int hurtTimer;

    protected int cooldown;

    /**
     * Three parallel arrays indexed together (kind, turns, power), with effectCount as their
     * shared length. They are null whenever the count is 0.
     */
    protected short[] effectIds;

    protected short[] effectTurns;

    protected short[] effectPower;

    protected short effectCount;

    /** Bonuses are stored as zero or more and debuffs as zero or less, so totals add all three. */
    protected short atkUp;

    protected short atkDown;

    protected short defUp;

    protected short defDown;

    protected short speedUp;

    protected short speedDown;

    protected boolean critical;

    protected boolean stunned;

    protected boolean magicAllowed = true;

    protected boolean frozen;

    protected boolean asleep;

    protected int poison;

    protected int bleed;

    protected int lastDamage;

    protected int lastEffect;

    /** The "+N" number; drawn while above 0. */
    protected int healValue;

    /** The "-N" number; a value below 0 spawns a number through spawnNumber. */
    protected int damageValue;

    public abstract int getState();
    public abstract void setState(int state);
    public abstract void updateState();
    public abstract void draw(GameGraphics g);
    public abstract void finishAction();
    public abstract int getDirection();
    public abstract void clearHistory();
    public abstract LevelScene getSkill();
    public abstract void resetTimer();

    /** Shows the pending damage number; called each time the damage number is set. */
    public abstract void spawnNumber();

    // Reads the given column of the role table for the given key.
    public static String loadRoleData(String key, int column) {
        return RecordUtil.getCachedField("/gamedb/role.db", key, column);
    }

    /**
     * The numeric id is used as a decimal string key, reading column 1, the name.
     */
    public static String roleDataPath(int id) {
        return loadRoleData("" + id, 1);
    }

    public void setSide(int value) {
        this.side = (byte)value;
    }

    public int getSide() {
        return this.side;
    }

    public void finishTurn() { resetTimer(); }

    /** Plays sprite action n. */
    public void setAnimation2(int n) {
        this.battle.setSequence(n);
    }

    public int getX() {
        return this.battle.getX();
    }

    public int getCenterX() { return getX(); }

    public int getY() {
        return this.battle.getY();
    }

    public void setX(int x) {
        this.battle.setX(x);
    }

    public void setY(int y) {
        this.battle.setY(y);
    }

    public void moveTo(int x, int y) {
        this.battle.setPosition(x, y);
    }

    public void moveBy(int dx, int dy) {
        this.battle.shift(dx, dy);
    }

    public int getWidth() {
        return this.battle.getWidth();
    }

    public int getHeight() {
        return this.battle.getHeight();
    }

    /**
     * True only when the battle sprite has more than one frame, that is when it can play its own
     * attack sequence.
     */
    public boolean hasAttackSequence() {
        return this.battle.getFrameCount() > 1;
    }

    public String getName() {
        return this.roleType;
    }

    public int getId() {
        return this.unitId;
    }

    public int getKind() { return getId(); }

    public int getLevel() {
        return this.attack;
    }

    public int getBaseLevel() { return getLevel(); }

    public int getExp() {
        return this.points;
    }

    public int getExperience() { return getExp(); }

    public void setExp(int value) {
        this.points = value;
    }

    public int getExpReward() {
        return this.cost;
    }

    public int getPartyIndex() {
        return this.position;
    }

    public int getHeroIndex() { return getPartyIndex(); }

    public int getHp() {
        return this.hp;
    }

    public int getMp() {
        return this.mp;
    }

    public int getMaxHp() {
        return this.maxHp;
    }

    public int getMaxMp() {
        return this.maxMp;
    }

    /**
     * The setters do not clamp, so saved values can be loaded in any order.
     */
    public void setHp(int value) {
        this.hp = value;
    }

    public void setMp(int value) {
        this.mp = value;
    }

    public void setMaxHp(int value) {
        this.maxHp = value;
    }

    public void setMaxMp(int value) {
        this.maxMp = value;
    }

    /**
     * Keeps hp within 0..maxHp. The upper bound is checked first, so with a negative maxHp the
     * result ends at 0.
     */
    public void addHp(int amount) {
        this.hp += amount;
        if (this.hp > this.maxHp) {
            this.hp = this.maxHp;
        }
        if (this.hp < 0) {
            this.hp = 0;
        }
    }

    public void addMp(int amount) {
        this.mp += amount;
        if (this.mp > this.maxMp) {
            this.mp = this.maxMp;
        }
        if (this.mp < 0) {
            this.mp = 0;
        }
    }

    /**
     * Columns 7 to 12 are attack, defense, agility, luck, speed and intellect, in that order.
     * Stat totals add the modifiers; the setters set the base stat.
     */
    public int getAttack() {
        return this.strength + this.atkUp + this.atkDown;
    }

    public void setAttack(int value) {
        this.strength = (short)value;
    }

    /** Base attack, without modifiers. */
    public int getAtkValue() {
        return this.strength;
    }

    public int getDefense() {
        return this.agility + this.defUp + this.defDown;
    }

    public void setDefense(int value) {
        this.agility = (short)value;
    }

    public int getAgility() {
        return this.intellect;
    }

    public void setAgility(int value) {
        this.intellect = (short)value;
    }

    public int getLuck() {
        return this.vitality;
    }

    public void setLuck(int value) {
        this.vitality = (short)value;
    }

    public int getSpeed() {
        return this.wisdom + this.speedUp + this.speedDown;
    }

    public void setSpeed(int value) {
        this.wisdom = (short)value;
    }

    public int getIntellect() {
        return this.charisma;
    }

    public void setIntellect(int value) {
        this.charisma = (short)value;
    }

    public int getExtra() {
        return this.extra;
    }

    public void setExtra(int value) {
        this.extra = value;
    }

    public void setCooldown(int value) {
        this.cooldown = value;
    }

    public void setAtkUp(int value) {
        this.atkUp = (short)value;
        if (this.atkUp < 0) {
            this.atkUp = 0;
        }
    }

    /**
     * Takes a positive amount and stores it negated. For example, 3 is stored as -3, while -3 is
     * stored as 0.
     */
    public void setAtkDown(int value) {
        this.atkDown = (short)(-value);
        if (this.atkDown > 0) {
            this.atkDown = 0;
        }
    }

    public void setDefUp(int value) {
        this.defUp = (short)value;
        if (this.defUp < 0) {
            this.defUp = 0;
        }
    }

    public void setDefDown(int value) {
        this.defDown = (short)(-value);
        if (this.defDown > 0) {
            this.defDown = 0;
        }
    }

    public void boostSpeed(int value) {
        this.speedUp = (short)value;
        if (this.speedUp < 0) {
            this.speedUp = 0;
        }
    }

    public void reduceSpeed(int value) {
        this.speedDown = (short)(-value);
        if (this.speedDown > 0) {
            this.speedDown = 0;
        }
    }

    public int getEffectType(int index) {
        return this.effectIds[index];
    }

    public int getEffectTurns(int index) {
        return this.effectTurns[index];
    }

    public void addEffectTurns(int index, int amount) {
        this.effectTurns[index] = (short)(this.effectTurns[index] + amount);
    }

    public int getEffectCount() {
        return this.effectCount;
    }

    // Replaces any effect of the same kind, then appends the new one at the end.
    public void addEffect(int kind, int turns, int power) {
        cureStatus(kind);
        short[] oldIds = this.effectIds;
        short[] oldTurns = this.effectTurns;
        short[] oldPower = this.effectPower;
        // The count goes up before the new arrays are sized, so the last index, effectCount - 1,
        // is the free slot.
        this.effectCount = (short)(this.effectCount + 1);
        this.effectIds = new short[this.effectCount];
        this.effectTurns = new short[this.effectCount];
        this.effectPower = new short[this.effectCount];
        for (int i = 0; i < this.effectCount - 1; i++) {
            this.effectIds[i] = oldIds[i];
            this.effectTurns[i] = oldTurns[i];
            this.effectPower[i] = oldPower[i];
        }
        this.effectIds[this.effectCount - 1] = (short)kind;
        this.effectTurns[this.effectCount - 1] = (short)turns;
        this.effectPower[this.effectCount - 1] = (short)power;
    }

    /**
     * Shifts every later effect down by one, so indexes past index change. Dropping the last
     * effect leaves all three arrays null.
     */
    public void removeEffect(int index) {
        short[] oldIds = this.effectIds;
        short[] oldTurns = this.effectTurns;
        short[] oldPower = this.effectPower;
        this.effectCount = (short)(this.effectCount - 1);
        this.effectIds = null;
        this.effectTurns = null;
        this.effectPower = null;
        if (this.effectCount > 0) {
            this.effectIds = new short[this.effectCount];
            this.effectTurns = new short[this.effectCount];
            this.effectPower = new short[this.effectCount];
            for (int j = 0; j < this.effectCount; j++) {
                int from = j < index ? j : j + 1;
                this.effectIds[j] = oldIds[from];
                this.effectTurns[j] = oldTurns[from];
                this.effectPower[j] = oldPower[from];
            }
        } else {
            this.effectCount = 0;
        }
    }

    /**
     * Cures a status: removes the effect of that kind, if any.
     */
    public void cureStatus(int kind) {
        for (int i = 0; i < this.effectCount; i++) {
            if (kind == this.effectIds[i]) {
                removeEffect(i);
                break;
            }
        }
    }

    /**
     * Clears the effects, all modifiers and the status flags. Base stats, hp and mp are kept.
     */
    public void clearEffects() {
        this.effectCount = 0;
        this.effectIds = null;
        this.effectTurns = null;
        this.effectPower = null;
        setAtkUp(0);
        setAtkDown(0);
        setDefUp(0);
        setDefDown(0);
        boostSpeed(0);
        reduceSpeed(0);
        this.critical = false;
        this.stunned = false;
        this.magicAllowed = true;
        this.frozen = false;
        this.asleep = false;
    }

    public void setCritical(boolean value) {
        this.critical = value;
    }

    public boolean isCritical() {
        return this.critical;
    }

    public void setStun() {
        this.stunned = true;
    }

    public void clearStun() {
        this.stunned = false;
    }

    public boolean isStunned() {
        return this.stunned;
    }

    /** Status kind 12 passes false, and its expiry true. */
    public void setSealed(boolean value) {
        this.magicAllowed = value;
    }

    public boolean isMagicAllowed() {
        return this.magicAllowed;
    }

    /** A frozen target takes 1 damage from a hit. */
    public void setFrozen(boolean value) {
        this.frozen = value;
    }

    public boolean isFrozen() {
        return this.frozen;
    }

    /** An asleep target is healed by a hit. */
    public void setSleep(boolean value) {
        this.asleep = value;
    }

    public boolean isAsleep() {
        return this.asleep;
    }

    public void setPoison(int value) {
        this.poison = value;
    }

    public int getPoisonDamage() {
        return this.poison;
    }

    public void setBleed(int value) {
        this.bleed = value;
    }

    public int getBleedDamage() {
        return this.bleed;
    }

    public void setLastDamage(int value) {
        this.lastDamage = value;
    }

    public int getLastDamage() {
        return this.lastDamage;
    }

    public void setLastEffect(int value) {
        this.lastEffect = value;
    }

    public int getLastEffect() {
        return this.lastEffect;
    }

    public void setHeal(int value) {
        this.healValue = value;
    }

    public int getHeal() {
        return this.healValue;
    }

    public void setDamage(int value) {
        this.damageValue = value;
        spawnNumber();
    }

    public int getDamage() {
        return this.damageValue;
    }

    public void setDamageValue(int value) {
        this.damageValue = value;
    }

    /** Clears both numbers when the sprite is placed. */
    public void resetBars() {
        this.healValue = 0;
        this.damageValue = 0;
    }
}
