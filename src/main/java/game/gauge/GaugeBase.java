/*
 * Linear transition gauge. Each update adds speed to elapsed and takes level in whole pixels. Once
 * level passes length + 1 (orientation 0) or height + 1 (other orientations), it sends EVENT_HIDE
 * to the owner, sets the current script ready and clears GameMain.waitingDialogue. draw fills
 * count columns, each length apart, whose width shrinks by level.
 */
package game.gauge;

import RenroNex.GameGraphics;

import app.menu.GameMain;

public class GaugeBase extends Gauge {
    protected int count;
    protected int length;
    protected int height;
    protected int speed;
    // progress in thousandths of a pixel; level is its whole-pixel part
    protected int elapsed;
    protected int level;
    protected int orientation;

    public void setCount(int count) {
        this.count = count;
    }

    public void setParams(int length, int height, int orientation) {
        this.length = length;
        this.height = height;
        this.orientation = orientation;
    }

    /**
     * Speed is in thousandths of a pixel per update: setSpeed(0) gives 7000, or 7 pixels, and
     * setSpeed(3000) gives 10.
     */
    public void setSpeed(int extra) {
        speed = extra + 7000;
    }

    public void reset() {
        elapsed = 0;
    }

    public void update() {
        elapsed += speed;
        level = elapsed / 1000;
        if (orientation == 0) {
            if (level > length + 1) {
                owner.onEvent(EventListener.EVENT_HIDE);
                GameMain.currentScript.setReady(true);
                GameMain.waitingDialogue = false;
            }
        } else if (level > height + 1) {
            owner.onEvent(EventListener.EVENT_HIDE);
            GameMain.currentScript.setReady(true);
            GameMain.waitingDialogue = false;
        }
    }

    public void draw(GameGraphics gameGraphics) {
        gameGraphics.resetClip();
        gameGraphics.setColor(GameGraphics.FILL_COLOR);
        for (int i = 0; i < count; i++) {
            gameGraphics.fillRect(i * length, 0, length - level, height);
        }
    }
}
