/*
 * Walks the main menu with emulated keys and checks that the continue, sound and help rows each
 * open their screen and that the right soft key returns. One menu, fetched once before all tests,
 * is shared by every test. The @After hook restores the main state, so each test's open call
 * starts from the menu.
 */
package app.menu;

import static RenroNex.EmulatorHarness.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import app.menu2.MenuList;

/** OK on a main-menu row opens its screen; the right soft key goes back to the menu. */
public class MainMenuTest {
	static MenuScreen menu;

	@BeforeClass
	public static void mainMenu() {
		menu = field(toMainMenu(), "mainMenu");
	}

	/** The right soft key, as often as it takes, leads back to the menu for the next test. */
	@After
	public void backToTheMenu() {
		// At most three right soft key presses, stopping as soon as the main state shows, so a
		// test that already returned costs no presses.
		for (int i = 0; i < 3 && menuState(menu) != MenuScreen.STATE_MAIN; i++)
			key(SOFT_RIGHT);
		expectMenuState(MenuScreen.STATE_MAIN);
	}

	static int menuState(MenuScreen m) {
		return ((Integer) field(m, "state")).intValue();
	}

	static void expectMenuState(int s) {
		assertTrue("menu state " + menuState(menu) + ", expected " + s, waitUntil(() -> menuState(menu) == s));
	}

	/** From the menu: down to the row, OK, and the row's screen (menu state) shows. */
	static void open(int row, int state) {
		expectMenuState(MenuScreen.STATE_MAIN);
		// Moves down one press at a time and waits for each move before the next press, failing if
		// the cursor stays put.
		while (menu.cursor != row) {
			int c = menu.cursor;
			press(DOWN);
			assertTrue("the cursor moves", waitUntil(() -> menu.cursor != c));
		}
		press(FIRE);
		expectMenuState(state);
	}

	@Test
	public void continueShowsThreeSlotsAndAnEmptyOneSaysNoSave() {
		open(1, MenuScreen.STATE_SYSTEM_MENU);
		MenuList slots = field(menu, "menuList");
		assertEquals(3, slots.childCount());
		press(DOWN);
		press(FIRE);
		assertTrue(waitUntil(() -> field(menu, "subMenuList") != null));
		// The earlier DOWN chose the second slot, so the selected index is 1.
		assertEquals(1, ((Integer) field(menu, "selectedIndex")).intValue());
		assertEquals("没有存档", ((MenuList) field(menu, "subMenuList")).childAt(0).getText());
		press(FIRE);
		assertTrue("message closed", waitUntil(() -> field(menu, "subMenuList") == null));
		press(SOFT_RIGHT);
		expectMenuState(MenuScreen.STATE_MAIN);
	}

	@Test
	public void soundHeldLeftAndRightChangeTheVolumeWithinZeroToHundred() {
		open(2, MenuScreen.STATE_SOUND);
		keyDown(LEFT);
		assertTrue("held left goes down to 0", waitUntil(() -> GameMain.soundVolume == 0));
		// Further frames with left still held check that the volume stays clamped at 0.
		frames(5);
		keyUp(LEFT);
		assertEquals("and stops there", 0, GameMain.soundVolume);
		keyDown(RIGHT);
		assertTrue("held right raises it", waitUntil(() -> GameMain.soundVolume > 0));
		keyUp(RIGHT);
		frames(2);
		int v = GameMain.soundVolume;
		// After the brief hold the volume stays under 100, and the audio player's own volume field
		// matches the game's.
		assertTrue("within 100: " + v, v < 100);
		assertEquals(v, ((Integer) field(GameMain.audioPlayer, "volume")).intValue());
		press(SOFT_RIGHT);
		expectMenuState(MenuScreen.STATE_MAIN);
	}

	@Test
	public void helpAndAboutScrollsByALine() {
		open(3, MenuScreen.STATE_ABOUT);
		assertTrue(MenuScreen.helpText.startsWith("操作说明/n"));
		assertTrue(((String) field(menu, "aboutText")).startsWith(MenuScreen.helpText + "/n /n关于"));
		assertTrue("longer than the box", waitUntil(() -> (Boolean) field(menu, "scrollAtEnd")));
		int line = ((Integer) field(menu, "lineHeight")).intValue();
		press(DOWN);
		// One DOWN shifts the text up by a single line height, so the offset becomes negative.
		assertTrue(waitUntil(() -> ((Integer) field(menu, "scrollOffset")).intValue() == -line));
		press(UP);
		assertTrue(waitUntil(() -> ((Integer) field(menu, "scrollOffset")).intValue() == 0));
		press(SOFT_RIGHT);
		expectMenuState(MenuScreen.STATE_MAIN);
	}
}
