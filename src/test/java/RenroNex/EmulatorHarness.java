package RenroNex;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game's MIDlet inside MicroEmulator with no display, in this JVM, and presses keys the
 * way a player does. Keys go through DisplayAccess, which is the call the emulator's own keyboard
 * input makes, so keyPressed/keyReleased run on the emulator's event thread, not the test thread.
 * The MIDlet is loaded by the system class loader, so tests see the same static fields as the game.
 */
public final class EmulatorHarness {

	/** MIDP key codes of MicroEmulator's devices (the game's config.ini defaults are the same). */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
			SOFT_RIGHT = -7, STAR = '*', POUND = '#';
	/** How long press() holds a key: a few frames of the game loop, so a frame latches it as held. */
	public static long holdMs = 120;
	/**
	 * How long a test waits for the game to have done what it was asked, long enough for a slow,
	 * busy machine; a wait returns as soon as its condition holds. Longer runs of the game (a
	 * battle, the intro) are waited for step by step.
	 */
	public static final long TIMEOUT = 10000;

	private static boolean started;

	private EmulatorHarness() {
	}

	/** Starts RenroNex.KApp once per JVM; returns when a Canvas is current. */
	public static Canvas start() {
		return start("RenroNex.KApp");
	}

	public static synchronized Canvas start(String midletClass) {
		if (!started) {
			System.setProperty("java.awt.headless", "true");
			// Record stores in memory: each test JVM starts with no saves and leaves none behind.
			final String[] args = { "--appclassloader", "system", "--rms", "memory", "--resizableDevice", "240", "320",
					midletClass };
			Thread t = new Thread(new Runnable() {
				public void run() {
					Headless.main(args);
				}
			}, "emulator-start");
			t.setDaemon(true);
			t.start();
			started = true;
		}
		// A MIDlet that fails to start or exits leaves MicroEmulator's launcher (a List) current.
		waitUntil(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return current() instanceof Canvas || current() instanceof List;
			}
		});
		if (!(current() instanceof Canvas))
			throw new IllegalStateException("MIDlet " + midletClass
					+ " showed no Canvas (see the emulator's log above); current: " + current());
		return (Canvas) current();
	}

	/** GameMain's state (GameCanvas.sharedValue: 9 logo, 21 loading, 14 main menu, 2 map...). */
	public static int state() {
		return ((Integer) field(GameCanvas.class, "sharedValue")).intValue();
	}

	/** Waits for the game to be in state s, or fails. */
	public static void expectState(final int s) {
		if (!waitUntil(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return state() == s;
			}
		}))
			throw new AssertionError("game state " + state() + ", expected " + s);
	}

	/** The emulator hides the canvas once while it starts, and the game pauses; any key resumes it. */
	public static void resume() {
		if (((Boolean) field(app.menu.GameMain.class, "paused")).booleanValue())
			press(FIRE);
	}

	/** Starts the game, answers the logo's music prompt (right soft key: on) and waits for the main menu. */
	public static app.menu.GameMain toMainMenu() {
		start();
		expectState(9);
		final Object logo = field(current(), "logoScreen");
		if (!waitUntil(new BooleanSupplier() {
			public boolean getAsBoolean() {
				resume();
				return ((Boolean) field(logo, "showSoundPrompt")).booleanValue();
			}
		}))
			throw new AssertionError("no music prompt");
		press(SOFT_RIGHT);
		expectState(14);
		return current();
	}

	/**
	 * From the start: main menu, "New game" (row 0), the intro held through with OK, then map 1.
	 * Returns when the hero stands on its start tile (10,13) and takes keys (state 2, map state 3).
	 */
	public static app.menu.GameMain newGame() {
		toMainMenu();
		return newGameFromTheMenu();
	}

	/** "New game" on the main menu, its cursor on row 0; as newGame. */
	public static app.menu.GameMain newGameFromTheMenu() {
		final app.menu.GameMain game = current();
		final app.menu.MapController map = game.getMap();
		press(FIRE);
		if (!waitUntil(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return introOpen();
			}
		}))
			throw new AssertionError("no intro; game state " + state());
		// the intro's text scrolls up, faster while OK is held: each wait is for it to move on
		keyDown(FIRE);
		while (introOpen()) {
			final int y = app.menu.GameMain.backgroundTextY;
			if (!waitUntil(new BooleanSupplier() {
				public boolean getAsBoolean() {
					return !introOpen() || app.menu.GameMain.backgroundTextY != y;
				}
			}))
				throw new AssertionError("the intro stands still");
		}
		keyUp(FIRE);
		if (!waitUntil(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return state() == 2 && map.gameState == 3 && map.getHero() != null
						&& ((Integer) field(map, "playerState")).intValue() == 1;
			}
		}))
			throw new AssertionError("no walking hero on map 1; game state " + state());
		return game;
	}

	/**
	 * From the map: the party menu's system tab, whose last button returns to the title. Returns the
	 * main menu once it takes keys, its cursor on row 0.
	 */
	public static app.menu.MenuScreen toTitle() {
		key(SOFT_RIGHT);
		expectState(3);
		key(UP);
		key(FIRE);
		key(DOWN);
		key(FIRE);
		expectState(14);
		final app.menu.MenuScreen title = field(current(), "mainMenu");
		if (!waitUntil(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return field(title, "state").equals(app.menu.MenuScreen.STATE_MAIN);
			}
		}))
			throw new AssertionError("no main menu");
		return title;
	}

	private static boolean introOpen() {
		return ((Boolean) field(app.menu.GameMain.class, "backgroundOpen")).booleanValue();
	}

	/**
	 * A press held for a few game frames, then a frame or two with no key down, as a player's thumb
	 * leaves the key before the next one (lists count a key again only after a frame with none down).
	 */
	public static void key(int k) {
		keyDown(k);
		frames(3);
		keyUp(k);
		frames(2);
	}

	/** Waits until the game has drawn n more frames, or fails. */
	public static void frames(final int n) {
		final GameCanvas game = current();
		final int f = game.getFrameCount() + n;
		if (!waitUntil(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return game.getFrameCount() >= f;
			}
		}))
			throw new AssertionError("the game drew no " + n + " frames");
	}

	/** One key, then waits until the hero stands again. */
	public static void step(final app.menu.MapController map, int key) {
		key(key);
		if (!waitUntil(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return ((Integer) field(map, "playerState")).intValue() == 1;
			}
		}))
			throw new AssertionError("the hero does not stand again");
	}

	/**
	 * n tiles in the direction of key: a press that went a tile too far steps back, and one that a
	 * wandering NPC blocks is made again. n 0 only turns the hero (towards a blocking NPC). Stops
	 * when the game leaves the map, as when a battle starts.
	 */
	public static void go(final app.menu.MapController map, int key, int n) {
		int dx = key == LEFT ? -1 : key == RIGHT ? 1 : 0, dy = key == UP ? -1 : key == DOWN ? 1 : 0;
		int back = key == LEFT ? RIGHT : key == RIGHT ? LEFT : key == UP ? DOWN : UP;
		int tx = map.getHero().getGridX() + n * dx, ty = map.getHero().getGridY() + n * dy;
		for (int tries = 0; tries < 3 * n + 20; tries++) {
			int d = (tx - map.getHero().getGridX()) * dx + (ty - map.getHero().getGridY()) * dy;
			if (state() != 2 || n > 0 && d == 0)
				return;
			key(d < 0 ? back : key);
			if (!waitUntil(new BooleanSupplier() {
				public boolean getAsBoolean() {
					return state() != 2 || map.gameState == 3 && ((Integer) field(map, "playerState")).intValue() == 1;
				}
			}))
				throw new AssertionError("the hero does not stand again");
			if (n == 0)
				return;
		}
		throw new AssertionError("the hero did not get to " + tx + "," + ty);
	}

	/** Waits until the hero walks again: the map takes keys and no dialogue is open. */
	public static void walksAgain(final app.menu.MapController map) {
		if (!waitUntil(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return state() == 2 && map.gameState == 3 && !app.menu.GameMain.waitingDialogue;
			}
		}))
			throw new AssertionError("the hero does not walk again");
	}

	/** Waits until the dialogue box shows text in full and stands in state, or fails. */
	public static void shown(final int state, final String text) {
		final ui.dialog.DialogBox box = app.menu.GameMain.dialogue;
		if (!waitUntil(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return text.equals(field(box, "text")) && box.getState() == state
						&& !((Boolean) field(box, "paused")).booleanValue();
			}
		}))
			throw new AssertionError(text + " / shown: " + field(box, "text"));
	}

	/** Waits for the message box with text and closes it with OK. */
	public static void notice(final String text) {
		final Object box = field(app.menu.GameMain.class, "messageBox");
		if (!waitUntil(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return field(box, "visible").equals(Boolean.TRUE) && text.equals(new String((char[]) field(box, "chars")));
			}
		}))
			throw new AssertionError("no message " + text);
		sleep(600);
		key(FIRE);
		if (!waitUntil(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return field(box, "visible").equals(Boolean.FALSE);
			}
		}))
			throw new AssertionError("the message stays: " + text);
	}

	public static DisplayAccess displayAccess() {
		MIDletAccess access = MIDletBridge.getMIDletAccess();
		return access == null ? null : access.getDisplayAccess();
	}

	/** The current Displayable (the game's GameMain once it runs), or null. */
	@SuppressWarnings("unchecked")
	public static <T extends Displayable> T current() {
		DisplayAccess da = displayAccess();
		return da == null ? null : (T) da.getCurrent();
	}

	public static void keyDown(int keyCode) {
		displayAccess().keyPressed(keyCode);
		sync();
	}

	public static void keyUp(int keyCode) {
		displayAccess().keyReleased(keyCode);
		sync();
	}

	/** One keyRepeated event, as the emulator sends while a key stays down (hold() sends none). */
	public static void keyRepeat(int keyCode) {
		displayAccess().keyRepeated(keyCode);
		sync();
	}

	/** Press, hold for holdMs, release. Returns after keyReleased has run. */
	public static void press(int keyCode) {
		hold(keyCode, holdMs);
	}

	public static void hold(int keyCode, long ms) {
		keyDown(keyCode);
		sleep(ms);
		keyUp(keyCode);
	}

	/** Waits until every event queued so far (keys, repaints) has run on the event thread. */
	public static void sync() {
		final CountDownLatch done = new CountDownLatch(1);
		Display display = displayAccess().getDisplay();
		display.callSerially(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		try {
			if (!done.await(TIMEOUT, TimeUnit.MILLISECONDS))
				throw new IllegalStateException("emulator event thread is stuck");
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Polls every 10 ms; true as soon as the condition holds, false after TIMEOUT. */
	public static boolean waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (true) {
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			sleep(10);
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Reads a field, private or not: field(obj, "name") or field(SomeClass.class, "staticName"). */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object objOrClass, String name) {
		Class<?> c = objOrClass instanceof Class ? (Class<?>) objOrClass : objOrClass.getClass();
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(objOrClass instanceof Class ? null : objOrClass);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		throw new IllegalArgumentException("no field " + name + " in " + objOrClass);
	}
}
