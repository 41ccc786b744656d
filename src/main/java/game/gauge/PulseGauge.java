/*
 * Symmetric wipe gauge. In grow mode bars close in from opposite edges toward the middle; in
 * shrink mode they start at the middle and retreat to the edges. Orientation 0 moves vertical bars
 * across the width, 1 moves horizontal bars down the height, and 2 does both at once. Finishing
 * sends EVENT_HIDE to the owner, sets the current script ready and clears
 * GameMain.waitingDialogue.
 */
package game.gauge;

import RenroNex.GameGraphics;

import app.menu.GameMain;

public class PulseGauge extends GaugeBase {
    public static final int MODE_GROW = 0;
    public static final int MODE_SHRINK = 1;
    int mode;

    /**
     * Reads length, height and orientation, so it must follow setParams. Grow restarts from 0,
     * while shrink calls setBackgroundOpen(false) and starts at half the moving dimension.
     */
    public void setMode(int mode) {
        this.mode = mode;
        if (mode == MODE_GROW) {
            this.elapsed = 0;
        } else if (mode == MODE_SHRINK) {
            GameMain.setBackgroundOpen(false);
            // start from the middle and shrink back towards the edges
            if (orientation == 0) {
                // For example, length 250 gives elapsed 125000 and level 125, so the two bars
                // start out meeting at the centre.
                this.elapsed = (this.length * 1000) / 2;
            } else if (orientation == 1) {
                this.elapsed = (this.height * 1000) / 2;
            } else if (orientation == 2) {
                this.elapsed = (this.height * 1000) / 2;
            }
        }
    }

    /**
     * Grow ends once level exceeds half the moving dimension plus 2, and it is the only path that
     * calls setBackgroundOpen(true); shrink ends once level drops below -2.
     */
    public void update() {
        if (mode == MODE_GROW) {
            this.elapsed += this.speed;
            level = this.elapsed / 1000;
            if (orientation == 0) {
                if (level > (this.length / 2) + 2) {
                    owner.onEvent(EventListener.EVENT_HIDE);
                    GameMain.currentScript.setReady(true);
                    GameMain.setBackgroundOpen(true);
                    GameMain.waitingDialogue = false;
                }
            } else if (orientation == 1) {
                if (level > (this.height / 2) + 2) {
                    owner.onEvent(EventListener.EVENT_HIDE);
                    GameMain.currentScript.setReady(true);
                    GameMain.setBackgroundOpen(true);
                    GameMain.waitingDialogue = false;
                }
            } else if (orientation == 2) {
                if (level > (this.height / 2) + 2) {
                    owner.onEvent(EventListener.EVENT_HIDE);
                    GameMain.currentScript.setReady(true);
                    GameMain.setBackgroundOpen(true);
                    GameMain.waitingDialogue = false;
                }
            }
        } else if (mode == MODE_SHRINK) {
            this.elapsed -= this.speed;
            level = this.elapsed / 1000;
            // Java division truncates toward zero, so elapsed -2999 still gives -2; ending needs
            // elapsed of -3000 or less.
            if (level < -2) {
                owner.onEvent(EventListener.EVENT_HIDE);
                GameMain.currentScript.setReady(true);
                GameMain.waitingDialogue = false;
            }
        }
    }

    /**
     * Each side gets a solid bar level wide, a 7-wide stripe 5 beyond it and a 3-wide stripe 15
     * beyond it. With length 240 and level 100, the left bar covers 0 to 100 with stripes at 105
     * and 115, and the right bar starts at 140 with stripes at 128 and 122.
     */
    public void draw(GameGraphics gameGraphics) {
        gameGraphics.resetClip();
        gameGraphics.setColor(GameGraphics.FILL_COLOR);
        if (orientation == 0) {
            gameGraphics.fillRect(0, 0, level, this.height);
            gameGraphics.fillRect(5 + level, 0, 7, this.height);
            gameGraphics.fillRect(15 + level, 0, 3, this.height);
            gameGraphics.fillRect((this.length - level) - 12, 0, 7, this.height);
            gameGraphics.fillRect((this.length - level) - 18, 0, 3, this.height);
            gameGraphics.fillRect(this.length - level, 0, level, this.height);
        } else if (orientation == 1) {
            gameGraphics.fillRect(0, 0, this.length, level);
            gameGraphics.fillRect(0, level + 5, this.length, 7);
            gameGraphics.fillRect(0, level + 15, this.length, 3);
            gameGraphics.fillRect(0, (this.height - level) - 12, this.length, 7);
            gameGraphics.fillRect(0, (this.height - level) - 18, this.length, 3);
            gameGraphics.fillRect(0, this.height - level, this.length, level);
        } else if (orientation == 2) {
            // The horizontal part runs on elapsed / 800, 1.25 times the vertical pace, so elapsed
            // 100000 gives levelX 125 and levelY 100. The end test in update uses only the
            // vertical level.
            int levelX = this.elapsed / 800;
            int levelY = this.elapsed / 1000;
            gameGraphics.fillRect(0, 0, levelX, this.height);
            gameGraphics.fillRect(5 + levelX, 0, 7, this.height);
            gameGraphics.fillRect(15 + levelX, 0, 3, this.height);
            gameGraphics.fillRect((this.length - levelX) - 12, 0, 7, this.height);
            gameGraphics.fillRect((this.length - levelX) - 18, 0, 3, this.height);
            gameGraphics.fillRect(this.length - levelX, 0, levelX, this.height);
            gameGraphics.fillRect(0, 0, this.length, levelY);
            gameGraphics.fillRect(0, levelY + 5, this.length, 7);
            gameGraphics.fillRect(0, levelY + 15, this.length, 3);
            gameGraphics.fillRect(0, (this.height - levelY) - 12, this.length, 7);
            gameGraphics.fillRect(0, (this.height - levelY) - 18, this.length, 3);
            gameGraphics.fillRect(0, this.height - levelY, this.length, levelY);
        }
    }
}
