/*
 * Base state for a map actor: an animated GameEngine sprite, a pixel anchor, a grid cell, a state
 * number, two names and an optional ScriptPlayer overlay drawn above it. Subclasses move the actor
 * by changing x, y and the grid cell. Each frame the caller runs updateSprite, then paintSprite
 * and paintEffect. Position, speed and state are stored as shorts, so the int setters wrap values
 * outside -32768..32767.
 */
package game.actor;

import RenroNex.GameEngine;
import RenroNex.GameGraphics;
import app.game.ScriptPlayer;

public class BaseActor {

    public GameEngine sprite;

    protected boolean active;

    protected short speed;

    /**
     * Empty, not null, until initSprite names the sprite: a save writes both names of every NPC,
     * also of one whose init never loaded a sprite.
     */
    protected String primaryName = "";

    protected String secondaryName = "";

    /**
     * Pixel anchor. The moving subclasses put it at the bottom centre of a cell, col*16+8 and
     * row*16+16, so cell (5,3) gives (88,64).
     */
    protected short x;

    protected short y;

    protected short state;

    /**
     * Grid column. The moving subclasses set it to the destination cell as soon as a step starts,
     * before x reaches that cell.
     */
    protected short gridX;

    protected short gridY;

    public String displayText;

    protected ScriptPlayer effect;

    protected boolean hasEffect;

    protected int effectOffsetX;

    protected int effectOffsetY;
    /**
     * 每一个块 的宽度
     */
    public static byte tileWidth = 16;
    /**
     * 每一个块 的高度
     */
    public static byte tileHeight = 16;
    /**
     * Values 0–3 are also played as actions by MovingActor.updateFacing once movement ends. They
     * use the same direction order as the walking actions 4–7: down, left, up, right.
     */
    public static final byte STATE_STAND = 0;
    public static final byte STATE_WALK = 1;
    public static final byte STATE_RETURN = 2;
    public static final byte STATE_WAIT = 3;
    public static final byte ACTION_DOWN = 4;
    public static final byte ACTION_LEFT = 5;
    public static final byte ACTION_UP = 6;
    public static final byte ACTION_RIGHT = 7;

    public BaseActor() {
    }

    public void setGridPos(int col, int row) {
        gridX = (short) col;
        gridY = (short) row;
    }

    public int getGridX() {
        return gridX;
    }

    public int getGridY() {
        return gridY;
    }

    public void setState(int state) {
        this.state = (short) state;
    }

    public int getState() {
        return state;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setSpeed(int speed) {
        this.speed = (short) speed;
    }

    public int getSpeed() {
        return speed;
    }

    public void setNames(String primaryName, String secondaryName) {
        this.primaryName = primaryName;
        this.secondaryName = secondaryName;
    }

    public String getPrimaryName() {
        return primaryName;
    }

    public String getSecondaryName() {
        return secondaryName;
    }

    public BaseActor(String primaryName, String secondaryName, byte[] definition, byte[] image) {
        initSprite(primaryName, secondaryName, definition, image);
    }

    public void setSprite(GameEngine sprite) {
        this.sprite = sprite;
    }

    public final void initSprite(String primaryName, String secondaryName, byte[] definition, byte[] image) {
        // 初始化 sprite
        sprite = new GameEngine(primaryName, secondaryName, definition, image);
        sprite.setEnabled(true);
        setNames(primaryName, secondaryName);
    }

    /**
     * Does nothing without a sprite or for an action number at or above the sprite's count.
     * setCurrentAction is called only when the action actually changes.
     */
    public final void playAction(int action) {
        if (sprite == null || action >= sprite.getActionCount()) {
            return;
        }
        if (sprite.getCurrentAction() != action) {
            sprite.setCurrentAction(action);
        }
    }

    /**
     * Returns 0 when no sprite is loaded, which cannot be told apart from action 0.
     */
    public final int getAction() {
        if (sprite == null) {
            return 0;
        }
        return sprite.getCurrentAction();
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * 动画状态更新
     */
    public void updateSprite() {
        // Needs a loaded sprite; ScriptedActor overrides this with a null check.
        sprite.update();
    }

    /**
     * 绘制动画
     */
    public void paintSprite(GameGraphics g, int xGap, int yGap) {
        if (!active) return;
        if (sprite != null) {
            sprite.paint(g, xGap, yGap);
        }
    }

    public void setEffect(ScriptPlayer effect) {
        hasEffect = true;
        this.effect = effect;
    }

    public void clearEffect() {
        effect = null;
        hasEffect = false;
    }

    public void setEffectOffset(int offsetX, int offsetY) {
        effectOffsetX = offsetX;
        effectOffsetY = offsetY;
    }

    public void paintEffect(GameGraphics g, int xGap, int yGap) {
        if (hasEffect) {
            effect.update();
            // The effect advances once per paint call and sits 2 px above the set offset. With
            // offset (16,-48) and gaps (100,200) it is drawn at (116,150).
            effect.drawAt(g, xGap + effectOffsetX, yGap + effectOffsetY - 2);
        }
    }

    public int getFootY() {
        return y;
    }

    public void setPixelPos(int x, int y) {
        this.x = (short) x;
        this.y = (short) y;
    }

    /**
     * After this, the updateSprite versions that call sprite.update without a check need
     * initSprite or setSprite again.
     */
    public final void releaseSprite() {
        sprite = null;
    }
}
