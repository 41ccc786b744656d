package app.menu;

import static RenroNex.EmulatorHarness.*;
import static org.junit.Assert.*;

import org.junit.Test;

import ui.dialog.DialogBox;

/** The elder south of the start: OK while facing him, a greeting, a question, and a reply per answer. */
public class NpcTest {

	@Test
	public void theEldersTwoAnswersLeadToTheirOwnReplies() {
		MapController map = newGame().getMap();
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
}
