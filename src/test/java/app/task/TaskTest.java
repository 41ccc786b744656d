/*
 * Drives one new game to the hunter and plays his task through: the board is opened by OK, the
 * task is declined and then accepted, the party menu is checked to list it, and handing over two
 * fangs finishes it. Each press is followed by a wait on a game value the next frames set, so the
 * steps must run in this order.
 */
package app.task;

import static RenroNex.EmulatorHarness.*;
import static org.junit.Assert.*;

import org.junit.Test;

import app.menu.GameMain;
import app.menu.MapController;
import app.menu.PartyMenuScreen;
import app.menu.TaskScreen;
import app.menu2.MenuList;
import ui.dialog.DialogBox;

/** The hunter west of the start (7,15) and his task board: declining, taking and finishing "收集狼牙". */
public class TaskTest {

	@Test
	public void aTaskTakenFromTheBoardIsListedWithItsNeedAndFinishedWhenItIsMet() {
		GameMain game = newGame();
		MapController map = game.getMap();
		step(map, LEFT);
		step(map, LEFT);
		step(map, LEFT);
		step(map, DOWN);
		press(FIRE);
		// State 23 is the hunter's board; the next asserts read its private state through the
		// harness's field lookup.
		expectState(23);
		TaskScreen board = field(game, "taskMenu");

		press(FIRE);
		assertTrue("the first row opens its detail view", waitUntil(() -> boardState(board) == TaskScreen.STATE_DETAIL));
		press(SOFT_RIGHT);
		assertTrue("declined: back to the list", waitUntil(() -> boardState(board) == TaskScreen.STATE_LIST));
		assertNull("a declined task is not held", GameMain.taskSystem.findTask(1));
		press(FIRE);
		assertTrue(waitUntil(() -> boardState(board) == TaskScreen.STATE_DETAIL));
		press(SOFT_LEFT);
		assertTrue("accepted: a message on the map", waitUntil(() -> state() == 2 && messageShown()));
		closeMessage();
		walksAgain(map);

		TaskItem task = GameMain.taskSystem.findTask(1);
		assertEquals("收集狼牙", task.getName());
		// Kind and index are packed so one assert checks both: kind 3 and index 1 give 3*100+1 =
		// 301.
		assertEquals("two of task item 1 (狼牙)", 301, task.getKind() * 100 + task.getIndex());
		assertEquals("held 0 of 2", "0/2", task.getHeldCount() + "/" + task.getCount());
		press('7');
		expectState(3);
		MenuList list = field(field(game, "battleController"), "itemList");
		// Row 0 holds task 0, so the new task, with id 1, is expected in row 1.
		assertEquals("the party's task list: task 0, then the new one", 1, list.childAt(1).getValue());
		PartyMenuScreen menu = field(game, "battleController");
		frames(15);
		key(DOWN);
		key(FIRE);
		// Both must hold: the detail mode flag and the very task object found above.
		assertTrue("OK on it opens the detail view, which draws held/needed", waitUntil(() -> (Boolean) field(menu, "equipMode") && menu.selectedDetail == task));
		press(SOFT_RIGHT);
		assertTrue("back: the list again", waitUntil(() -> !(Boolean) field(menu, "equipMode")));
		key(SOFT_RIGHT);
		expectState(2);

		// Adding two fangs meets the need of 2 without a fight, as the held count check shows.
		GameMain.roleItems.addItem(1, 2);
		// Taken before the reward, so the final check is relative to any potions already held.
		int potions = GameMain.roleItems.getEntryCount(6);
		assertEquals("held 2 of 2", 2, task.getHeldCount());
		press(FIRE);
		// The text must be fully shown and not paused, or the next FIRE would not move the script
		// on.
		assertTrue("the hunter thanks the hero", waitUntil(() -> "好结实的狼牙！这三瓶金创药你拿去。".equals(field(GameMain.dialogue, "text"))
				&& GameMain.dialogue.getState() == DialogBox.STATE_DONE && !((Boolean) field(GameMain.dialogue, "paused"))));
		assertTrue("finished", task.isFinished());
		press(FIRE);
		assertTrue("the reward's notice", waitUntil(() -> messageShown()));
		closeMessage();
		walksAgain(map);
		assertNull("a finished task is removed", GameMain.taskSystem.findTask(1));
		assertEquals("the fangs are taken", 0, GameMain.roleItems.getItemCount(1));
		assertEquals("reward: 3 金创药 (physic 6)", potions + 3, GameMain.roleItems.getEntryCount(6));
	}

	/** The message box takes a key only after 500 ms. */
	private static void closeMessage() {
		// 600 ms clears the box's 500 ms gate.
		sleep(600);
		press(FIRE);
	}

	private static boolean messageShown() {
		return ((Boolean) field(field(GameMain.class, "messageBox"), "visible")).booleanValue();
	}

	private static int boardState(TaskScreen board) {
		return ((Integer) field(board, "state")).intValue();
	}
}
