package app.menu;

import static RenroNex.EmulatorHarness.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import RenroNex.GameGraphics;
import ui.dialog.DialogBox;

/**
 * The elder south of the start: OK while facing him, a greeting, a question, and a reply per answer.
 * And the dialogue box with more text than its three lines.
 */
public class NpcTest {
	static MapController map;

	@BeforeClass
	public static void toMap1() {
		map = newGame().getMap();
	}

	@Test
	public void theEldersTwoAnswersLeadToTheirOwnReplies() {
		step(map, DOWN);
		step(map, DOWN);
		assertEquals("the elder on 10,15 stops the hero", 14, map.getHero().getGridY());

		assertEquals("好孩子！去村口问问哨兵吧。", talk(map, false));
		assertEquals("唉，那你自己多加小心。", talk(map, true));
	}

	/** OK on the elder, through the greeting, picks the first or second answer; returns the reply. */
	private static String talk(MapController map, boolean second) {
		press(FIRE);
		shown(DialogBox.STATE_DONE, "孩子，这是你第\u0002[60]次来找我。\u0005近来村外常有\u0004[2]山贼\u0004[-1]出没。");
		press(FIRE);
		shown(DialogBox.STATE_SELECT, "你愿意帮村子守夜吗？");
		if (second)
			press(UP);
		press(FIRE);
		assertTrue("a reply", waitUntil(() -> !field(GameMain.dialogue, "text").equals("你愿意帮村子守夜吗？")
				&& GameMain.dialogue.getState() == DialogBox.STATE_DONE));
		String reply = field(GameMain.dialogue, "text");
		press(FIRE);
		walksAgain(map);
		return reply;
	}

	/**
	 * Five lines of 20 characters revealed at once (X_SPEED far above 100): the box waits at the
	 * fourth line and again at the fifth, one key each, and only then is the text done.
	 */
	@Test
	public void textRevealedFastWaitsForEachLineBeyondTheBox() {
		DialogBox box = new DialogBox();
		box.loadConfig("/Dialogue.ini");
		int speed = box.getSpeedX();
		GameGraphics g = new GameGraphics(240, 320);
		g.setGraphics(Image.createImage(240, 320).getGraphics());
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 9; i++)
			text.append("一二三四五六七八九十");
		DialogBox.setSpeedX(10000);
		try {
			box.setText(text.toString());
			box.startShowing();
			box.setPaused(false);
			box.update();
			box.draw(g);
			assertEquals("waits at line 4", DialogBox.STATE_WAIT, box.getState());
			box.startScrolling(); // a key, as updateWait does
			assertEquals("waits at line 5", DialogBox.STATE_WAIT, untilStill(box, g));
			box.startScrolling();
			assertEquals("then done", DialogBox.STATE_DONE, untilStill(box, g));
		} finally {
			DialogBox.setSpeedX(speed);
		}
	}

	/** Frames of the box until it stops scrolling and revealing; returns its state. */
	private static int untilStill(DialogBox box, GameGraphics g) {
		for (int i = 0; i < 100; i++) {
			if (box.getState() != DialogBox.STATE_SCROLL && box.getState() != DialogBox.STATE_TEXT)
				break;
			box.update();
			box.draw(g);
		}
		return box.getState();
	}
}
