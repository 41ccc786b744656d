/*
 * Drives one gauge while enabled. setGauge makes the controller the gauge's owner, so the gauge's
 * EVENT_HIDE disables it and later update and draw calls do nothing. It starts disabled until
 * setEnabled(true).
 */
package game.gauge;

import RenroNex.GameGraphics;

public class GaugeController implements EventListener {
    private Gauge gauge;
    private boolean enabled;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setGauge(Gauge gauge) {
        gauge.setOwner(this);
        this.gauge = gauge;
    }

    public void update() {
        if (enabled) {
            gauge.update();
        }
    }

    public void draw(GameGraphics gameGraphics) {
        if (enabled) {
            gauge.draw(gameGraphics);
        }
    }

    public void onEvent(int event) {
        if (event == EVENT_HIDE) {
            setEnabled(false);
        }
    }
}
