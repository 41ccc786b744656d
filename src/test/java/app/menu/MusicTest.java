package app.menu;

import static RenroNex.EmulatorHarness.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.sound.midi.Sequencer;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.ui.Hero;

/**
 * Map 1's tune plays at the volume the prompt set, the party menu's volume mutes and restarts it,
 * and hiding the game pauses it until a key. One game, the tests in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MusicTest {
	private static GameMain game;

	private static GameMain game() {
		if (game == null)
			game = newGame();
		return game;
	}

	/** Tunes that really play: the emulator's open players whose Java Sound sequencer runs. */
	private static int playing() {
		int n = 0;
		for (Object p : (java.util.List<?>) field(org.microemu.MIDletBridge.class, "players"))
			if (running(p))
				n++;
		return n;
	}

	private static boolean running(Object player) {
		return player != null && field(player, "sequencer") != null && ((Sequencer) field(player, "sequencer")).isRunning();
	}

	private static boolean plays(String path) {
		MusicPlayer m = MusicPlayer.getInstance();
		return running(field(m, "player")) && path.equals(m.getMusicPath()) && playing() == 1;
	}

	private static boolean silent() {
		return field(MusicPlayer.getInstance(), "player") == null && playing() == 0;
	}

	/** The phone shows something else for a moment (hideNotify), then the game again. */
	private static void hide() {
		Display d = displayAccess().getDisplay();
		d.setCurrent(new Form("call"));
		assertTrue("hidden pauses", waitUntil(() -> GameMain.paused));
		d.setCurrent(game);
	}

	@Test
	public void a_map1TunePlaysAtThePromptsVolume() {
		game();
		assertTrue(waitUntil(() -> plays("/music/map1.mid")));
		assertEquals(50, MusicPlayer.getInstance().getVolume());
	}

	@Test
	public void b_hidingPausesGameAndTuneUntilAKey() {
		Hero hero = game().getMap().getHero();
		int x = hero.getGridX();
		keyDown(LEFT);
		assertTrue("walks west along row 13", waitUntil(() -> hero.getGridX() < x));
		hide();
		assertTrue("暂停", ((Boolean) field(GameMain.messageBox, "visible")).booleanValue());
		assertTrue(waitUntil(() -> silent()));
		int stop = hero.getGridX();
		sleep(1000);
		assertEquals("held, yet no step while paused", stop, hero.getGridX());
		keyUp(LEFT);
		press(FIRE);
		assertTrue(waitUntil(() -> !GameMain.paused && plays("/music/map1.mid")));
		assertTrue(waitUntil(() -> ((Integer) field(game.getMap(), "playerState")).intValue() == 1));
		int x2 = hero.getGridX();
		press(LEFT);
		assertTrue("walks again", waitUntil(() -> hero.getGridX() < x2));
	}

	@Test
	public void c_volumeZeroStopsTheTuneAndRaisingItStartsItOnce() {
		game();
		press('3');
		assertTrue("party menu", waitUntil(() -> state() == 3));
		press(FIRE);
		assertTrue("volume box", waitUntil(() -> field(game.battleController, "quantityMode")));
		keyDown(LEFT);
		assertTrue(waitUntil(() -> GameMain.soundVolume == 0));
		keyUp(LEFT);
		assertTrue(waitUntil(() -> silent()));
		// a pause at volume 0 records the tune again without playing it
		hide();
		press(FIRE);
		sleep(500);
		assertTrue(silent());
		keyDown(RIGHT);
		assertTrue(waitUntil(() -> GameMain.soundVolume >= 5));
		keyUp(RIGHT);
		assertTrue(waitUntil(() -> plays("/music/map1.mid")));
		sleep(1000);
		assertEquals("one tune", 1, playing());
		assertEquals(GameMain.soundVolume, MusicPlayer.getInstance().getVolume());
	}
}
