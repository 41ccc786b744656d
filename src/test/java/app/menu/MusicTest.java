package app.menu;

import static RenroNex.EmulatorHarness.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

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

	/** Tunes that really play: Java Sound runs one sequencer thread per started tune. */
	private static int sequencers() {
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.isAlive() && t.getName().equals("Java Sound Sequencer"))
				n++;
		return n;
	}

	private static boolean plays(String path) {
		MusicPlayer m = MusicPlayer.getInstance();
		Player p = field(m, "player");
		return p != null && p.getState() == Player.STARTED && path.equals(m.getMusicPath()) && sequencers() == 1;
	}

	private static boolean silent() {
		return field(MusicPlayer.getInstance(), "player") == null && sequencers() == 0;
	}

	/** The phone shows something else for a moment (hideNotify), then the game again. */
	private static void hide() {
		Display d = displayAccess().getDisplay();
		d.setCurrent(new Form("call"));
		assertTrue("hidden pauses", waitUntil(() -> GameMain.paused, 5000));
		d.setCurrent(game);
	}

	@Test
	public void a_map1TunePlaysAtThePromptsVolume() {
		game();
		assertTrue(waitUntil(() -> plays("/music/map1.mid"), 10000));
		assertEquals(50, MusicPlayer.getInstance().getVolume());
	}

	@Test
	public void b_hidingPausesGameAndTuneUntilAKey() {
		Hero hero = game().getMap().getHero();
		int y = hero.getGridY();
		keyDown(DOWN);
		assertTrue("walks", waitUntil(() -> hero.getGridY() > y, 3000));
		hide();
		assertTrue("暂停", ((Boolean) field(GameMain.messageBox, "visible")).booleanValue());
		assertTrue(waitUntil(() -> silent(), 5000));
		int stop = hero.getGridY();
		sleep(1000);
		assertEquals("held down, yet no step while paused", stop, hero.getGridY());
		keyUp(DOWN);
		press(FIRE);
		assertTrue(waitUntil(() -> !GameMain.paused && plays("/music/map1.mid"), 5000));
		press(DOWN);
		assertTrue("walks again", waitUntil(() -> hero.getGridY() > stop, 3000));
	}

	@Test
	public void c_volumeZeroStopsTheTuneAndRaisingItStartsItOnce() {
		game();
		press('3');
		assertTrue("party menu", waitUntil(() -> state() == 3, 3000));
		press(FIRE);
		assertTrue("volume box", waitUntil(() -> field(game.battleController, "quantityMode"), 3000));
		keyDown(LEFT);
		assertTrue(waitUntil(() -> GameMain.soundVolume == 0, 10000));
		keyUp(LEFT);
		assertTrue(waitUntil(() -> silent(), 5000));
		// a pause at volume 0 records the tune again without playing it
		hide();
		press(FIRE);
		sleep(500);
		assertTrue(silent());
		hold(RIGHT, 300);
		assertTrue(GameMain.soundVolume > 0);
		assertTrue(waitUntil(() -> plays("/music/map1.mid"), 5000));
		sleep(1000);
		assertEquals("one tune", 1, sequencers());
		assertEquals(GameMain.soundVolume, MusicPlayer.getInstance().getVolume());
	}
}
