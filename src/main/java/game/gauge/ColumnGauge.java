/*
 * Transition gauge that calls GameMain.setBackgroundOpen(false) when created and draws alternating
 * bands. Even bands shrink toward the left edge and odd bands, starting at y = -height, shrink
 * toward the right, both by level pixels.
 */
package game.gauge;

import RenroNex.GameGraphics;

import app.menu.GameMain;

public class ColumnGauge extends GaugeBase {
    public ColumnGauge() {
        GameMain.setBackgroundOpen(false);
    }

    public void draw(GameGraphics gameGraphics) {
        gameGraphics.resetClip();
        gameGraphics.setColor(GameGraphics.FILL_COLOR);
        for (int i = 0; i < this.count; i++) {
            gameGraphics.fillRect(0, i * 2 * this.height, this.length - level, this.height);
        }
        for (int i2 = 0; i2 < this.count; i2++) {
            gameGraphics.fillRect(level, ((i2 * 2) * this.height) - this.height, this.length - level, this.height);
        }
    }
}
