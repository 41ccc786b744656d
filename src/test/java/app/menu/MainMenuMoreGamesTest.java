/*
 * Selects the more-games row of the main menu and checks that the MIDlet ends and the address is
 * requested.
 */
package app.menu;

import static RenroNex.EmulatorHarness.*;
import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

/** "More games" row: the game exits and opens the script's address. */
public class MainMenuMoreGamesTest {

	@Test
	public void moreGamesExitsAndOpensTheAddress() {
		List<String> urls = MainMenuExitTest.requests();
		MenuScreen menu = field(toMainMenu(), "mainMenu");
		// One UP reaches row 5, the exit row, so a second press reaches row 4.
		press(UP);
		press(UP);
		assertTrue(waitUntil(() -> menu.cursor == 4));
		press(FIRE);
		MainMenuExitTest.expectExited();
		assertTrue(urls.toString(), waitUntil(() -> urls.toString().contains("http://127.0.0.1/")));
	}
}
