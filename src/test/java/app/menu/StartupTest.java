package app.menu;

import static RenroNex.EmulatorHarness.*;
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** A new player starts the game: logo, music prompt, loading, then the main menu; the phone pauses it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupTest {

	@Test
	public void logoPromptLoadingThenMainMenuWhoseCursorMoves() {
		GameMain game = toMainMenu();
		MenuScreen menu = field(game, "mainMenu");
		assertEquals(1, ((Integer) field(menu, "state")).intValue());
		assertTrue("music answered on", ((Boolean) field(GameMain.class, "musicEnabled")).booleanValue());
		int before = menu.cursor;
		press(DOWN);
		assertTrue("cursor moves down", waitUntil(() -> menu.cursor != before));
		press(UP);
		assertTrue("cursor moves back", waitUntil(() -> menu.cursor == before));
	}

	/** The phone pauses the game (a call) and resumes it at once: the paused loop ends, a new one draws on. */
	@Test
	public void pauseAndResumeLeaveOneGameLoop() throws Exception {
		GameMain game = (GameMain) start();
		Thread paused = field(game, "loopThread");
		MIDletAccess midlet = MIDletBridge.getMIDletAccess();
		midlet.pauseApp();
		midlet.startApp();
		assertTrue("the paused loop ends", waitUntil(() -> !paused.isAlive()));
		frames(5);
	}
}
