package RenroNex;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Drawing context over an lcdui Graphics that knows the logical width and height of its target.
 * GameCanvas rebinds it to the frame's Graphics on every paint, and GameImage builds one per
 * mutable image. Anchors are the MIDP anchors, where 0 means TOP | LEFT, and transforms are the
 * MIDP Sprite TRANS_* values 0 to 7.
 */
public class GameGraphics {

	public static final int BLACK = 0x000000;
	public static final int BLUE = 0x0000FF;
	public static final int WHITE = 0xFFFFFF;
	public static final int GRAY = 0x808080;
	public static final int RED = 0xFF0000;
	public static final int GREEN = 0x00FF00;
	public static final int ORANGE = 0xFFA500;

	/**
	 * Colour of the screen-transition wipe bars.
	 */
	public static final int FILL_COLOR = BLACK;

	/**
	 * The text colour palette that GameState.getMainId returns to the dialogue colour markers.
	 */
	public static final int MAIN_ID_0 = 0xFF000000;
	public static final int MAIN_ID_1 = 0xFFFFFFFF;
	public static final int MAIN_ID_2 = 0xFFFF0000;
	public static final int MAIN_ID_3 = 0xFF00FF00;
	public static final int MAIN_ID_4 = 0xFF0000FF;
	public static final int MAIN_ID_5 = 0xFFFFFF00;
	public static final int MAIN_ID_6 = 0xFF00FFFF;
	public static final int MAIN_ID_7 = 0xFFFF00FF;

	/**
	 * Vertical anchor for captions drawn at their centre line plus a few pixels.
	 */
	public static final int flagCap = Graphics.BASELINE;

	private Graphics graphics;
	private int width;
	private int height;

	/**
	 * Each saved state is an int[] of clip x, y, width, height and colour, paired with the font.
	 */
	private Vector savedStates = new Vector();
	private Vector savedFonts = new Vector();

	public GameGraphics(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setGraphics(Graphics g) {
		graphics = g;
	}

	public static int rgb(int r, int g, int b) {
		return ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
	}

	/**
	 * Clears the whole width x height to argb, leaving the clip at full size and the colour set.
	 */
	public void fillWith(int argb) {
		resetClip();
		graphics.setColor(argb);
		graphics.fillRect(0, 0, width, height);
	}

	public void setFont(Font font) {
		graphics.setFont(font);
	}

	public Font getFont() {
		return graphics.getFont();
	}

	public void resetClip() {
		graphics.setClip(0, 0, width, height);
	}

	public void setClip(int x, int y, int w, int h) {
		graphics.setClip(x, y, w, h);
	}

	public void intersectClip(int x, int y, int w, int h) {
		graphics.clipRect(x, y, w, h);
	}

	public int getClipX() {
		return graphics.getClipX();
	}

	public int getClipY() {
		return graphics.getClipY();
	}

	public int getClipWidth() {
		return graphics.getClipWidth();
	}

	public int getClipHeight() {
		return graphics.getClipHeight();
	}

	public void saveState() {
		savedStates.addElement(new int[] { graphics.getClipX(), graphics.getClipY(),
				graphics.getClipWidth(), graphics.getClipHeight(), graphics.getColor() });
		savedFonts.addElement(graphics.getFont());
	}

	public void restoreState() {
		int last = savedStates.size() - 1;
		int[] state = (int[]) savedStates.elementAt(last);
		graphics.setClip(state[0], state[1], state[2], state[3]);
		graphics.setColor(state[4]);
		graphics.setFont((Font) savedFonts.elementAt(last));
		savedStates.removeElementAt(last);
		savedFonts.removeElementAt(last);
	}

	public int getColor() {
		return graphics.getColor();
	}

	/**
	 * Only the low 24 bits are used, so ARGB values and negative ints are accepted.
	 */
	public void setColor(int rgb) {
		graphics.setColor(rgb & 0xFFFFFF);
	}

	/**
	 * Each component keeps its low 8 bits, so values outside 0 to 255 do not throw.
	 */
	public void setRgbColor(int r, int g, int b) {
		graphics.setColor(r & 0xFF, g & 0xFF, b & 0xFF);
	}

	public void fillRect(int x, int y, int w, int h) {
		graphics.fillRect(x, y, w, h);
	}

	public void drawRect(int x, int y, int w, int h) {
		graphics.drawRect(x, y, w, h);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		graphics.drawLine(x1, y1, x2, y2);
	}

	/**
	 * A null image draws nothing.
	 */
	public void drawImage(GameImage img, int x, int y, int anchor) {
		if (img != null) {
			graphics.drawImage(img.getImage(), x, y, anchor);
		}
	}

	/**
	 * The source rectangle must lie inside the image.
	 */
	public void drawImageRegion(GameImage img, int sx, int sy, int w, int h, int transform, int x, int y,
			int anchor) {
		graphics.drawRegion(img.getImage(), sx, sy, w, h, transform, x, y, anchor);
	}

	public void drawChar(char c, int x, int y, int anchor) {
		graphics.drawChar(c, x, y, anchor);
	}

	public void drawString(String s, int x, int y, int anchor) {
		graphics.drawString(s, x, y, anchor);
	}

	public void drawSubstring(String s, int offset, int length, int x, int y, int anchor) {
		graphics.drawSubstring(s, offset, length, x, y, anchor);
	}

	/**
	 * Draws s in outlineColor one pixel up, down, left and right, then in color on top. The
	 * current colour is left at color.
	 */
	public void drawOutlinedString(String s, int x, int y, int anchor, int color, int outlineColor) {
		setColor(outlineColor);
		graphics.drawString(s, x - 1, y, anchor);
		graphics.drawString(s, x + 1, y, anchor);
		graphics.drawString(s, x, y - 1, anchor);
		graphics.drawString(s, x, y + 1, anchor);
		setColor(color);
		graphics.drawString(s, x, y, anchor);
	}

	public void translate(int dx, int dy) {
		graphics.translate(dx, dy);
	}

	public int getStrokeStyle() {
		return graphics.getStrokeStyle();
	}

	public void setStrokeStyle(int style) {
		graphics.setStrokeStyle(style);
	}

}
