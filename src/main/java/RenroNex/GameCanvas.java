/*
 * Runs a fixed-rate game loop on a Canvas and turns key events into per-frame key sets for
 * subclasses. Before it creates the shared GameGraphics, the constructor reads /config.ini for key
 * codes, screen size, frame delay and several flags. The loop thread that start() launches
 * repaints synchronously each frame. paint latches the key buffers that keyPressed, keyReleased
 * and keyRepeated fill, then calls the subclass's update(). Key and screen state is static, so the
 * static queries read what the latest paint latched, and the most recently constructed canvas
 * becomes the instance.
 */
package RenroNex;

import app.menu.GameMain;
import app.menu.MapController;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import tilemap.TileMap;

public abstract class GameCanvas extends Canvas implements Runnable {

	/**
	 * run() reads this only after its loop ends; when it is set, run() ends the application, first
	 * passing exitUrl to platformRequest if openUrlOnExit is also set.
	 */
	public static boolean exitRequested = false;
	public static boolean openUrlOnExit = false;
	public static String exitUrl = "";

	private static GameCanvas instance;
	/**
	 * Each key owns one bit, and each flag equals 1 shifted by its index plus one, so KEY_0_FLAG
	 * is bit 1 and KEY_BACK_FLAG is bit 19. Flags can be ORed into one mask for the query methods.
	 */
	public static final int KEY_0_FLAG = 1 << 1;
	public static final int KEY_1_FLAG = 1 << 2;
	public static final int KEY_2_FLAG = 1 << 3;
	public static final int KEY_3_FLAG = 1 << 4;
	public static final int KEY_4_FLAG = 1 << 5;
	public static final int KEY_5_FLAG = 1 << 6;
	public static final int KEY_6_FLAG = 1 << 7;
	public static final int KEY_7_FLAG = 1 << 8;
	public static final int KEY_8_FLAG = 1 << 9;
	public static final int KEY_9_FLAG = 1 << 10;
	public static final int KEY_STAR_FLAG = 1 << 11;
	public static final int KEY_POUND_FLAG = 1 << 12;

	public static final int KEY_UP_FLAG = 1 << 13;
	public static final int KEY_DOWN_FLAG = 1 << 14;
	public static final int KEY_LEFT_FLAG = 1 << 15;
	public static final int KEY_RIGHT_FLAG = 1 << 16;
	public static final int KEY_OK_FLAG = 1 << 17;
	public static final int KEY_SELECT_FLAG = 1 << 18;
	public static final int KEY_BACK_FLAG = 1 << 19;
	// direction keys combined with their matching number-pad keys
	public static final int KEY_UP_COMBO = KEY_UP_FLAG | KEY_2_FLAG;
	public static final int KEY_DOWN_COMBO = KEY_DOWN_FLAG | KEY_8_FLAG;
	public static final int KEY_LEFT_COMBO = KEY_LEFT_FLAG | KEY_4_FLAG;
	public static final int KEY_RIGHT_COMBO = KEY_RIGHT_FLAG | KEY_6_FLAG;
	public static final int KEY_OK_COMBO = KEY_OK_FLAG | KEY_5_FLAG;

	/**
	 * Positions in keyCodes, also the argument to getKeyCodeAt.
	 */
	public static final byte KEY_0_INDEX = 0;
	public static final byte KEY_1_INDEX = 1;
	public static final byte KEY_2_INDEX = 2;
	public static final byte KEY_3_INDEX = 3;
	public static final byte KEY_4_INDEX = 4;
	public static final byte KEY_5_INDEX = 5;
	public static final byte KEY_6_INDEX = 6;
	public static final byte KEY_7_INDEX = 7;
	public static final byte KEY_8_INDEX = 8;
	public static final byte KEY_9_INDEX = 9;
	public static final byte KEY_STAR_INDEX = 10;
	public static final byte KEY_POUND_INDEX = 11;
	public static final byte KEY_UP_INDEX = 12;
	public static final byte KEY_DOWN_INDEX = 13;
	public static final byte KEY_LEFT_INDEX = 14;
	public static final byte KEY_RIGHT_INDEX = 15;
	public static final byte KEY_OK_INDEX = 16;
	public static final byte KEY_SELECT_INDEX = 17;
	public static final byte KEY_BACK_INDEX = 18;

	private static short screenWidth;
	private static short screenHeight;

	private static byte defaultFrameDelay = 1;
	private static byte keyCount = 19;
	/**
	 * Platform key code for each index 0 to 18, filled by loadConfig; keyCount has to cover every
	 * index constant.
	 */
	private static int[] keyCodes = new int[keyCount];

	/**
	 * currentKeys changes as key events arrive; heldKeys is the copy taken at the start of each
	 * paint, so one frame sees one stable state.
	 */
	private static int heldKeys = 0;

	private static int currentKeys = 0;

	/**
	 * Each buffer collects bits between frames. latchKeyState moves it into the matching per-frame
	 * set and then zeroes it, so one latched press stays visible for a single frame.
	 */
	private static int pressedKeys = 0;
	private static int pressedBuffer = 0;

	private static int releasedKeys = 0;
	private static int releasedBuffer = 0;

	private static int repeatedKeys = 0;
	private static int repeatedBuffer = 0;

	private static GameGraphics screen;
	private Thread loopThread;
	private boolean running;

	private int frameCount;
	/**
	 * Target length of one frame in milliseconds, starting at the configured STD_FMS value.
	 */
	public int frameDelay;
	private long lastFrameTime;

	private long lastSecondStart;
	private long fps;
	private long framesThisSecond;

	/**
	 * Sum of frameDelay over finished frames, not measured time: a 50 ms frame with frameDelay 34
	 * still adds 34.
	 */
	private long elapsedTime;

	protected static int sharedValue;

	private static boolean debugEnabled;
	public static int touchScriptType;

	/**
	 * resourceData starts with one null entry. If loadBatch returns null or an empty entry, the
	 * ConfigReader reads /config.ini as a classpath resource instead. Digit, star and pound keys
	 * default to their character codes ('0' is 48), and the other keys default to -1 through -7.
	 */
	public void loadConfig() {
		String[] resourcePath = { "/config.ini" };
		byte[][] resourceData = new byte[resourcePath.length][];
		byte[][] loadedFiles = ResourceIndex.loadBatch(resourcePath);
		if (loadedFiles != null)
			resourceData = loadedFiles;
		ConfigReader config = new ConfigReader(resourcePath[0], resourceData[0]);
		keyCodes[KEY_0_INDEX] = config.getInt("KEY_0", '0');
		keyCodes[KEY_1_INDEX] = config.getInt("KEY_1", '1');
		keyCodes[KEY_2_INDEX] = config.getInt("KEY_2", '2');
		keyCodes[KEY_3_INDEX] = config.getInt("KEY_3", '3');
		keyCodes[KEY_4_INDEX] = config.getInt("KEY_4", '4');
		keyCodes[KEY_5_INDEX] = config.getInt("KEY_5", '5');
		keyCodes[KEY_6_INDEX] = config.getInt("KEY_6", '6');
		keyCodes[KEY_7_INDEX] = config.getInt("KEY_7", '7');
		keyCodes[KEY_8_INDEX] = config.getInt("KEY_8", '8');
		keyCodes[KEY_9_INDEX] = config.getInt("KEY_9", '9');
		keyCodes[KEY_STAR_INDEX] = config.getInt("KEY_STAR", '*');
		keyCodes[KEY_POUND_INDEX] = config.getInt("KEY_POUND", '#');
		keyCodes[KEY_UP_INDEX] = config.getInt("KEY_UP", -1);
		keyCodes[KEY_DOWN_INDEX] = config.getInt("KEY_DOWN", -2);
		keyCodes[KEY_LEFT_INDEX] = config.getInt("KEY_LEFT", -3);
		keyCodes[KEY_RIGHT_INDEX] = config.getInt("KEY_RIGHT", -4);
		keyCodes[KEY_OK_INDEX] = config.getInt("KEY_OK", -5);
		keyCodes[KEY_SELECT_INDEX] = config.getInt("KEY_SELECT", -6);
		keyCodes[KEY_BACK_INDEX] = config.getInt("KEY_BACK", -7);
		// These must be set before the constructor creates GameGraphics from them. STD_FMS is cast
		// to byte, so only values up to 127 keep their meaning.
		screenWidth = (short) config.getInt("WIDTH", 176);
		screenHeight = (short) config.getInt("HEIGHT", 220);
		defaultFrameDelay = (byte) config.getInt("STD_FMS", 34);
		int debugOption = config.getInt("DEBUG", 0);
		GameCanvas.touchScriptType = config.getInt("TOUCH_SCRIPT_TYPE", 0);
		MapController.useArchives = config.getInt("ISRC", 0) == 1;
		GameMain.fightEnabled = config.getInt("ISF", 1) == 1;
		// Only a DEBUG value of exactly 1 turns on the memory overlay and the loop's fps counting.
		if (debugOption == 1) {
			debugEnabled = true;
		} else {
			debugEnabled = false;
		}
		TileMap.simpleMode = config.getInt("MAP_BUF_BG2", 0) == 1;
	}

	public static GameCanvas getInstance() {
		return instance;
	}

	/**
	 * From here on getInstance returns this canvas. frameDelay takes the configured default only
	 * here, so a later change to frameDelay is not reset.
	 */
	public GameCanvas() {
		instance = this;
		loadConfig();
		setFullScreenMode(true);
		frameDelay = defaultFrameDelay;
		frameCount = 0;
		screen = new GameGraphics(screenWidth, screenHeight);
	}

	/**
	 * Each frame paints synchronously, then sleeps for whatever is left of frameDelay. With
	 * frameDelay 34 and a 20 ms frame, it sleeps 14 ms. A frame that overruns only yields, so the
	 * frame rate drops instead of catching up. A thread that stop() has replaced, even by a start()
	 * that came while it slept, leaves the loop.
	 */
	public void run() {
		while (running && loopThread == Thread.currentThread()) {
			if (debugEnabled) {
				// Once 1000 ms have passed since lastSecondStart, fps takes the number of frames
				// counted since then and the count restarts; otherwise this frame is counted.
				if (System.currentTimeMillis() - lastSecondStart >= 1000L) {
					lastSecondStart = System.currentTimeMillis();
					fps = framesThisSecond;
					framesThisSecond = 0L;
				} else {
					framesThisSecond += 1L;
				}
			}

			long startTime = System.currentTimeMillis();

			// repaint followed by serviceRepaints makes paint, and with it update(), finish before
			// the frame is timed.
			repaintNow();

			frameCount++;

			lastFrameTime = System.currentTimeMillis() - startTime;
			if (lastFrameTime < frameDelay) {
				try {
					Thread.sleep(frameDelay - lastFrameTime);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			} else {
				Thread.yield();
			}

			elapsedTime += frameDelay;
		}
		if (exitRequested) {
			if (openUrlOnExit) {
				// Any exception from platformRequest is dropped so that KApp.exit is still
				// reached.
				try {
					KApp.getInstance()
							.platformRequest(exitUrl);
				} catch (Exception ex) {
				}
			}
			KApp.exit(0);
		}
	}

	public long getLastFrameTime() {
		return lastFrameTime;
	}

	public long getElapsedTime() {
		return elapsedTime;
	}

	public void setFrameCount(int frameCount) {
		this.frameCount = frameCount;
	}

	public int getFrameCount() {
		return frameCount;
	}

	public void start() {
		// Does nothing while running, so each start makes at most one thread; it also restarts the
		// one-second fps window.
		if (!running) {
			running = true;
			loopThread = new Thread(this);
			lastSecondStart = System.currentTimeMillis();
			loopThread.start();
		}
	}

	public void toggle() {
		if (running)
			stop();
		else
			start();
	}

	/**
	 * The loop thread finishes its current frame and then leaves at the next check, since it is no
	 * longer loopThread.
	 */
	public void stop() {
		if (running) {
			running = false;
			loopThread = null;
		}
	}

	/**
	 * The loop thread reads exitRequested only after it leaves its while loop, so the flag is set
	 * before the loop is stopped.
	 */
	public void exit() {
		exitRequested = true;
		stop();
	}

	/**
	 * Static, so every instance reads and writes the same value.
	 */
	public static void setSharedValue(int value) {
		sharedValue = value;
	}

	public int getSharedValue() {
		return sharedValue;
	}

	/**
	 * Called from paint before update(). A key pressed and released between two frames shows as
	 * both pressed and released in the next frame, while heldKeys shows it as up.
	 */
	public void latchKeyState() {
		pressedKeys = pressedBuffer;
		heldKeys = currentKeys;
		releasedKeys = releasedBuffer;
		repeatedKeys = repeatedBuffer;
		pressedBuffer = 0;
		releasedBuffer = 0;
		repeatedBuffer = 0;
	}

	public abstract void update();

	/**
	 * Clears to opaque black, latches keys and runs update() on every paint, so any repaint
	 * advances the game by one update, not only those from the loop.
	 */
	public void paint(Graphics graphics) {
		screen.setGraphics(graphics);
		screen.fillWith(0xFF000000);
		screen.setFont(GameUtils.getFont());
		latchKeyState();
		update();

		if (debugEnabled) {
			screen.resetClip();
			// Memory rows sit 14 pixels apart below the fps line, with labels at x 2 and values 35
			// pixels to their right. Each value is shown in kilobytes through
			// GameUtils.formatRatio with the divisor 1024.
			long totalMemory = Runtime.getRuntime().totalMemory();
			long freeMemory = Runtime.getRuntime().freeMemory();
			long usedMemory = totalMemory - freeMemory;
			int x = 2;
			int y = 0;
			int step = 14;
			int valueX = 35;

			// The fps figure is drawn through the raw Graphics, not through screen.
			graphics.drawString(new StringBuffer().append("").append(fps).toString(), x, y, Graphics.LEFT | Graphics.TOP);

			y += step;
			screen.drawOutlinedString("Total:", x, y, Graphics.LEFT | Graphics.TOP, 0xFFFFFFFF, 0);
			screen.drawOutlinedString(
					new StringBuffer().append(GameUtils.formatRatio(totalMemory, 1024L)).append("k").toString(),
					x + valueX, y, Graphics.LEFT | Graphics.TOP, 0xFFFFFFFF, 0);

			y += step;
			screen.drawOutlinedString("Free:", x, y, Graphics.LEFT | Graphics.TOP, 0xFFFFFFFF, 0);
			screen.drawOutlinedString(
					new StringBuffer().append(GameUtils.formatRatio(freeMemory, 1024L)).append("k").toString(),
					x + valueX, y, Graphics.LEFT | Graphics.TOP, 0xFFFFFFFF, 0);

			y += step;
			screen.drawOutlinedString("Use:", x, y, Graphics.LEFT | Graphics.TOP, 0xFFFFFFFF, 0);
			screen.drawOutlinedString(
					new StringBuffer().append(GameUtils.formatRatio(usedMemory, 1024L)).append("k").toString(),
					x + valueX, y, Graphics.LEFT | Graphics.TOP, 0xFFFFFFFF, 0);
		}

		// Counts painted frames toward fps whether or not debug is on, using the same one-second
		// window rule as the loop.
		if (System.currentTimeMillis() - lastSecondStart >= 1000L) {
			lastSecondStart = System.currentTimeMillis();
			fps = framesThisSecond;
			framesThisSecond = 0L;
		} else {
			framesThisSecond += 1L;
		}
	}

	public void repaintNow() {
		super.repaint();
		super.serviceRepaints();
	}

	public static GameGraphics getScreen() {
		return screen;
	}

	/**
	 * Reports the configured size, not the device size, so layout follows WIDTH and HEIGHT from
	 * the config.
	 */
	public int getWidth() {
		return screenWidth;
	}

	public static int getScreenWidth() {
		return screenWidth;
	}

	public int getHeight() {
		return screenHeight;
	}

	public static int getScreenHeight() {
		return screenHeight;
	}

	/**
	 * Resets the clip to the full screen, then fills with whatever color screen currently holds.
	 */
	public void clearScreen() {
		screen.setClip(0, 0, screenWidth, screenHeight);
		screen.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Puts the previous color back afterwards; the clip is left at the full screen.
	 */
	public void clearScreenWithColor(int color) {
		int originalColor = screen.getColor();
		screen.setColor(color);
		screen.setClip(0, 0, screenWidth, screenHeight);
		screen.fillRect(0, 0, screenWidth, screenHeight);
		screen.setColor(originalColor);
	}

	public void resetScreenClip() {
		screen.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Sets the bit of the first index whose code matches, so if two indices share a code only the
	 * earlier one is set. An unmatched code changes no bits but still reaches onKeyPressed.
	 */
	public void keyPressed(int keyCode) {
		int previousState = currentKeys;
		if (keyCode == keyCodes[KEY_0_INDEX]) {
			currentKeys |= KEY_0_FLAG;
		} else if (keyCode == keyCodes[KEY_1_INDEX]) {
			currentKeys |= KEY_1_FLAG;
		} else if (keyCode == keyCodes[KEY_2_INDEX]) {
			currentKeys |= KEY_2_FLAG;
		} else if (keyCode == keyCodes[KEY_3_INDEX]) {
			currentKeys |= KEY_3_FLAG;
		} else if (keyCode == keyCodes[KEY_4_INDEX]) {
			currentKeys |= KEY_4_FLAG;
		} else if (keyCode == keyCodes[KEY_5_INDEX]) {
			currentKeys |= KEY_5_FLAG;
		} else if (keyCode == keyCodes[KEY_6_INDEX]) {
			currentKeys |= KEY_6_FLAG;
		} else if (keyCode == keyCodes[KEY_7_INDEX]) {
			currentKeys |= KEY_7_FLAG;
		} else if (keyCode == keyCodes[KEY_8_INDEX]) {
			currentKeys |= KEY_8_FLAG;
		} else if (keyCode == keyCodes[KEY_9_INDEX]) {
			currentKeys |= KEY_9_FLAG;
		} else if (keyCode == keyCodes[KEY_STAR_INDEX]) {
			currentKeys |= KEY_STAR_FLAG;
		} else if (keyCode == keyCodes[KEY_POUND_INDEX]) {
			currentKeys |= KEY_POUND_FLAG;
		} else if (keyCode == keyCodes[KEY_UP_INDEX]) {
			currentKeys |= KEY_UP_FLAG;
		} else if (keyCode == keyCodes[KEY_DOWN_INDEX]) {
			currentKeys |= KEY_DOWN_FLAG;
		} else if (keyCode == keyCodes[KEY_LEFT_INDEX]) {
			currentKeys |= KEY_LEFT_FLAG;
		} else if (keyCode == keyCodes[KEY_RIGHT_INDEX]) {
			currentKeys |= KEY_RIGHT_FLAG;
		} else if (keyCode == keyCodes[KEY_OK_INDEX]) {
			currentKeys |= KEY_OK_FLAG;
		} else if (keyCode == keyCodes[KEY_SELECT_INDEX]) {
			currentKeys |= KEY_SELECT_FLAG;
		} else if (keyCode == keyCodes[KEY_BACK_INDEX]) {
			currentKeys |= KEY_BACK_FLAG;
		}
		// Keeps only bits that were clear before and are set now. With KEY_1 down (previous 0x4),
		// pressing 2 makes current 0xC; the XOR gives 0x8 and the mask leaves 0x8, which is
		// KEY_2_FLAG. Pressing a key that is already down adds nothing.
		pressedBuffer |= ((currentKeys ^ previousState) & ~previousState);
		onKeyPressed(keyCode);
	}

	public void keyReleased(int keyCode) {
		int previousState = currentKeys;
		if (keyCode == keyCodes[KEY_0_INDEX]) {
			currentKeys &= ~KEY_0_FLAG;
		} else if (keyCode == keyCodes[KEY_1_INDEX]) {
			currentKeys &= ~KEY_1_FLAG;
		} else if (keyCode == keyCodes[KEY_2_INDEX]) {
			currentKeys &= ~KEY_2_FLAG;
		} else if (keyCode == keyCodes[KEY_3_INDEX]) {
			currentKeys &= ~KEY_3_FLAG;
		} else if (keyCode == keyCodes[KEY_4_INDEX]) {
			currentKeys &= ~KEY_4_FLAG;
		} else if (keyCode == keyCodes[KEY_5_INDEX]) {
			currentKeys &= ~KEY_5_FLAG;
		} else if (keyCode == keyCodes[KEY_6_INDEX]) {
			currentKeys &= ~KEY_6_FLAG;
		} else if (keyCode == keyCodes[KEY_7_INDEX]) {
			currentKeys &= ~KEY_7_FLAG;
		} else if (keyCode == keyCodes[KEY_8_INDEX]) {
			currentKeys &= ~KEY_8_FLAG;
		} else if (keyCode == keyCodes[KEY_9_INDEX]) {
			currentKeys &= ~KEY_9_FLAG;
		} else if (keyCode == keyCodes[KEY_STAR_INDEX]) {
			currentKeys &= ~KEY_STAR_FLAG;
		} else if (keyCode == keyCodes[KEY_POUND_INDEX]) {
			currentKeys &= ~KEY_POUND_FLAG;
		} else if (keyCode == keyCodes[KEY_UP_INDEX]) {
			currentKeys &= ~KEY_UP_FLAG;
		} else if (keyCode == keyCodes[KEY_DOWN_INDEX]) {
			currentKeys &= ~KEY_DOWN_FLAG;
		} else if (keyCode == keyCodes[KEY_LEFT_INDEX]) {
			currentKeys &= ~KEY_LEFT_FLAG;
		} else if (keyCode == keyCodes[KEY_RIGHT_INDEX]) {
			currentKeys &= ~KEY_RIGHT_FLAG;
		} else if (keyCode == keyCodes[KEY_OK_INDEX]) {
			currentKeys &= ~KEY_OK_FLAG;
		} else if (keyCode == keyCodes[KEY_SELECT_INDEX]) {
			currentKeys &= ~KEY_SELECT_FLAG;
		} else if (keyCode == keyCodes[KEY_BACK_INDEX]) {
			currentKeys &= ~KEY_BACK_FLAG;
		}
		// Keeps only bits that were set before and are clear now, so releasing a key that was not
		// down adds nothing.
		releasedBuffer |= ((currentKeys ^ previousState) & previousState);
		onKeyReleased(keyCode);
	}

	/**
	 * Repeats go straight into repeatedBuffer and leave currentKeys alone, so a repeat never
	 * counts as a new press.
	 */
	public void keyRepeated(int keyCode) {
		if (keyCode == keyCodes[KEY_0_INDEX]) {
			repeatedBuffer |= KEY_0_FLAG;
		} else if (keyCode == keyCodes[KEY_1_INDEX]) {
			repeatedBuffer |= KEY_1_FLAG;
		} else if (keyCode == keyCodes[KEY_2_INDEX]) {
			repeatedBuffer |= KEY_2_FLAG;
		} else if (keyCode == keyCodes[KEY_3_INDEX]) {
			repeatedBuffer |= KEY_3_FLAG;
		} else if (keyCode == keyCodes[KEY_4_INDEX]) {
			repeatedBuffer |= KEY_4_FLAG;
		} else if (keyCode == keyCodes[KEY_5_INDEX]) {
			repeatedBuffer |= KEY_5_FLAG;
		} else if (keyCode == keyCodes[KEY_6_INDEX]) {
			repeatedBuffer |= KEY_6_FLAG;
		} else if (keyCode == keyCodes[KEY_7_INDEX]) {
			repeatedBuffer |= KEY_7_FLAG;
		} else if (keyCode == keyCodes[KEY_8_INDEX]) {
			repeatedBuffer |= KEY_8_FLAG;
		} else if (keyCode == keyCodes[KEY_9_INDEX]) {
			repeatedBuffer |= KEY_9_FLAG;
		} else if (keyCode == keyCodes[KEY_STAR_INDEX]) {
			repeatedBuffer |= KEY_STAR_FLAG;
		} else if (keyCode == keyCodes[KEY_POUND_INDEX]) {
			repeatedBuffer |= KEY_POUND_FLAG;
		} else if (keyCode == keyCodes[KEY_UP_INDEX]) {
			repeatedBuffer |= KEY_UP_FLAG;
		} else if (keyCode == keyCodes[KEY_DOWN_INDEX]) {
			repeatedBuffer |= KEY_DOWN_FLAG;
		} else if (keyCode == keyCodes[KEY_LEFT_INDEX]) {
			repeatedBuffer |= KEY_LEFT_FLAG;
		} else if (keyCode == keyCodes[KEY_RIGHT_INDEX]) {
			repeatedBuffer |= KEY_RIGHT_FLAG;
		} else if (keyCode == keyCodes[KEY_OK_INDEX]) {
			repeatedBuffer |= KEY_OK_FLAG;
		} else if (keyCode == keyCodes[KEY_SELECT_INDEX]) {
			repeatedBuffer |= KEY_SELECT_FLAG;
		} else if (keyCode == keyCodes[KEY_BACK_INDEX]) {
			repeatedBuffer |= KEY_BACK_FLAG;
		}
		onKeyRepeated(keyCode);
	}

	/**
	 * keyIndex must be one of the index constants, 0 to 18; any other value throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static int getKeyCodeAt(int keyIndex) {
		return keyCodes[keyIndex];
	}

	public abstract void onKeyPressed(int keyCode);

	public abstract void onKeyReleased(int keyCode);

	public abstract void onKeyRepeated(int keyCode);

	/**
	 * True during the frame after the press was latched, unless it was consumed. Pass a COMBO or
	 * an ORed mask to test several keys at once.
	 */
	public static boolean isPressed(int keyFlag) {
		return (keyFlag & pressedKeys) != 0;
	}

	public static boolean isHeld(int keyFlag) {
		return (keyFlag & heldKeys) != 0;
	}

	/**
	 * Same test as isPressed.
	 */
	public static boolean isPressedNow(int keyFlag) {
		return (keyFlag & pressedKeys) != 0;
	}

	/**
	 * True if any key in the mask was newly pressed or still down at the last latch.
	 */
	public static boolean isPressedOrHeld(int keyFlag) {
		return (keyFlag & (pressedKeys | heldKeys)) != 0;
	}

	/**
	 * Removes the masked keys from every press, hold and release set and buffer, so they read as
	 * up until pressed again. Repeat bits are left in place.
	 */
	public static void consumeKeys(int keyFlag) {
		pressedKeys &= ~keyFlag;
		pressedBuffer &= ~keyFlag;
		heldKeys &= ~keyFlag;
		currentKeys &= ~keyFlag;
		releasedKeys &= ~keyFlag;
		releasedBuffer &= ~keyFlag;
	}

	/**
	 * Works like consumeKeys for every key at once; the repeat state is kept.
	 */
	public static void clearKeyState() {
		pressedKeys = 0;
		pressedBuffer = 0;
		heldKeys = 0;
		currentKeys = 0;
		releasedKeys = 0;
		releasedBuffer = 0;
	}

	public static boolean anyPressed() {
		return pressedKeys != 0;
	}

	public static boolean anyHeld() {
		return heldKeys != 0;
	}

	public static boolean anyReleased() {
		return releasedKeys != 0;
	}

	public static boolean anyKeyActive() {
		return pressedKeys != 0 || heldKeys != 0;
	}

	/**
	 * repeatedKeys holds the repeats latched at the start of the current paint.
	 */
	public static boolean isRepeated(int keyFlag) {
		return (repeatedKeys & keyFlag) != 0;
	}

	public static void setDebugEnabled(boolean enabled) {
		debugEnabled = enabled;
	}

	public static boolean isDebugEnabled() {
		return debugEnabled;
	}

	/**
	 * Does what consumeKeys does and also clears the repeat bits; it acts on the shared static
	 * state even though it is called on an instance.
	 */
	public void consumeKeyBits(int keyFlag) {
		pressedKeys &= ~keyFlag;
		pressedBuffer &= ~keyFlag;
		heldKeys &= ~keyFlag;
		currentKeys &= ~keyFlag;
		releasedKeys &= ~keyFlag;
		releasedBuffer &= ~keyFlag;
		repeatedKeys &= ~keyFlag;
		repeatedBuffer &= ~keyFlag;
	}

	/**
	 * Also zeroes the repeat state, which clearKeyState keeps.
	 */
	public void clearAllKeyState() {
		pressedKeys = 0;
		pressedBuffer = 0;
		heldKeys = 0;
		currentKeys = 0;
		releasedKeys = 0;
		releasedBuffer = 0;
		repeatedKeys = 0;
		repeatedBuffer = 0;
	}

	public boolean hasRepeated() {
		return repeatedKeys != 0;
	}
}
