package app.menu;

import static RenroNex.EmulatorHarness.*;
import static org.junit.Assert.*;

import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;

import RenroNex.GameCanvas;

/** Exit row: "是否退出游戏", back, then yes and exit with the address opened (the MIDlet ends, the JVM stays). */
public class MainMenuExitTest {

	/** The URLs the emulator was asked to open (Headless reports platformRequest as a message). */
	static List<String> requests() {
		final List<String> urls = new Vector<>();
		Message.addListener((level, title, text, t) -> urls.add(title + " " + text));
		return urls;
	}

	/** The MIDlet has ended: the emulator's launcher (a List) replaced the game's canvas. */
	static void expectExited() {
		assertTrue("MIDlet ended", waitUntil(() -> current() instanceof javax.microedition.lcdui.List));
	}

	@Test
	public void exitAsksThenExitsAndOpensTheAddress() {
		List<String> urls = requests();
		MenuScreen menu = field(toMainMenu(), "mainMenu");
		press(UP);
		assertTrue(waitUntil(() -> menu.cursor == 5));
		press(FIRE);
		assertTrue(waitUntil(() -> MainMenuTest.menuState(menu) == MenuScreen.STATE_EXIT_CONFIRM));
		assertEquals(14, state());
		press(SOFT_LEFT);
		assertTrue("no: back", waitUntil(() -> MainMenuTest.menuState(menu) == MenuScreen.STATE_MAIN));
		press(FIRE);
		assertTrue(waitUntil(() -> MainMenuTest.menuState(menu) == MenuScreen.STATE_EXIT_CONFIRM));
		press(SOFT_RIGHT);
		assertTrue("yes", waitUntil(() -> MainMenuTest.menuState(menu) == MenuScreen.STATE_LOGO));
		press(SOFT_LEFT);
		expectExited();
		assertEquals("http://127.0.0.1/", GameCanvas.exitUrl);
		assertTrue(urls.toString(), waitUntil(() -> urls.toString().contains("http://127.0.0.1/")));
	}
}
