/*
 * Draws a timed label: a box filled with a skin or a plain colour and a string centred in it,
 * shown while a frame counter set by setRemainingFrames is above zero and counted down once per
 * tick.
 */
package ui.dialog;

import RenroNex.GameGraphics;
import ui.WindowSkin;

public class TextLabel {
    private int x;
    private int y;
    private int width;
    private int height;
    private String text;
    private int bgColor = GameGraphics.BLUE;
    private int textColor = -198;
    /**
     * Frames left to show; draw paints nothing at 0.
     */
    private int remainingFrames = 0;
    private WindowSkin resource;

    /**
     * Sets the fill color used when no skin is set.
     */
    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setResource(WindowSkin resource) {
        this.resource = resource;
    }

    public TextLabel(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setRemainingFrames(int frames) {
        remainingFrames = frames;
    }

    /**
     * setRemainingFrames(30) shows the label for 30 ticks; once the count is 0, each tick
     * re-initializes the skin instead.
     */
    public void tick() {
        if (remainingFrames > 0) {
            remainingFrames--;
        } else if (resource != null) {
            resource.initialize();
        }
    }

    public void draw(GameGraphics graphics) {
        if (remainingFrames > 0) {
            if (resource == null) {
                graphics.setColor(bgColor);
                graphics.fillRect(x, y, width, height);
            } else {
                resource.renderWithFill(graphics, x, y, width, height, 1);
            }
            graphics.resetClip();
            graphics.setColor(textColor);
            // Vertical centring: height 20 and a 12-pixel font give y + 5.
            graphics.drawString(text, x + width / 2, y + (height - graphics.getFont().getHeight()) / 2 + 1, 0x10 | 1);
        }
    }
}
