/*
 * Shows a timed text box: show sizes a frame to fit the text or wraps it over several lines, paint
 * draws the frame and the characters, and update closes it. It closes after a set number of
 * seconds, or on any key once a short delay has passed. On closing it resumes the script runner
 * that was waiting, if there is one, and clears GameMain.waitingDialogue, so one of update's two
 * close paths must run before a waiting script can continue.
 */
package app.menu;

import RenroNex.GameCanvas;
import RenroNex.GameGraphics;
import javax.microedition.lcdui.Font;
import script.ScriptRunner;
import ui.WindowSkin;

public class MessageBox {

    WindowSkin painter;
    private char[] chars;
    boolean visible;
    int boxY;
    int boxX;
    private int lineHeight;
    int lineCount;
    private int boxWidth;
    private int paddingX;
    private int paddingY;
    private int textOffset;
    private int charCount;
    int textColor;
    long startTime;
    int durationMs;
    int autoCloseMs;
    ScriptRunner listener;

    /**
     * With a 240-pixel screen the defaults give boxWidth 194 and boxX 17, so the frame, which is
     * 194 + 12 pixels wide, leaves 17 pixels on each side.
     */
    public MessageBox() {
    	this.painter = GameMain.optionMenuConfig;
    	this.boxWidth = GameCanvas.getScreenWidth() - 46;
    	this.paddingX = 6;
    	this.paddingY = 6;
    	this.textOffset = 0;
        this.boxY = RenroNex.GameCanvas.getScreenHeight() / 2 - 24;
        this.boxX = (46 - this.paddingX * 2) / 2;
        this.textColor = 0xFFFFFF3A;
        this.visible = false;
    }

    public void setListener(ScriptRunner waiting) {
        this.listener = waiting;
    }

    /**
     * The duration is given in seconds and stored in milliseconds. A duration of 0 turns off the
     * timed close, leaving only the key close.
     */
    public void show(String text, int duration, int autoClose) {
        this.visible = true;
        this.painter.initialize();
        this.boxWidth = GameCanvas.getScreenWidth() - 46;
        this.textOffset = 0;
        this.startTime = System.currentTimeMillis();
        this.durationMs = duration * 1000;
        this.autoCloseMs = autoClose;
        this.autoCloseMs = 500;
        this.chars = text.toCharArray();
        this.lineCount = 1;
        Font font = Font.getFont(0, 0, Font.SIZE_SMALL);
        int len = this.chars.length;
        this.charCount = len;
        this.lineHeight = font.getHeight() + 1;
        // If the text fits on one line, the box shrinks to the text width plus 5 pixels on each
        // side and is centered. For example, 60 pixels of text on a 240-pixel screen gives
        // boxWidth 70 and boxX (240 - 82) / 2 = 79.
        if (this.boxWidth > font.charsWidth(this.chars, 0, this.chars.length)) {
            this.textOffset = 5;
            this.boxWidth = font.charsWidth(this.chars, 0, this.chars.length) + this.textOffset * 2;
            this.boxX = (GameCanvas.getScreenWidth() - (this.boxWidth + this.paddingX * 2)) / 2;
        } else {
        	// Long text keeps the full width, and lines are counted with the same wrapping rule as
        	// drawText, so the frame height matches the lines that are drawn.
        	this.boxX = (46 - this.paddingX * 2) / 2;
            int lineWidth = 0;
            for (int i = 0; i < len; ++i) {
                lineWidth += font.charWidth(this.chars[i]);
                if (lineWidth > this.boxWidth) {
                    ++this.lineCount;
                    lineWidth = font.charWidth(this.chars[i]);
                }
            }
        }
    }

    public void update() {
        if (this.visible) {
            // The timed close runs first and returns, so the key check is skipped on that frame.
            if (this.durationMs != 0 && System.currentTimeMillis() - this.startTime > this.durationMs) {
                if (this.listener != null) {
                    this.listener.setRunning(true);
                    this.listener = null;
                }
                this.visible = false;
                this.painter.initialize();
                GameMain.waitingDialogue = false;
                return;
            }
            // Key presses are ignored until autoCloseMs has passed since show, so a press that
            // arrives just as the box opens does not close it at once.
            if (System.currentTimeMillis() - this.startTime > this.autoCloseMs && GameCanvas.anyPressed()) {
                if (this.listener != null) {
                    this.listener.setRunning(true);
                    this.listener = null;
                }
                GameMain.waitingDialogue = false;
                this.visible = false;
                this.painter.initialize();
            }
        }
    }

    public void paint(GameGraphics g) {
        if (this.visible) {
        	// Frame height is lineCount * lineHeight plus 6 pixels of padding above and below.
        	this.painter.renderWithFill(g, this.boxX, boxY, this.boxWidth + this.paddingX * 2, this.lineHeight * this.lineCount + this.paddingY * 2, 1);
            this.drawText(g, this.boxX + this.paddingX + this.textOffset, boxY + this.paddingY, 0);
        }
    }

    /**
     * Draws the text one character at a time, starting a new line whenever the running width
     * passes boxWidth.
     */
    public void drawText(GameGraphics g, int x, int y, int anchor) {
        int lineWidth = 0;
        Font font = Font.getFont(0, 0, Font.SIZE_SMALL);
        g.setColor(this.textColor);
        int yOffset = 0;
        for (int i = 0; i < this.charCount; ++i) {
            int charX = lineWidth;
            lineWidth += font.charWidth(this.chars[i]);
            // The character that overflows moves to the start of the next line, which matches how
            // show counts lines.
            if (lineWidth > this.boxWidth) {
                yOffset += this.lineHeight;
                charX = 0;
                lineWidth = font.charWidth(this.chars[i]);
            }
            g.drawChar(this.chars[i], x + charX, y + yOffset, anchor);
        }
    }
}
