/*
 * Holds one battle participant's stats, state flags, stat bonuses and a list of entries stored as
 * three parallel short arrays, and forwards position, frame and action calls to the GameEngine in
 * the battle field. Subclasses supply action, power, update, render and scene logic; setActionId
 * and setWaitTime call the onActionSet, onWaitDone and onDeath hooks after storing their value.
 * addEntry, removeEntryAt and removeEntry rebuild the arrays to the exact entry count, and reset
 * empties them together with all bonuses and flags. Stat adders clamp at zero, while changeHp and
 * changeMp clamp into zero to the current maximum.
 */
package app.battle;

import RenroNex.GameEngine;
import RenroNex.GameGraphics;
import app.gamedb.LevelScene;
import app.menu.RecordUtil;

public abstract class Combatant{
	
	public static final byte ROLE_ATTACK = 1;
	public static final byte ROLE_DEFEND = 2;
	/**
	 * Facing values run 0 to 3 and overlap numerically with the ROLE_ constants, so a stored byte
	 * alone does not say which set it belongs to.
	 */
	public static final byte FACE_DOWN = 0;
	public static final byte FACE_LEFT = 1;
	public static final byte FACE_RIGHT = 2;
	public static final byte FACE_UP = 3;
	public static final byte ROLE_DEAD = 4;
	public static final byte ROLE_STUN = 6;
	public static final byte ROLE_ESCAPE = 7;
	
	byte direction;
	
	byte animation; 

	byte mode;
	
    protected String name = "";  

	protected short level;

	/**
	 * hp and mp are ints, but setHp and setMp cast through short, so values set that way wrap
	 * outside -32768 to 32767.
	 */
	protected int hp;

	protected int mp;
	
	protected int maxHp;
	
	protected int maxMp;

	protected short attack;

	protected short strength;

	protected short agility; 

	protected short evade; 

	protected short defense;

	protected short skill; 

	protected short magic;

	protected short energy; 
	
	/**
	 * Stored as int, yet setActionCount casts to short first, so counts above 32767 wrap negative.
	 */
	protected int actionCount; 

	protected short reserved; 

	/**
	 * Must be non-null before any getBattle*, setBattle*, moveBattle or isBattleRunning call,
	 * since each dereferences it directly.
	 */
	protected GameEngine battle;
	    
	protected short waitTime;
	
	protected short lastCmd;
	
	protected short actionId;
	
	public short trait;

    /**
     * Entry i is entryIds[i], entryValues[i] and entryExtras[i]; each array is exactly entryCount
     * long, or null when the list is empty.
     */
    protected short[] entryIds; 
    
    protected short[] entryValues; 
    
    protected short[] entryExtras;
    
    protected short entryCount; 

    protected boolean released;
    
    /**
     * Bonus fields are kept at zero or above and debuff fields at zero or below, so the getTotal
     * methods can simply add them.
     */
    protected short atkBonus; 
    
    protected short agilityDebuff; 
    
    protected short skillBonus; 
    
    protected short skillDebuff; 
    
    protected short strBonus; 
    
    protected short strDebuff; 
    
    protected short gridX;
    
    protected short gridY;
    
    protected short pixelX;

    protected short pixelY; 

    protected short cooldown; 
    
    protected short priority;
    
    /**
     * Starts true, and reset sets it back to true.
     */
    protected boolean active=true;
    
    protected boolean ready;
    
    protected boolean finished;

    protected boolean inputLocked;
    
    public void setAnimation(int value) {
        animation =  (byte)value;
    }
  
    public int getAnimation() { 
        return  animation;
    } 

    public int getLevel() { 
        return level;
    }
  
    public void setDirection(int value){ 
        // Cast to byte, so only the low 8 bits of the value are kept; the FACE_ constants fit.
        direction =(byte) value;
    } 
   
    public int getDirection(){
        return direction;
    }

    public abstract void performAction(int action);  
    public abstract int getPower();
    public abstract void update();
    public abstract void render(GameGraphics g); 
    public abstract LevelScene getLevelScene(); 
    public abstract void onUpdate();
    public void onActionSet(){   }  
    public void onDeath(){} 
    public void onWaitDone(){} 
    public void onCreate(){}
    public void onReset() {} 

    public GameEngine getBattle(){ 
         return this.battle;
    }

    public int getBattleX() {
         return this.battle.getX();
    }

    public int getBattleY(){ 
         return this.battle.getY();
    }

    public int getBattleFrame() {
         return this.battle.getFrame();
    }

    public int getBattleAction(){
 
         return this.battle.getAction();
    }
  
    public void setBattleAction(int value){
         this.battle.setAction(value);
    }

    public void setBattleFrame(int value) {
         this.battle.setFrame(value);
    }

    public void setBattlePosition(int x, int y){
         this.battle.setPosition(x, y);
    }

    public int getBattleWidth(){
         return this.battle.getWidth();
    }

    public int getBattleHeight(){ 
         return this.battle.getHeight();
    }

    public void moveBattle(int dx, int dy)  { 
         this.battle.move(dx, dy);
    }

    public void setBattleTransform(int value){ 
         this.battle.setTransform(value);
    }

    /**
     * Returns the same value as getBattleAction.
     */
    public int getBattleStatus(){
    
        return getBattleAction();
    } 
    
    /**
     * True only when the engine reports more than one frame; a single-frame or empty animation
     * yields false.
     */
    public boolean isBattleRunning(){ 
        if (battle.getFrameCount() > 1) {
            return true;
        }
       return false;
    }
  
    public void setInputLocked(boolean value){ 
         this.inputLocked = value;
    }

    public boolean isInputLocked(){
         return this.inputLocked;
    }
    public void setActive(boolean value){ 
        this.active = value;
    }
    public boolean isActive(){ 
        return this.active;
    }
  
    public void setReady(boolean value){
         this.ready = value;
    }

    public boolean isReady(){ 
        return this.ready;
    }

    public void setFinished(boolean value) { 
        this.finished = value;
    }

    public boolean isFinished(){ 
        return this.finished;
    }
    
    public void setGridPos(int x, int y){
         this.gridX = (short)x;
         this.gridY = (short)y;
    }

    public void setPixelPos(int x, int y){ 
         this.pixelX = (short)x;
         this.pixelY = (short)y;
    }

    public int getGridX(){ 
         return this.gridX;
    }

    public int getGridY(){ 
         return this.gridY;
    }

    public int getPixelX() { 
         return this.pixelX;
    }
  
    public int getPixelY(){
         return this.pixelY;
    }

    /**
     * Index must be below getEntryCount; with no entries the arrays are null and any index throws.
     */
    public int getEntryId(int index) { 
         return this.entryIds[index];
    }

    public int getEntryValue(int index) {
         return this.entryValues[index];
    }

    /**
     * The sum is cast back to short, so for example 32000 plus 1000 wraps to -32536.
     */
    public void addEntryValue(int index, int amount){
         int slot = index; 
         short[] values = this.entryValues;
         values[slot] =  (short)(values[slot] + amount);
    }
  
    public int getEntryExtra(int index){
         return this.entryExtras[index];
    }

    public int getEntryCount(){  
        return this.entryCount;
    }
 
    // Replaces any entry with the same id, then appends the new one at the end.
    public void addEntry(int id, int value, int extra){ 
        // Ids stay unique, so at most one old entry is removed before appending; for ids [3,5,7],
        // addEntry(5, ...) removes index 1 to give [3,7] and then appends, giving [3,7,5].
        int i = 0;
        while (i < getEntryCount()) {
            if (id == this.entryIds[i]){
                removeEntryAt(i);
                break;
            }
            i++;
      }
      short[] oldIds =  this.entryIds;
      short[] oldValues =  this.entryValues; 
      short[] oldExtras =  this.entryExtras;
      
      // The count rises before allocation so the new arrays have one spare slot; the copy loop
      // then moves exactly the old count, and when the list was empty the null old arrays are
      // never read.
      this.entryCount = (short)(this.entryCount + 1);
      this.entryIds = null;
      this.entryValues = null;
      this.entryExtras = null;
      this.entryIds =  new short[this.entryCount];
      this.entryValues = new short[this.entryCount];
      this.entryExtras =  new short[this.entryCount];
      i = 0;
      while (i < this.entryCount - 1){
          this.entryIds[i] = oldIds[i];
          this.entryValues[i] = oldValues[i];
          this.entryExtras[i] = oldExtras[i];
          i++;
      }  
      this.entryIds[(this.entryCount - 1)] = (short)id;
      this.entryValues[(this.entryCount - 1)] = (short)value;
      this.entryExtras[(this.entryCount - 1)] = (short)extra;
      oldIds = null;
      oldValues = null;
      oldExtras = null;
    }

    /**
     * index must lie in 0 to entryCount-1; removing index 1 from three entries copies old[0], then
     * shifts old[2] into slot 1.
     */
    public void removeEntryAt(int index) {  
        short[] oldIds = this.entryIds;
        short[] oldValues = this.entryValues;
        short[] oldExtras = this.entryExtras;
        this.entryCount = (short)(this.entryCount - 1);
        this.entryIds = null;
        this.entryValues = null;
        this.entryExtras = null;
        // When the last entry goes, the arrays stay null instead of becoming empty arrays,
        // matching the empty state that reset leaves.
        if (this.entryCount > 0) {
            this.entryIds =  new short[this.entryCount];
            this.entryValues = new short[this.entryCount];
            this.entryExtras = new short[this.entryCount];
            for (int j = 0; j < index; j++) {
                this.entryIds[j] =oldIds[j];
                this.entryValues[j] =oldValues[j];
                this.entryExtras[j] = oldExtras[j];
            }
            int j = index;
            while (j < this.entryCount) {
                this.entryIds[j] = oldIds[(j + 1)];
                this.entryValues[j] = oldValues[(j + 1)];
                this.entryExtras[j] = oldExtras[(j + 1)];
                j++;
            }
        }else {
            // Reached also when the list was already empty, where the decrement gave -1; this puts
            // the count back to 0 so the call does nothing.
            this.entryCount = 0;
        }
    }

    /**
     * Clears entries, the released flag and all six bonus and debuff fields, then restores the
     * flags; base stats, hp and mp are left unchanged.
     */
    public void reset(){ 

      this.entryCount = 0;
      this.entryIds = null;
      this.entryValues = null;
      this.entryExtras = null;
      clearReleased();
      setAtkBonus(0);
      setAgilityDebuff(0);
      setSkillBonus(0);
      setSkillDebuff(0);
      setStrBonus(0);
      setStrDebuff(0);
      
      active = true;
      ready=false;
      finished=false;
    }
  
    /**
     * Does nothing when no entry has the id.
     */
    public void removeEntry(int id){  
        int i = 0;
        while (i < getEntryCount()) {
            if (id ==this.entryIds[i]) {
                removeEntryAt(i);
                break;
            }
            i++;
         }
    }
  
    public void markReleased(){ 
        this.released = true;
    }
  
    public void clearReleased(){
        this.released = false;
    }

    public boolean isReleased(){ 
        return this.released;
    }
 
    /**
     * Negative input is clamped to 0; this bonus feeds getTotalAgility and getTotalSpeed, not
     * attack.
     */
    public void setAtkBonus(int value){ 
        this.atkBonus = (short)value;
        if (this.atkBonus < 0) {
            this.atkBonus = 0;
        }
    }

    /**
     * Stores the value negated: setAgilityDebuff(3) stores -3, and a negative argument ends up as
     * 0.
     */
    public void setAgilityDebuff(int value) { 
        this.agilityDebuff = (short)(-value);
        if (this.agilityDebuff > 0){
            this.agilityDebuff = 0;
        }
    }
    
    public void setStrBonus(int value) {
        this.strBonus = (short)value;
        if (this.strBonus < 0) {
            this.strBonus = 0;
        }
    }
  
    public void setStrDebuff(int value){
        this.strDebuff = (short)(-value);
        if (this.strDebuff > 0) {
            this.strDebuff = 0;
        }
    }

    public void setSkillBonus(int value){ 
        this.skillBonus = (short)value;
        if (this.skillBonus < 0) {
            this.skillBonus = 0;
        }
    }
 
    public void setSkillDebuff(int value){ 
        this.skillDebuff = (short)(-value);
        if (this.skillDebuff > 0) {
            this.skillDebuff = 0;
        }
    }
    
    /**
     * Clamps into 0 to maxHp: with hp 40 and maxHp 50, changeHp(20) gives 50 and changeHp(-100)
     * gives 0.
     */
    public void changeHp(int amount) {
          this.hp += amount;
          if (hp > maxHp){
              hp = maxHp;
    } 
          if (hp < 0) {
              hp = 0;
    }
     }
  
    /**
     * Same clamping as changeHp, bounded by maxMp.
     */
    public void changeMp(int amount){ 
          this.mp += amount;
          if (mp > maxMp) {
              mp = maxMp;
    }
          if (mp < 0) {
              mp = 0;
          }
    }
   
    /**
     * Does not clamp hp, so lowering maxHp can leave hp above it until the next changeHp or setHp.
     */
    public void addMaxHp(int amount){
        this.maxHp += amount;
    }
  
    public void addMaxMp(int amount){  
        this.maxMp += amount;
    }

    /**
     * The compound assignment narrows to short implicitly; only the lower bound of 0 is enforced,
     * not any upper one.
     */
    public void addSkill(int amount){ 
         this.skill += amount;
         if (this.skill < 0) {
             this.skill = 0;
    }
    }

    public void addEnergy(int amount) {
        this.energy += amount;
        if (this.energy < 0) {
            this.energy = 0;
        }
    }

    public void addStrength(int amount) {
         this.strength += amount;
         if (strength < 0) {
             strength = 0;
        }
    }

    public void addAgility(int amount){
         this.agility += amount;
         if (this.agility < 0){
             agility = 0;
         }
    }

    public void addEvade(int amount){ 
         this.evade += amount;
         if (this.evade < 0) {
             evade = 0;
         }
    }
  
    public void addDefense(int amount) {  
        this.defense += amount;
        if (this.defense < 0) {
            defense = 0;
    }
    }
   
    public void addMagic(int amount){
         this.magic += amount;
         if (magic < 0) {
             magic = 0;
    }
    }
  
    public String getName(){
        return this.name;
    }
   
    public void setName(String name){ 
        this.name = name;
    }
   
    public int getHp() {
         return this.hp;
    }

    public int getMp() { 
         return this.mp;
    }

    public int getMaxHp(){
         return this.maxHp;
    }

    public int getMaxMp(){
         return this.maxMp;
    }
  
    public int getAttack(){
         return this.attack;
    }
   
    public void setActionCount(int value) {
        this.actionCount = (short)value;
    }
  
    public int getActionCount(){
        return this.actionCount;
    }
   
    /**
     * Casts to short first, then caps at maxHp; a negative value is kept as is, unlike changeHp.
     */
    public void setHp(int value){
         this.hp = (short)value;
         if (this.hp > this.maxHp) {
             this.hp = this.maxHp;
    }
    }

    public void setMp(int value){
         this.mp = (short)value;
         if (this.mp > this.maxMp) {
             this.mp = this.maxMp;
    }
    }

    /**
     * Casts to short and leaves hp unchanged even if it now exceeds the new maximum.
     */
    public void setMaxHp(int value){
         this.maxHp = (short)value;
    }

    public void setMaxMp(int value){
         this.maxMp = (short)value;
    }
 
    public void setAttack(int value){
         this.attack = (short)value;
    }
  
    public int getStrength(){
         return this.strength;
    }

    public int getAgility(){ 
         return this.agility;
    } 

    public int getEvade(){
         return this.evade;
    }

    public int getDefense(){
         return this.defense;
    }

    public int getMagic(){
         return this.magic;
    }

    public int getSkill(){
         return this.skill;
    }

    public int getEnergy(){
         return this.energy;
    }
   
    public void setStrength(int value){ 
         this.strength = (short)value;
    }
  
    public void setAgility(int value){ 
         this.agility = (short)value;
    }
 
    public void setEvade(int value){ 
         this.evade = (short)value;
    }
    
    public void setDefense(int value){ 
         this.defense = (short)value;
    }

    public void setMagic(int value){ 
         this.magic = (short)value;
    }

    public void setSkill(int value) {
         this.skill = (short)value; 
    }

    public void setEnergy(int value){ 
         this.energy = (short)value;
    }
   
    /**
     * Base energy plus skill bonus plus the non-positive skill debuff: energy 10 with
     * setSkillBonus(4) and setSkillDebuff(2) gives 10 + 4 - 2 = 12.
     */
    public int getTotalEnergy(){
         return this.energy + this.skillBonus + this.skillDebuff;
    } 
   
    public int getTotalStrength(){
         return strength + strBonus + strDebuff;
    }
  
    public int getTotalAgility(){ 
         return this.agility + this.atkBonus + this.agilityDebuff;
    }
  
    /**
     * Computed the same way as getTotalStrength; the attack field is not part of the sum.
     */
    public int getTotalAttack(){ 
         return strength + this.strBonus + this.strDebuff;
    }
   
    /**
     * Total agility plus defense: agility 8, atkBonus 2, agilityDebuff -1 and defense 5 give 14.
     */
    public int getTotalSpeed(){ 
         return this.agility + this.atkBonus + this.agilityDebuff + this.defense;
    }

    public int getWaitTime(){ 
         return this.waitTime;
    }
  
    public int getLastCmd(){
         return this.lastCmd;
    }

    public void setLastCmd(int value) {
         this.lastCmd = (short)value;
    }
 
    /**
     * The hook runs after the field is stored: 0 calls onWaitDone, any negative value calls
     * onDeath, and positive values call neither.
     */
    public void setWaitTime(int value){ 
         this.waitTime = (short)value;
         if (this.waitTime == 0) {
             onWaitDone();
         }else if (this.waitTime < 0) {
             onDeath();
    }
    }
  
    public void setCooldown(int value){ 
         this.cooldown = (short)value;
    }
  
    public int getCooldown(){
         return this.cooldown;
    }
  
    public void setPriority(int value){ 
         this.priority = (short)value;
    }
  
    public int getPriority(){
         return this.priority;
    }
  
    /**
     * onActionSet runs after the new id is stored, so an override sees it through getActionId.
     */
    public void setActionId(int value){ 
         this.actionId = (short)value;
         onActionSet();
    }
  
    public int getActionId(){
         return this.actionId;
    }
    
    public void setMode(int value) {
         this.mode = (byte) value;
    }

    public int getMode(){
         return this.mode;
   } 
    protected short trait2;

    public void setTrait2(int value){ 
        this.trait2 = (short)value;
    }

    public int getTrait2(){ 
         return this.trait2;
    } 

    // Reads the given column of the role table for the given key.
    public static String getRoleData(String key, int column){
         return RecordUtil.getCachedField("/gamedb/role.db", key, column);
    }

    /**
     * Turns the numeric id into a string key and reads column 1 of the role table.
     */
    public static String getRoleData(int id){
         return getRoleData("" + id, 1);
    }
}
