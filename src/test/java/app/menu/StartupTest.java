package app.menu;

import static RenroNex.EmulatorHarness.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** A new player starts the game: logo, music prompt, loading, then the main menu. */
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
}
