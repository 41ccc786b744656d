/*
 * Maps a numeric type to a configured transition gauge: type 1 is a GaugeBase of vertical columns,
 * type 2 a ColumnGauge of horizontal bands, and types 3 to 8 are PulseGauge variants. Each branch
 * calls setParams before setSpeed, setCount and, for PulseGauge, setMode, because setMode reads
 * the parameters set before it. create also sets GameMain.waitingDialogue, which the gauge clears
 * when it finishes.
 */
package game.gauge;

import RenroNex.GameCanvas;

import app.menu.GameMain;

public class GaugeFactory {
    public static final int TYPE_FIRST = 1;
    public static final int TYPE_SECOND = 2;
    public static final int TYPE_THIRD = 3;

    // Builds the screen transition gauge for the given type; returns null for an unknown type.
    public static Gauge create(int type, int speed) {
        // Set on every call, before the type is checked.
        GameMain.waitingDialogue = true;
        if (type == 1) {
            GaugeBase gauge = new GaugeBase();
            // 16-pixel columns across the screen, as high as the screen (15 on 240x320). With
            // setSpeed(0) each update adds 7 pixels, so level 21 passes 17 on the third update.
            gauge.setParams(16, GameCanvas.getScreenHeight(), 0);
            gauge.setSpeed(speed);
            gauge.setCount(GameCanvas.getScreenWidth() / 16);
            return gauge;
        } else if (type == 2) {
            // Orientation 0 ends on the screen width, not on the band height. With 240 pixels at 7
            // per update, level must exceed 241, which first happens at 245 on the 35th update.
            GaugeBase gauge2 = new ColumnGauge();
            gauge2.setParams(GameCanvas.getScreenWidth(), 16, 0);
            gauge2.setSpeed(speed);
            gauge2.setCount(11);
            return gauge2;
        } else {
            if (type == 3) {
                // Types 3 to 8 pair up by orientation: 3 and 4 use horizontal bars (1), 5 and 6
                // vertical bars (0), and 7 and 8 both (2). Odd types grow and even types shrink.
                // On a 320-high screen, type 3 ends when level exceeds 162, on the 24th update at
                // 7 pixels.
                PulseGauge gauge3 = new PulseGauge();
                gauge3.setParams(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight(), 1);
                gauge3.setSpeed(speed);
                gauge3.setCount(1);
                gauge3.setMode(PulseGauge.MODE_GROW);
                return gauge3;
            } else if (type == 4) {
                PulseGauge gauge4 = new PulseGauge();
                // The extra 10 pixels raise the shrink start. A height of 330 gives elapsed
                // 165000, and falling 7000 per update reaches level -3 on the 24th update.
                gauge4.setParams(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight() + 10, 1);
                gauge4.setSpeed(speed);
                gauge4.setCount(1);
                gauge4.setMode(PulseGauge.MODE_SHRINK);
                return gauge4;
            } else if (type == 5) {
                PulseGauge gauge5 = new PulseGauge();
                gauge5.setParams(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight(), 0);
                gauge5.setSpeed(speed);
                gauge5.setCount(1);
                gauge5.setMode(PulseGauge.MODE_GROW);
                return gauge5;
            } else if (type == 6) {
                PulseGauge gauge6 = new PulseGauge();
                gauge6.setParams(GameCanvas.getScreenWidth() + 10, GameCanvas.getScreenHeight(), 0);
                gauge6.setSpeed(speed);
                gauge6.setCount(1);
                gauge6.setMode(PulseGauge.MODE_SHRINK);
                return gauge6;
            } else if (type == 7) {
                PulseGauge gauge7 = new PulseGauge();
                gauge7.setParams(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight(), 2);
                gauge7.setSpeed(speed);
                gauge7.setCount(1);
                gauge7.setMode(PulseGauge.MODE_GROW);
                return gauge7;
            } else if (type == 8) {
                PulseGauge gauge8 = new PulseGauge();
                gauge8.setParams(GameCanvas.getScreenWidth() + 10, GameCanvas.getScreenHeight(), 2);
                gauge8.setSpeed(speed);
                gauge8.setCount(1);
                gauge8.setMode(PulseGauge.MODE_SHRINK);
                return gauge8;
            }
            return null;
        }
    }
}
