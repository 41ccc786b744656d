/*
 * Draws the battle screen backdrop: a background image at a shakeable offset, an optional animated
 * sprite named by the static bgSpxName and bgSpxDir, and an 80-pixel panel along the screen
 * bottom. reload loads the background only when its path changed, rebuilds the sprite and resets
 * the offset to (0, -2); release drops every image and the skin, so render must not run
 * afterwards.
 */
package app.battle;

import RenroNex.GameCanvas;
import RenroNex.GameEngine;
import RenroNex.GameGraphics;
import RenroNex.GameImage;
import RenroNex.GameUtils;
import app.menu.DrawUtil;
import app.menu.GameMain;
import ui.WindowSkin;

public class FightPanel {
	GameImage background;
	GameImage frame;

	WindowSkin healthBar;
	int offsetX;
	int offsetY;
	int baseX;
	int baseY;
	int shakeCount;
	boolean shakeRequested;

	public static String SHIWAI_IMAGE = "/fightUI/shiwai.png";
	public static String FRAME_IMAGE = "/fightUI/ywkuang.png";

	public static String bgSpxName = "";
	public static String bgSpxDir = "";
	public GameEngine bgSpx = null;
	public String loadedPath;

	public FightPanel() {
		healthBar = new WindowSkin(GameMain.frameBorder);
		frame = GameMain.uiBackground;
	}

	public void reload() {
		if (!SHIWAI_IMAGE.equals(loadedPath)) {
			background = null;
			background = GameUtils.loadImage(SHIWAI_IMAGE);
			loadedPath = SHIWAI_IMAGE;
		}
		System.out.println(" bgSpxSprite   " + bgSpxName);
		if (bgSpxName.equals("")) {
			bgSpx = null;
		} else {
			bgSpx = DrawUtil.loadDataPair(bgSpxName, bgSpxDir);
		}
		setOffset(0, -2);
	}

	public void update() {
	}

	public void setOffset(int x, int y) {
		offsetX = x;
		offsetY = y;
		baseX = x;
		baseY = y;
	}

	public void release() {
		background = null;
		frame = null;
		healthBar.release();
		healthBar = null;
		bgSpx = null;
	}

	public void render(GameGraphics g) {
		g.drawImage(background, offsetX, offsetY, 0);
		if (bgSpx != null) {
			bgSpx.update();
			bgSpx.paint(g, 10, offsetY + 90);
		}

		int top = GameCanvas.getScreenHeight() - 80;
		g.drawImage(frame, 4, top + 4, 0);
		healthBar.renderWithFill(g, 0, top, GameCanvas.getScreenWidth(), 80, 0);
		// The shake flag is cleared after every render, so callers must set it each frame; once it
		// stops, the offset snaps back to its base.
		if (shakeRequested) {
			shake();
		} else if (offsetY != baseY) {
			offsetX = baseX;
			offsetY = baseY;
		}
		shakeRequested = false;
	}

	public void shake() {
		shakeCount++;
		// Alternates 2 pixels below and above baseY on successive calls; offsetX is left as is.
		if (shakeCount % 2 == 0)
			offsetY = baseY + 2;
		else
			offsetY = baseY - 2;
	}

	public void setShakeRequested(boolean shakeRequested) {
		this.shakeRequested = shakeRequested;
	}

}
