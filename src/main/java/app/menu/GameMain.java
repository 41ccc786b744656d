/*
 * Runs the game's main canvas. Each frame, update() takes the screen graphics, advances logic in
 * updateGame() and then paints with render(), and both switch on the shared state value inherited
 * from GameCanvas to pick the party menu, shop, task menu, map, battle, logo or startup screen.
 * Scripts steer the game by calling onEvent with a command name whose arguments are popped off the
 * script's stack. Commands that wait on the player suspend the script with setRunning(false) and
 * hand it to a dialogue, shop, message box or battle to resume later. Startup walks a shared
 * initStep counter across initMenuImages and advanceInitStep, one or two steps a frame. Party
 * members, inventories and settings live in fields that saveSettings, loadSettings, saveRole and
 * loadRole mirror into RecordFile stores.
 */
package app.menu;

import RenroNex.DataPair;
import RenroNex.DebugLog;
import RenroNex.EventHandler;
import RenroNex.GameCanvas;
import RenroNex.GameGraphics;
import RenroNex.GameImage;
import RenroNex.GameUtils;
import RenroNex.RecordFile;
import RenroNex.ResourceIndex;
import app.battle.BattleScreen;
import app.battle.FightPanel;
import app.game.GameState;
import app.game.ScriptPlayer;
import app.game.SplashSequence;
import app.game.TextResolver;
import app.gamedb.EquipmentRecord;
import app.gamedb.FightScreen;
import app.gamedb.ItemBag;
import app.gamedb.PhysicsEntry;
import app.gamedb.SaveManager;
import app.gamedb.WeightedIntMap;
import app.task.TaskManager;
import app.ui.Hero;
import game.gauge.GaugeController;
import game.gauge.GaugeFactory;
import script.ScriptCallHandler;
import script.ScriptListener;
import script.ScriptPool;
import script.ScriptRunner;
import tilemap.TileMap;
import ui.Window;
import ui.WindowSkin;
import ui.dialog.DialogBox;
import ui.dialog.TextLabel;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Script commands arrive through onEvent(ScriptRunner, String) because initGame registers this
 * object with the script pool as "main". Numeric events from the dialogue box and the logo
 * sequence, which both get this object as their listener, arrive through onEvent(int, int, int,
 * int, String, Object).
 */
public class GameMain extends GameCanvas implements ScriptListener, EventHandler
{

	/**
	 * Values of the shared state that updateGame and render switch on. The switches also use bare
	 * numbers: 3 is the party menu driven by battleController and 4 is the shop driven by
	 * shopController.
	 */
	public static final int STATE_MAP = 2;
	public static final int STATE_SAVE_LOAD = 6;
	public static final int STATE_DIALOGUE = 7;
	public static final int STATE_FIGHT = 8;
	public static final int STATE_LOGO = 9;
	public static final int STATE_NONE = 0;
	/**
	 * Has the same value as STATE_BATTLE_LOADING, so it selects the battle loading cases in both
	 * switches.
	 */
	public static final int STATE_LOADING = 10;

	/**
	 * One pool for the whole game, fetched through ScriptPool.getInstance(). initGame registers
	 * listeners on it under the names main, temp, map, event, taskMenu and task, and
	 * advanceInitStep adds menu.
	 */
	private static ScriptPool scriptManager;
	/**
	 * The script waiting on the player. toDialogue, toSelectDialogue, toPlayEffect and setBackStr
	 * store their caller here, and the selection event and the background-text scroll resume it
	 * with setRunning(true).
	 */
	public static ScriptRunner currentScript;
	private MapController map;
	private int frameTick;
	/**
	 * Shared dialogue box; its events come back to this object through setEventListener in
	 * initGame.
	 */
	public static DialogBox dialogue;
	/**
	 * Value from the last selection event (type 10, status 1), handed back to scripts by
	 * getSelect.
	 */
	private int selectedIndex;
	public ScriptPlayer animation;
	/**
	 * True while a dialogue or message box holds a suspended script. updateGame ignores the map
	 * menu keys while it is set, and finishDialogue clears it.
	 */
	public static boolean waitingDialogue;

	/**
	 * Registered as the "event" listener and also used by the dialogue box for text lookup.
	 */
	private GameState eventManager;
	/**
	 * Drawn over every state in render; toCue and showCue set its text and frame count.
	 */
	private TextLabel cueBox;
	private ScriptCallHandler tempResource;
	public static String mapName = "";
	private TextLabel mapNameBox;

	private static GaugeController infoPanel;

	/**
	 * While backgroundOpen is true, render covers whatever the current state drew with a
	 * full-screen fill of backgroundColor, plus any scrolling backgroundText on top.
	 */
	private static int backgroundColor;
	private static boolean backgroundOpen;

	public static MusicPlayer audioPlayer;
	private SplashSequence logoScreen;

	/**
	 * Graphics for the frame in progress, refreshed from getScreen() at the start of every
	 * update().
	 */
	GameGraphics graphics;
	/**
	 * State of the setTempImage overlay. tempImage is drawn at tempImageX, tempImageY while
	 * tempImageShowing holds, tempImageCounter counts frames against tempImageLimit, and
	 * tempScript is the script resumed when the image goes away.
	 */
	ScriptRunner tempScript;
	GameImage tempImage;
	short tempImageX;
	short tempImageY;
	short tempImageCounter;

	short tempImageLimit;
	boolean tempImageShowing;
	/**
	 * When false, toFight returns at once and no encounter starts.
	 */
	public static boolean fightEnabled = true;

	public static final byte ROLE_ADD_MAGIC = 3;

	public static final byte ROLE_ADD_ITEM = 4;
	public static final byte ROLE_EQUIP = 5;
	public static final byte ACTION_FIGHT_END = 11;
	public static final byte STATE_BATTLE_LOADING = 10;
	public static final byte STATE_BATTLE = 15;
	public static final byte ACTION_STATE_TWELVE = 12;
	public static final byte STATE_MAIN_MENU = 14;
	public static final byte STATE_MUSIC_PROMPT = 16;
	public static final byte ACTION_STATE_TWENTY = 20;
	public static final byte STATE_STARTUP = 21;
	public static final byte STATE_TASK_MENU = 23;
	public static final byte STATE_MAP_LOADING = 33;
	/**
	 * Base text of the map loading label. render replaces it with the same text plus one, two or
	 * three dots as loadingTick advances.
	 */
	public String loadingText = "\u52a0\u8f7d\u4e2d";
	/**
	 * Frames painted in STATE_MAP_LOADING; the loadMap command zeroes it.
	 */
	public int loadingTick;
	/**
	 * Scale factors that scripts set and read; saveSettings stores both in the settings record.
	 */
	public static int expMultiple = 1;
	public static int moneyMultiple = 1;
	/**
	 * Only passes through the settings record: saveSettings writes it and loadSettings reads it
	 * back.
	 */
	public static int saveVersion = 1;




	/**
	 * Script-controlled flag stored in the settings record; setCanArchive writes it and
	 * getCanArchive reads it.
	 */
	public static boolean canArchive = false;
	/**
	 * Target volume. updateGame pushes it to the player whenever the player's volume differs.
	 */
	public static int soundVolume = 50;

	/**
	 * Set by the answer given at the music prompt.
	 */
	public static boolean musicEnabled = false;

	/**
	 * Last name passed to playBgm, played again by setPaused(false).
	 */
	public static String currentBgm;
	PartyMenuScreen battleController;
	ShopScreen shopController;
	TaskScreen taskMenu;
	public static TaskManager taskSystem;
	static MessageBox messageBox;
	MenuScreen mainMenu;
	/**
	 * Party of three slots indexed by formation position, where a null entry is an empty slot.
	 * addRole refuses a role whose id is already present, and also refuses when no slot is free.
	 */
	public FightScreen[] roles = new FightScreen[3];
	/**
	 * roleItems holds two kinds of counts (entries and items) and equipItems holds equipment
	 * counts. Scripts read and change them through getRoleResNum and NpcPropObtain.
	 */
	public static ItemBag roleItems;
	public static WeightedIntMap equipItems;
	public static SaveManager saveManager;
	/**
	 * Set to this canvas in initGame and returned by getInstance2.
	 */
	public static GameMain instance2;
	BattleScreen fight;
	/**
	 * Step counter for staged startup. initMenuImages acts on the even values 2 to 10, and
	 * advanceInitStep does its own work at 13, 15, 17 and 23. During STATE_BATTLE_LOADING it is
	 * compared against 1 and 23, and it is set back to 0 when the battle begins.
	 */
	public int initStep = 0;
	public static long lastTick;
	/**
	 * Reported to scripts by getFightIsWin.
	 */
	public boolean fightWon;
	/**
	 * render creates loadingSprite on first use for the loading screens, and it is dropped when
	 * battle loading ends, so the next loading screen creates it again.
	 */
	DataPair fightSprite;
	DataPair loadingSprite;
	/**
	 * Shared window skins and images, filled by initGame and in stages by initMenuImages;
	 * disposeMenuImages calls initialize on four of the skins.
	 */
	public static WindowSkin frameLarge;
	public static WindowSkin optionMenuConfig;
	public static WindowSkin frameBorder;
	public static WindowSkin optionBgConfig;
	public static WindowSkin frameSmall;
	public static WindowSkin frameSmallAlt;
	public static GameImage uiBackground;
	public static GameImage numberImage;
	public static GameImage hpMpFrame;
	public static GameImage iconHp;
	public static GameImage iconMp;
	public static GameImage buttonUp;
	public static GameImage buttonDown;
	public static DataPair arrowLeft;
	public static DataPair arrowRight;
	public static GameImage buttonOk;
	public static GameImage buttonCancel;
	public static GameImage fontZi1;
	public static GameImage fontZi2;
	public static GameImage fontZi3;
	public static GameImage fontZi4;
	public static GameImage fontZi5;
	public static GameImage fontZi6;
	/**
	 * Names of RecordFile stores. noteKey holds the settings record and roleKey is the prefix of
	 * each role record. resetGameData appends "a" to roleKey on every new game, so "role3" becomes
	 * "role3a" and loadRole no longer finds roles saved in an earlier game.
	 */
	public static String tollGateKey = "tollGate13";
	public static String noteKey = "note13";
	public static String saveKey = "save3";
	public static String rmsKey = "rms3";
	public static String roleKey = "role3";
	public static Font defaultFont = Font.getFont(0, 0,
			Font.SIZE_SMALL);
	/**
	 * While true, updateGame does nothing except wait for a key press to unpause.
	 */
	public static boolean paused;
	/**
	 * Set by toDialogue when a speaker is named. The next selection event clears that speaker's
	 * effect: the hero's when the target is "0", otherwise the effect of the NPC with that name.
	 */
	public boolean dialogueChoice;
	public String dialogueTarget;
	/**
	 * Script-controlled flag stored in the settings record; setGate writes it and getGate reads
	 * it.
	 */
	public static boolean gateOpen;
	/**
	 * Scrolling text drawn over the background fill. Its position, its colour and the speed
	 * settings textSpeedStep and textSpeedInterval all come from setBackStr, and
	 * backgroundTextTick counts frames for the scroll in updateGame.
	 */
	public static String backgroundText;
	public static int backgroundTextTick = 0;
	public static int backgroundTextX = 10;
	public static int backgroundTextY = 10;
	/**
	 * Counter that scripts read and write; setSendCount2 also stores it in the settings record.
	 */
	public static int sendCount2;
	public static int backgroundTextRed;
	public static int backgroundTextGreen;
	public static int backgroundTextBlue;
	public static int textSpeedStep;
	public static int textSpeedInterval;

	/**
	 * The info panel is updated in updateGame and drawn in render only in STATE_MAP, so the gauge
	 * shows only while the map is the current state.
	 */
	public static final void showGauge(int id, int duration)
	{
		infoPanel.setGauge(GaugeFactory.create(id, duration));
		infoPanel.setEnabled(true);
	}

	public static String getMapName()
	{
		return mapName;
	}

	public static void setCurrentScript(ScriptRunner script)
	{
		currentScript = script;
	}

	public static void setWaitingDialogue(boolean value)
	{
		waitingDialogue = value;
	}

	/**
	 * initGame must run first because it creates scriptManager, which the next lines use.
	 * logoScreen must exist before the logo script runs, since the logo commands handled in
	 * onEvent act on it.
	 */
	public GameMain()
	{
		initGame();

		logoScreen = new SplashSequence();
		currentScript = scriptManager.createHandle("/sm/logo.s", this);
		currentScript.invokeByName("main", false);
	}

	/**
	 * Returns to the blank STATE_NONE, which render paints black. It also sets the save slot to 3,
	 * detaches the hero, releases map resources and resets the main menu cursor. The toBeginMenu
	 * command calls it.
	 */
	public void enterMainMenu()
	{
		resetGameState();
		saveManager.currentSlot = 3;
		map.setHero((Hero) null);
		map.releaseAll();
		mainMenu.resetCursor();
	}
	/**
	 * Called every frame in STATE_STARTUP right after initMenuImages. Starting from 0, a frame
	 * moves 0 to 1, 1 to 2, then 2 to 4 and so on up to 10 to 12 with both methods acting, then 12
	 * to 13, then one step a frame. Settings and roles are therefore set up at 13, the save
	 * manager and the party menu and shop screens at 17, and the main menu at 23.
	 */
	public void advanceInitStep()
	{
		if (this.initStep == 13)
		{
			loadSettings();
			roleItems = new ItemBag();
			equipItems = new WeightedIntMap();
			// Starts the party over with three empty slots and a fresh role in slot 0.
			this.roles = new FightScreen[3];
			this.roles[0] = new FightScreen();
			++this.initStep;
		}
		else if (this.initStep == 15)
		{
			++this.initStep;
		}
		else if (this.initStep == 17)
		{
			// Creates the save manager and the party menu and shop screens, then closes
			// RecordUtil's cached store.
			saveManager = new SaveManager(this);
			battleController = new PartyMenuScreen();
			shopController = new ShopScreen(this);
			RecordUtil.closeCachedStore();
			++this.initStep;
		}
		else if (this.initStep == 23)
		{
			// The main menu runs its own script and joins the pool as the "menu" listener.
			mainMenu = new MenuScreen(this, "/sm/mainmenu.s");
			scriptManager.addListener(mainMenu, "menu");
			++this.initStep;
		}
		else
		{
			++this.initStep;
		}
	}

	/**
	 * Starts a new game. Inventories and tasks are emptied, the party is cleared, money
	 * (FightScreen.hitCount, which getMoney reports) goes to 0, and role records move to a fresh
	 * key. addRole(66, -1) then takes the negative-level path, so role 66 is built fresh with
	 * addPoints(1) in slot 0 and no saved record is read.
	 */
	public void resetGameData()
	{

		roleItems.clear();
		GameMain.equipItems.clear();

		taskSystem.clear();
		this.roles = new FightScreen[3];
		GameMain.roleKey = (new StringBuffer(GameMain.roleKey))
				.append("a").toString();
		FightScreen.hitCount = 0;
		addRole(66, -1);


		RecordUtil.closeCachedStore();
	}

	public MapController getMap()
	{
		return map;
	}

	/**
	 * Same pool fetch and resume as the start of initGame, without registering any listeners.
	 */
	public void initScriptManager()
	{
		scriptManager = ScriptPool.getInstance();
		scriptManager.resume();
	}

	/**
	 * Order matters here. eventManager must exist before the dialogue that uses it for text
	 * lookup, and optionMenuConfig must be loaded before optionBgConfig is built from it and given
	 * to the name and cue boxes.
	 */
	public void initGame()
	{
		instance2 = this;
		scriptManager = ScriptPool.getInstance();
		scriptManager.resume();
		scriptManager.addListener(this, "main");

		tempResource = new ScriptCallHandler();
		scriptManager.addListener(tempResource, "temp");
		map = new MapController();
		scriptManager.addListener(map, "map");
		eventManager = new GameState();
		scriptManager.addListener(eventManager, "event");

		optionMenuConfig = new WindowSkin();
		optionMenuConfig.load("/menu/xuanxiang.ini");

		optionBgConfig = new WindowSkin(optionMenuConfig);

		uiBackground = GameUtils.loadImage("/fightUI/dihua.png");

		dialogue = new DialogBox();
		dialogue.setTextLookup(eventManager);
		dialogue.loadConfig("/Dialogue.ini");
		dialogue.setSelectIndex(10);
		dialogue.setEventListener(this);
		// The dialogue starts paused; toDialogue and toSelectDialogue unpause it when they show
		// text.
		dialogue.setPaused(true);

		animation = new ScriptPlayer();

		Font f = Font.getFont(0, 0, Font.SIZE_SMALL);
		// The map name box sits 40 px in from each side and 10 px from the top, and is one
		// small-font line plus 12 px tall. On a 240 px wide screen it is 160 px wide.
		mapNameBox = new TextLabel((40), (10), getWidth() - (80),
				f.getHeight() + (12));
		mapNameBox.setResource(optionBgConfig);
		// The cue box (toCue, showCue) sits under the map name, as wide as the screen less 20 px a side.
		cueBox = new TextLabel((20), (40), getWidth() - (40),
				f.getHeight() + (12));
		cueBox.setResource(optionBgConfig);

		// The panel that showGauge fills.
		infoPanel = new GaugeController();

		taskMenu = new TaskScreen();

		scriptManager.addListener(taskMenu, "taskMenu");

		// Used for item notices, toCueRim and the pause message. render updates and paints it
		// every frame, after the dialogue, animation and cue box.
		messageBox = new MessageBox();

		taskSystem = new TaskManager();
		scriptManager.addListener(taskSystem, "task");
		audioPlayer = MusicPlayer.getInstance();

	}

	/**
	 * Same effect as the toCue command, for Java callers. The duration is a frame count, since
	 * render ticks the box once per frame.
	 */
	public void showCue(String message, int duration)
	{
		cueBox.setText(message);
		cueBox.setRemainingFrames(duration);
	}

	/**
	 * Sets the shared state to STATE_NONE, where the updateGame switch runs no screen and render
	 * paints black.
	 */
	public static void resetGameState()
	{
		GameCanvas.sharedValue = STATE_NONE;
	}

	/**
	 * Trims whitespace from both ends, so a script path with stray spaces still names the same
	 * resource. A null path throws NullPointerException.
	 */
	public static ScriptRunner loadScriptTrimmed(String path,
			ScriptListener listener)
	{
		path = path.trim();

		return scriptManager.createHandle(path, listener);
	}

	public void hookEmpty()
	{
		;
	}

	/**
	 * Untrimmed variant: the path goes to the pool exactly as given.
	 */
	public static final ScriptRunner loadScript(String path,
			ScriptListener listener)
	{
		return scriptManager.createHandle(path, listener);
	}

	/**
	 * One frame: logic first, then painting, so render shows the state updateGame just left. The
	 * clip is reset afterwards so the next frame starts unclipped.
	 */
	public void update()
	{
		this.graphics = getScreen();

		updateGame();

		render(this.graphics);

		this.graphics.resetClip();
	}

	/**
	 * Order each frame: the pause check, the volume sync, script pumping, the per-state screen
	 * update, then the background-text scroll. Scripts are pumped before the switch, so a state a
	 * command sets during pumping is updated in the same frame.
	 */
	public void updateGame()
	{
		if (paused)
		{
			// Any key ends the pause, but this frame is still skipped.
			if (anyPressed())
			{
				setPaused(false);
			}

			return;
		}

		// Reapplies soundVolume whenever the player's volume differs. Pausing mutes the player
		// without touching soundVolume, and the early return above keeps this check from undoing
		// that mute.
		if (audioPlayer.getVolume() != soundVolume)
		{
			setVolume(soundVolume);
		}

		scriptManager.resume();
		scriptManager.pumpHandles();

		switch (getSharedValue())
		{
		case STATE_TASK_MENU:
			this.taskMenu.update();

			break;
		case STATE_MAP:
			this.map.updateGameState();
			infoPanel.update();
			// The menu keys are ignored while a dialogue waits, while map control is off, or
			// while the map is in state 1 (STATE_SCRIPT).
			if ((waitingDialogue) || (!this.map.isControlEnabled())
					|| (this.map.gameState == MapController.STATE_SCRIPT))
			{
				break;
			}

			// Menu keys on the map. 1 or select opens the party menu fresh, back or 3 opens its
			// system page, and 7 opens its task page; the last two set returnToField. Each of
			// these switches to state 3, while 9 does nothing.
			if ((isPressed(KEY_1_FLAG)) || (isPressed(KEY_SELECT_FLAG)))
			{
				this.battleController.reset();
				setSharedValue(3);
			}
			else if ((isPressed(KEY_BACK_FLAG)) || (isPressed(KEY_3_FLAG)))
			{
				this.battleController.reset();
				this.battleController.enterSystem(true);

				this.battleController.returnToField = true;
				setSharedValue(3);
			}
			else if (isPressed(KEY_7_FLAG))
			{
				this.battleController.reset();
				this.battleController.enterTasks();

				this.battleController.returnToField = true;
				setSharedValue(3);
			}
			else if (isPressed(KEY_9_FLAG))
			{
			}
			break;
		// Select turns music on at soundVolume, or at 50 when that is 0 or below, so an earlier
		// muted setting still gives sound. Any other key turns music off and mutes. Either way
		// staged startup begins.
		case STATE_MUSIC_PROMPT:
			if (isPressed(KEY_SELECT_FLAG))
			{
				if (soundVolume <= 0)
				{
					soundVolume = 50;
				}

				musicEnabled = true;
				setVolume(soundVolume);
				setSharedValue(STATE_STARTUP);
			}
			else if (anyPressed())
			{
				musicEnabled = false;
				setVolume(0);
				setSharedValue(STATE_STARTUP);
			}

			break;
		case STATE_MAP_LOADING:
			break;
		// Both stage methods run each frame; advanceInitStep describes the step sequence.
		case STATE_STARTUP:
			initMenuImages();
			advanceInitStep();
			break;
		case ACTION_STATE_TWELVE:
			break;
		case ACTION_FIGHT_END:
			break;
		// The battle screen loads here while render shows the loading sprite. At initStep 1 the
		// message box duration is set to 1 before the battle's update runs.
		case STATE_BATTLE_LOADING:
			if (this.initStep == 1)
			{
				messageBox.durationMs = 1;
			}

			this.fight.update();

			// Once initStep reaches 23 the battle starts, initStep goes back to 0 for the next
			// use, and both sprites are dropped so render recreates the loading sprite next time.
			if (this.initStep >= 23)
			{
				setSharedValue(STATE_BATTLE);
				this.initStep = 0;
				this.fightSprite = null;
				this.loadingSprite = null;
			}

			break;
		case STATE_BATTLE:
			this.fight.updateBattle();
			break;
		case STATE_MAIN_MENU:
			this.mainMenu.update();
			break;
		case 6:
			break;
		case 3:
			this.battleController.update();
			break;
		case STATE_LOGO:
			this.logoScreen.updateSequence();
			break;
		case 4:
			this.shopController.update();
			break;
		case 5:
		case 7:
		case 8:
		}

		// Scrolls the background text upward. Every textSpeedInterval frames Y drops by
		// textSpeedStep, and while the OK combination is held it drops by a further textSpeedStep
		// + 3 each frame. textSpeedInterval must not be 0, since the tick is taken modulo it.
		if ((backgroundOpen) && (backgroundText != null))
		{
			backgroundTextTick += 1;

			// The scroll ends once Y reaches one text height above the margin of 10. For example,
			// with start Y 100, step 2, interval 1 and a text height of 12, Y reaches -2 after 51
			// steps with no key held; on the next frame the waiting script resumes and the text is
			// cleared.
			if (backgroundTextY <= 10 - DrawUtil.textHeight)
			{
				currentScript.setRunning(true);
				backgroundText = null;
				backgroundTextTick = 0;

				return;
			}

			if (backgroundTextTick % textSpeedInterval == 0)
			{
				backgroundTextY -= textSpeedStep;
			}

			if ((isHeld(KEY_OK_COMBO)))
			{
				backgroundTextY -= (textSpeedStep + 3);
			}
		}
	}

	/**
	 * The current state's screen is painted first, then the overlays in a fixed order, each on top
	 * of the last: background fill and text, map loading label, dialogue, animation, cue box,
	 * message box, passability grid, info panel on the map, then the temporary image. The
	 * dialogue, animation, cue box and message box are also updated here, so their timers advance
	 * once per painted frame.
	 */
	public void render(GameGraphics g)
	{
		switch (getSharedValue())
		{
		case STATE_NONE:
			g.setRgbColor((0), (0), (0));
			g.fillRect((0), (0), getScreenWidth(), getScreenHeight());
			break;
		case STATE_MAP:
			this.map.paintHud(g);

			if (this.mapNameBox != null)
			{
				g.resetClip();
				this.mapNameBox.tick();
				this.mapNameBox.draw(g);
			}

			break;
		case STATE_TASK_MENU:
			this.taskMenu.render(g);
			break;
		case 1:
			break;
		case 6:
			break;
		// The party menu draws over the map only while its state is 0; in other states it paints
		// alone.
		case 3:
			int state = this.battleController.getState();

			if (state == 0)
			{
				this.map.paintHud(g);
			}

			this.battleController.render(g);

			break;
		case STATE_LOGO:
			this.logoScreen.drawCurrentStep(g);

			break;
		case 4:
			this.map.paintHud(g);
			this.shopController.paint(g);
			break;
		case 5:
			break;
		case 13:
			break;
		// The loading sprite is created on first use and is shared by battle loading and startup.
		case STATE_BATTLE_LOADING:
		case STATE_STARTUP:
			if (this.loadingSprite == null)
			{
				this.loadingSprite = DrawUtil.loadDataPair(
						"/syspic/loadingz.sprite",
						"/syspic/loadingz.png");
			}

			g.setRgbColor((0), (0), (0));
			g.fillRect((0), (0), getScreenWidth(), getScreenHeight());
			this.loadingSprite.update();
			this.loadingSprite.drawAt(g, (getScreenWidth() / 2),
					getScreenHeight() / 2);
			break;
		case ACTION_FIGHT_END:
			this.map.paintHud(g);
			break;
		case ACTION_STATE_TWELVE:
			this.map.paintHud(g);
			break;
		case STATE_MAIN_MENU:
			this.mainMenu.paint(g);
			break;
		case STATE_BATTLE:
			this.fight.render(g);
			break;
		// A full-screen fill, the question centred, and one answer label in each bottom corner;
		// updateGame reads the answer.
		case STATE_MUSIC_PROMPT:
			g.setColor(-16777216);
			g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
			g.setColor(-1);
			g.drawString("\u662f\u5426\u5f00\u542f\u97f3\u4e50", getScreenWidth() / 2,
					getScreenHeight() / 2, Graphics.HCENTER | Graphics.BOTTOM);
			g.drawString("\u662f", 5, getScreenHeight() - 5, Graphics.LEFT
					| Graphics.BOTTOM);
			g.drawString("\u5426", getScreenWidth() - 5, getScreenHeight() - 5,
					Graphics.RIGHT | Graphics.BOTTOM);
			break;
		}
		if (backgroundOpen)
		{
			g.setColor(backgroundColor);
			g.fillRect((0), (0), getScreenWidth(), getScreenHeight());

			if (backgroundText != null)
			{
				// The clip keeps the text inside a 10 px margin, and the wrap width leaves
				// backgroundTextX on each side, so X doubles as the side margin.
				g.setClip((10), (10), getScreenWidth()
						- (2 * (10)), getScreenHeight() - (2 * (10)));
				g.setRgbColor(backgroundTextRed, backgroundTextGreen,
						backgroundTextBlue);

				DrawUtil.drawWrappedText((g), backgroundText,
						(backgroundTextX), (backgroundTextY),
						getScreenWidth() - (2 * (backgroundTextX)), 0);

				g.setClip((0), (0), getScreenWidth(), getScreenHeight());
			}
		}

		// loadingTick advances once per painted frame. At remainders 0, 2 and 4 of six the label
		// gets one, two or three dots, and it holds its text on odd ticks. After loadMap zeroes
		// the tick, tick 1 still shows the base text, tick 2 shows two dots, tick 4 three and tick
		// 6 one.
		if (getSharedValue() == STATE_MAP_LOADING)
		{
			g.setRgbColor((0), (0), (0));
			g.fillRect((0), (0), getScreenWidth(), getScreenHeight());
			this.loadingTick += 1;

			if (this.loadingTick % 6 == 0)
			{
				this.loadingText = "\u52a0\u8f7d\u4e2d.";
			}
			else if (this.loadingTick % 6 == 2)
			{
				this.loadingText = "\u52a0\u8f7d\u4e2d..";
			}
			else if (this.loadingTick % 6 == 4)
			{
				this.loadingText = "\u52a0\u8f7d\u4e2d...";
			}

			g.setColor(-1);
			g.drawString(this.loadingText, getScreenWidth() / 2 - 30,
					getScreenHeight() - 10,
					Graphics.BOTTOM | Graphics.LEFT);
		}

		if (dialogue != null)
		{
			dialogue.update();
			dialogue.draw(g);
		}

		if (animation != null)
		{
			animation.update();
			animation.draw(g);
		}

		if (cueBox != null)
		{
			g.resetClip();
			cueBox.tick();
			cueBox.draw(g);
		}

		if (messageBox != null)
		{
			g.resetClip();
			messageBox.update();
			messageBox.paint(g);
		}

		// Passability overlay, drawn only when MapController.sceneReady is set. Each cell is a
		// square as large as both screen dimensions allow, at least 1 px: on a 240x320 screen with
		// a 30x40 map, min(240/30, 320/40) gives 8 px cells. map.getHero() must not be null here.
		if ((this.map != null) && (MapController.sceneReady))
		{
			TileMap tileMap = this.map.getTileMap();

			if (tileMap != null)
			{
				g.resetClip();

				int cols = tileMap.getCols();
				int rows = tileMap.getRows();
				int tileWidth, tileHeight;
				tileWidth = tileHeight = Math.min(
						Math.max(1, getWidth() / cols),
						Math.max(1, getHeight() / rows));
				g.setColor(GameGraphics.WHITE);
				g.drawRect(0, 0, cols * tileWidth, rows * tileHeight);

				for (int y = 0; y < rows; y++)
				{
					for (int x = 0; x < cols; x++)
					{
						// Impassable cells are gray. Passable cells holding a map object flash red
						// on one frame in six, where the frame count modulo 6 is 5. Other cells
						// that are not blocked are orange, and the rest stay unfilled; the hero's
						// cell is painted green over everything.
						if (!(map.isPassable(x, y)))
						{
							g.setColor(GameGraphics.GRAY);
							g.fillRect(x * tileWidth, y * tileHeight, tileWidth,
									tileHeight);
						}
						else
						{
							if (map.hasMapObjectAt(x, y))
							{
								if (getFrameCount() % 6 > 4)
								{
									g.setColor(GameGraphics.RED);

									g.fillRect(
											x * tileWidth,
											y * tileHeight,
											tileWidth,
											tileHeight);
								}
							}
							else if (map.isNotBlocked(x, y))
							{
								g.setColor(GameGraphics.ORANGE);
								g.fillRect(x * tileWidth, y * tileHeight, tileWidth,
										tileHeight);
							}
						}
					}
				}
				g.setColor(GameGraphics.GREEN);
				g.fillRect(map.getHero().getGridX() * tileWidth, map.getHero()
						.getGridY() * tileHeight, tileWidth, tileHeight);
			}
		}


		// Drawn only on the map, matching updateGame, which updates the panel only there.
		if (sharedValue == STATE_MAP)
		{
			infoPanel.draw(g);
		}

		// The counter is compared before it increments, so the image stays for tempImageLimit + 2
		// frames. With a limit of 3 it is drawn at counts 0 to 4 and hides after that fifth frame,
		// resuming the script that set it.
		if (tempImageShowing)
		{
			g.resetClip();

			g.drawImage(this.tempImage, this.tempImageX, this.tempImageY,
					Graphics.TOP | Graphics.HCENTER);

			if (this.tempImageCounter++ > this.tempImageLimit)
			{
				if (this.tempScript != null)
				{
					this.tempScript.setRunning(true);
					this.tempScript = null;
				}

				this.tempImageShowing = false;
			}
		}
	}

	/**
	 * Rebuilds the map view. A 32x32 scroll box is centred on the screen. For example, on 240x320
	 * the values passed are 144, 176, 104 and 136.
	 */
	public void loadMap(String mapPath)
	{
		// Old map objects are released and the sprite cache emptied before the new map's settings
		// are applied, so cached sprite data from the previous map is dropped.
		this.map.releaseAll();

		this.map.setCameraSpeed((4), (4));

		DataPair.clearCache();

		this.map.unloaded = (false);
		this.map.setControlEnabled(true);
		this.map.setMapName(mapPath);

		this.map.setViewport((0), (0), getScreenWidth(),
				getScreenHeight());
		this.map.setPlayerState(MapController.STATE_RUN);
		this.map.setScrollBounds(
					(getScreenHeight() / 2 - 32 / 2),
					(getScreenHeight() / 2 + 32 / 2),
					(getScreenWidth() / 2 - 32 / 2),
					(getScreenWidth() / 2 + 32 / 2));
		// The object list is rebuilt with the current hero before the explore state is set;
		// addActor rebuilds it again when a script supplies the hero later.
		this.map.rebuildObjectListWithHero();
		this.map.gameState = MapController.STATE_EXPLORE;
	}

	/**
	 * Alias of setSharedValue, used by the battle commands.
	 */
	public void setState(int newState)
	{
		setSharedValue(newState);
	}

	/**
	 * Number of non-null script entries in the pool; countScriptHandles does the same for handles.
	 */
	public static int countScriptEntries()
	{
		int count = 0;
		int length = ScriptPool.entries.length;

		for (int i = 0; i < length; ++i)
		{
			if (ScriptPool.entries[i] != null)
			{
				count += 1;
			}
		}

		return count;
	}

	public static int countScriptHandles()
	{
		int count = 0;
		int length = ScriptPool.handles.length;

		for (int i = 0; i < length; ++i)
		{
			if (ScriptPool.handles[i] != null)
			{
				count += 1;
			}
		}

		return count;
	}

	/**
	 * Empties the call stack, then frees pool slots. With a null script every entry and handle
	 * slot is cleared. Otherwise the entry at the script's module index and the handle at its
	 * frame base are kept, so the caller of clearScript keeps its own slots.
	 */
	public static void clearScriptResources(ScriptRunner currentScript)
	{
		(ScriptCallHandler.callStack).removeAllElements();

		if (currentScript == null)
		{
			int entryCount = ScriptPool.entries.length;

			for (int i = 0; i < entryCount; ++i)
			{
				ScriptPool.entryInUse[i] = (false);
				ScriptPool.entries[i] = null;
			}

			entryCount = ScriptPool.handles.length;

			for (int i = 0; i < entryCount; ++i)
			{
				ScriptPool.handleInUse[i] = (false);
				ScriptPool.handles[i] = null;
			}
		}
		else
		{
			int entryCount = ScriptPool.entries.length;

			for (int i = 0; i < entryCount; ++i)
			{
				if (currentScript.getModuleIndex() != i)
				{
					ScriptPool.entryInUse[i] = (false);
					ScriptPool.entries[i] = null;
				}
			}

			entryCount = ScriptPool.handles.length;

			for (int i = 0; i < entryCount; ++i)
			{
				if (currentScript.getFrameBase() != i)
				{
					ScriptPool.handleInUse[i] = (false);
					ScriptPool.handles[i] = null;
				}
			}
		}
	}

	/**
	 * Dispatches a script command by name, logging it first. Arguments come off the script's stack
	 * with pop calls, last one first: toCue pops the duration before the text. A name that matches
	 * no branch falls through with no effect.
	 */
	public void onEvent(ScriptRunner currentScript, String command)
	{
		DebugLog.logMessage(command);

		if (command.equals("toBackGround"))
		{
			// The popped number passes through GameState.getMainId to give the colour that render
			// fills with.
			backgroundColor = GameState.getMainId(currentScript.popInt());
			backgroundOpen = true;
		}
		else if (command.equals("closeBackGround"))
		{
			backgroundOpen = false;
		}
		else if (command.equals("toCue"))
		{
			int duration = currentScript.popInt();
			String text = currentScript.popString();
			cueBox.setText(text);
			cueBox.setRemainingFrames(duration);
		}
		else if (command.equals("clearScript"))
		{
			clearScriptResources(currentScript);
		}
		else if (command.equals("playerAnimation"))
		{
			// Pops the play count, repeat count and play type, then the animation key and the
			// image file name.
			int playCount = currentScript.popInt();
			int repeatCount = currentScript.popInt();
			int playType = currentScript.popInt();
			String animationKey = currentScript.popString();
			String imageFileName = currentScript.popString();

			String[] files = new String[]{animationKey, imageFileName};

			// loadAt takes the image data before the key data, so the entries are passed as [1]
			// then [0], the reverse of their order in files.
			byte[][] animationData = ResourceIndex.loadBatch(files);
			// With no archive the batch is null, and the sprite then loads both files by name.
			if (animationData == null)
			{
				animationData = new byte[2][];
			}
			animation.loadAt(imageFileName, animationKey, animationData[1],
					animationData[0], playType, repeatCount);

			animation.start(playCount);
		}
		else if (command.equals("closeAnimation"))
		{
			animation.stop();
		}
		else if (command.equals("addActor"))
		{
			// Every hero added this way uses the same sprite files; only its name comes from the
			// script.
			String heroName = currentScript.popString();
			Hero hero = new Hero();
			hero.setName(heroName);
			hero.initSprite("/syspic/zhujue1.sprite", "/syspic/zhujue1.png", null, null);
			map.setHero(hero);
			// Scripts add the actor after loadMap, whose object list had no hero yet.
			map.rebuildObjectListWithHero();
		}
		else if (command.equals("loadMap"))
		{
			// The state and tick are set before loading, so render shows the loading label
			// starting from its base text.
			sharedValue = STATE_MAP_LOADING;
			loadingTick = 0;
			loadMap(currentScript.popString());
		}
		else if (command.equals("toState"))
		{
			setSharedValue(currentScript.popInt());
		}
		else if (command.equals("toDialogue"))
		{
			// Pops the face frame and the speaker target first. A nonempty target starts an effect
			// with that face frame on the hero ("0") or on the named NPC, and the selection event
			// clears it again. It then pops the icon id for ItemIcons, the box position and the
			// text, suspends the script, and waits on the dialogue until a selection event resumes
			// it.
			int faceFrame = currentScript.popInt();
			String target = currentScript.popString();

			if (!(target.equals("")))
			{
				dialogueChoice = true;
				dialogueTarget = target;

				if (target.equals("0"))
				{
					map.showHeroEffect(-1, faceFrame);
				}
				else
				{
					map.playNpcEffect(target, (-1), faceFrame);
				}
			}
			else
			{
				dialogueChoice = false;
			}

			GameMain.currentScript = currentScript;

			int itemId = currentScript.popInt();

			int position = currentScript.popInt();
			String text = TextResolver
					.resolve(currentScript.popString());
			currentScript.setRunning(false);
			dialogue.setText(text);
			dialogue.startShowing();
			dialogue.setSelectPosition(position);
			dialogue.setPaused(false);
			waitingDialogue = true;
			dialogue.setSpriteSkin(ItemIcons.getSprite(itemId));
		}
		else if (command.equals("toSelectDialogue"))
		{
			dialogueChoice = false;
			GameMain.currentScript = currentScript;
			int npcId = currentScript.popInt();
			int position = currentScript.popInt();
			String sel = currentScript.popString();
			String text = currentScript.popString();

			currentScript.setRunning(false);

			dialogue.startShowing();
			dialogue.setSelectPosition(position);
			dialogue.setPaused(false);
			waitingDialogue = true;
			dialogue.setText(TextResolver.resolve(text));
			dialogue.parseOptions(TextResolver.resolve(sel));
			dialogue.setSpriteSkin(ItemIcons.getSprite(npcId));
		}
		else if (command.equals("getSelect"))
		{
			currentScript.setRegisterInt(selectedIndex);
		}
		else if (command.equals("getRandomNum"))
		{
			// Pops the bound first and then the other end of the range, which GameUtils.nextRange
			// takes as its first argument.
			int bound = currentScript.popInt();
			int randomNum = currentScript.popInt();

			randomNum = GameUtils.nextRange(randomNum, bound);

			currentScript.setRegisterInt(randomNum);
		}
		else if (command.equals("toAppointBuyMenu"))
		{
			// Pops the upper and lower limits and then the list id, opens the shop in state 4, and
			// suspends the script with the shop as its listener.
			int high = currentScript.popInt();
			int low = currentScript.popInt();
			shopController.enter();
			shopController.loadItemList(currentScript.popInt(), low, high);
			setSharedValue(4);
			currentScript.setRunning(false);
			shopController.setListener(currentScript);
		}
		else if (command.equals("toFight"))
		{
			// With fights disabled the command returns at once, without touching the script's
			// running state.
			if (!(fightEnabled))
			{
				return;
			}

			currentScript.setRunning(true);
			fight = new BattleScreen();

			// Random encounter: pops the special enemy, the max and min enemy ids and the enemy
			// count. The battle then loads in STATE_BATTLE_LOADING, with the script suspended and
			// given to the battle as its listener.
			int specialEnemy = currentScript.popInt();
			int maxEnemyId = currentScript.popInt();
			int minEnemyId = currentScript.popInt();
			int enemyCount = currentScript.popInt();
			fight.specialEnemy = specialEnemy;
			fight.setEncounter(enemyCount, minEnemyId, maxEnemyId);

			setState(STATE_BATTLE_LOADING);
			currentScript.setRunning(false);
			fight.setListener(currentScript);
		}
		else if (command.equals("toFightBg"))
		{
			FightPanel.FRAME_IMAGE = currentScript.popString();
			FightPanel.SHIWAI_IMAGE = currentScript.popString();
		}
		else if (command.equals("goFight"))
		{
			currentScript.setRunning(true);
			fight = new BattleScreen();

			int phase = currentScript.popInt();
			fight.setPhase(phase);

			// Both arrays fill from the last index down, so values land in push order. With two
			// enemies the pops fill enemySlots[1], enemySlots[0], enemyIds[1], enemyIds[0], which
			// means the script pushes the ids before the slots.
			int enemyCount = currentScript.popInt();
			int[] enemySlots = new int[enemyCount];

			for (int i = enemyCount - 1; i >= 0; --i)
			{
				enemySlots[i] = currentScript.popInt();
			}

			int[] enemyIds = new int[enemyCount];

			for (int i = enemyCount - 1; i >= 0; --i)
			{
				enemyIds[i] = currentScript.popInt();
			}

			fight.setFixedEnemies(enemyCount, enemyIds, enemySlots);

			setState(STATE_BATTLE_LOADING);
			currentScript.setRunning(false);

			fight.setListener(currentScript);
		}
		else if (command.equals("getFightIsWin"))
		{
			currentScript.setRegisterBool(fightWon);
		}
		else if (command.equals("fullPlayerState"))
		{
			// Restores HP and MP to their maxima for every present role.
			for (int i = 0; i < roles.length; ++i)
			{
				if (roles[i] != null)
				{
					roles[i].setHp(roles[i].getMaxHp());
					roles[i].setMp(roles[i].getMaxMp());
				}
			}
		}
		else if (command.equals("getRoleResNum"))
		{
			int itemId = currentScript.popInt();
			int type = currentScript.popInt();
			int count = 0;

			// For type, 0 is the roleItems entry count, 1 is the equipment count, 3 is the item
			// count, and 2 or any other value gives 0.
			if (type == 0)
			{
				count = roleItems.getEntryCount(itemId);
			}
			else if (type == 1)
			{
				count = equipItems.getValue(itemId);
			}
			else if (type == 2)
			{
			}
			else if (type == 3)
			{
				count = roleItems.getItemCount(itemId);
			}

			currentScript.setRegisterInt(count);
		}
		else if (command.equals("getMoney"))
		{
			// FightScreen.hitCount serves as the money total: NpcPropObtain type 4 changes it and
			// resetGameData zeroes it.
			currentScript.setRegisterInt(FightScreen.hitCount);
		}
		else if (command.equals("NpcPropObtain"))
		{
			// Pops the notice flag, a get flag (0 adds, anything else removes), the count, the id
			// and the type. Types 0 and 3 go to roleItems as entries or items, 1 goes to
			// equipItems, 4 goes to money, and 2 does nothing. Only an add with the notice flag
			// shows a message box, with duration 500, and suspends the script until the box
			// releases it.
			boolean showNotice = currentScript.popBoolean();
			int get = currentScript.popInt();
			int count = currentScript.popInt();
			int id = currentScript.popInt();
			int type = currentScript.popInt();

			if (type == 0)
			{
				if (get == 0)
				{
					roleItems.addEntry(id, count);

					if (showNotice)
					{
						messageBox.show("\u83b7\u5f97" + "\u201c"
								+ PhysicsEntry.getPhysicName(id) + "\u201d"
								+ "x" + count, 0, 500);
						currentScript.setRunning(false);
						messageBox.setListener(currentScript);
						waitingDialogue = true;
					}
				}
				else
				{
					roleItems.removeEntry(id, count);
				}
			}
			else if (type == 1)
			{
				if (get == 0)
				{
					equipItems.add(id, count);

					if (showNotice)
					{
						messageBox.show("\u83b7\u5f97" + "\u201c"
								+ EquipmentRecord.nameOf(id) + "\u201d" + "x"
								+ count, 0, 500);
						currentScript.setRunning(false);
						messageBox.setListener(currentScript);
						waitingDialogue = true;
					}
				}
				else
				{
					equipItems.subtract(id, count);
				}
			}
			else if (type == 2)
			{
			}
			else if (type == 3)
			{
				if (get == 0)
				{
					roleItems.addItem(id, count);

					if (showNotice)
					{
						messageBox.show("\u83b7\u5f97" + "\u201c"
								+ PhysicsEntry.getTaskField1(id) + "\u201d" + "x"
								+ count, 0, 500);
						currentScript.setRunning(false);
						messageBox.setListener(currentScript);
						waitingDialogue = true;
					}
				}
				else
				{
					roleItems.removeItem(id, count);
				}
			}
			else if (type == 4)
			{
				if (get == 0)
				{
					FightScreen.hitCount += count;
					System.out.println("\u91d1\u94b1 " + count);

					if (showNotice)
					{
						messageBox.show("\u83b7\u5f97\u6e38\u620f\u5e01"
								+ count, 0, 500);
						currentScript.setRunning(false);
						messageBox.setListener(currentScript);
						waitingDialogue = true;
					}
				}
				else
				{
					FightScreen.hitCount -= count;
				}
			}
		}
		else if (command.equals("addRole"))
		{
			// Pops the level argument, then the role id; addRole explains how the sign of the
			// level argument chooses the path.
			int levels = currentScript.popInt();
			int id = currentScript.popInt();

			addRole(id, levels);
		}
		else if (command.equals("deleteRole"))
		{
			// The role's record is saved before its slot is emptied, so re-adding it later with
			// levels 0 restores its saved values.
			removeRole(currentScript.popInt());
		}
		else if (command.equals("addRoleExp"))
		{
			// Every present role receives the same amount.
			int exp = currentScript.popInt();

			for (int i = 0; i < roles.length; ++i)
			{
				if (roles[i] != null)
				{
					roles[i].addExp(exp);
				}
			}
		}
		else if (command.equals("setMapName"))
		{
			// The name box counts down in render, which ticks it only in STATE_MAP.
			int duration = currentScript.popInt();
			mapName = currentScript.popString();
			mapNameBox.setText(mapName);
			mapNameBox.setRemainingFrames(duration);
		}
		else if (command.equals("toCueRim"))
		{
			// Pops the duration, an id and the text. A text of "2" after trimming shows nothing
			// and leaves the script running. Any other text shows in the message box and suspends
			// the script until the box releases it.
			int duration = currentScript.popInt();
			int id = currentScript.popInt();
			String text = currentScript.popString();

			if (!(text.trim().equals("2")))
			{
				messageBox.show(text, id, duration);
				currentScript.setRunning(false);
				messageBox.setListener(currentScript);
				waitingDialogue = true;
			}
		}
		else if (command.equals("toBeginCartoon"))
		{
		}
		else if (!(command.equals("setMenuSkin")))
		{
			// This negated test and the others like it further down turn setMenuSkin,
			// addMenuButton, toMoneyNote, toFlyNote, intNoteMenuSd, toGateNote and toArchiveNote
			// into no-ops, as the empty toBeginCartoon branch above does. A matching name fails
			// its test and skips the rest of the chain, while every other name goes on to the next
			// test.
			if (!(command.equals("addMenuButton")))
			{
				if (command.equals("toBeginMenu"))
				{
					enterMainMenu();
				}
				else if (!(command.equals("toMoneyNote")))
				{
					if (command.equals("toReadFilesMenu"))
					{
						// Opens the party menu's system page with entry 1 selected, set to return
						// to the field afterwards.
						battleController.reset();
						battleController.enterSystem(false);
						battleController.setSelected(1);
						battleController.returnToField = true;
						setSharedValue(3);
					}
					else if (command.equals("toDepositFilesMenu"))
					{
						// Slot 0 opens the same page with entry 0 selected. Any other value saves
						// at once to that value minus one, so slot 2 writes save slot 1 and the
						// map's state under the name "1".
						int slot = currentScript.popInt();

						if (slot == 0)
						{
							battleController.reset();
							battleController.enterSystem(false);
							battleController.setSelected(0);
							battleController.returnToField = true;
							setSharedValue(3);
						}
						else
						{
							slot -= 1;
							saveManager.saveSlot(slot);
							getMap().saveSlot(String.valueOf(slot));
						}
					}
					else if (command.equals("toExit"))
					{
						// Pops the flag, then the URL. With the flag false the URL is stored in
						// GameCanvas.exitUrl and shown in a main menu text panel; with it true the
						// canvas exits and the script pool is reset.
						boolean exitToUrl = currentScript.popBoolean();
						String url = currentScript.popString();

						if (!(exitToUrl))
						{
							GameCanvas.exitUrl = url;
							mainMenu.showTextPanel(url);
							setSharedValue(STATE_MAIN_MENU);
						}
						else
						{
							exit();
						}
					}
					else if (command.equals("toPlayEffect"))
					{
						// Pops the emit count and config id, shows that gauge on the map, and
						// suspends the script, keeping it in currentScript.
						int emitTimes = currentScript.popInt();
						int configId = currentScript.popInt();
						showGauge(configId, emitTimes);
						currentScript.setRunning(false);
						GameMain.currentScript = currentScript;
					}
					else if (command.equals("setBgSound"))
					{
						playBgm(currentScript.popString());
					}
					else if (command.equals("getIsCanFly"))
					{
						// getIsCanFly and setCanFly read and write GameFlags.debugMode, which the
						// settings record stores.
						currentScript.setRegisterBool(GameFlags.getDebugMode());
					}
					else if (!(command.equals("toFlyNote")))
					{
						// Each persisted setting change rewrites the whole settings record through
						// saveSettings.
						if (command.equals("setExpMultiple"))
						{
							expMultiple = currentScript.popInt();
							saveSettings();
						}
						else if (command.equals("setMoneyMultiple"))
						{
							moneyMultiple = currentScript.popInt();
							saveSettings();
						}
						else if (command.equals("getExpMultiple"))
						{
							currentScript.setRegisterInt(expMultiple);
						}
						else if (command.equals("getMoneyMultiple"))
						{
							currentScript.setRegisterInt(moneyMultiple);
						}
						else if (command.equals("setCanFly"))
						{
							GameFlags.debugMode = currentScript.popBoolean();
							saveSettings();
						}
						else if (command.equals("setLevelRestrict"))
						{
							FightScreen.levelCap = currentScript.popInt();
							saveSettings();
						}
						else if (command.equals("getLevelRestrict"))
						{
							currentScript.setRegisterInt(FightScreen.levelCap);
						}
						else if (command.equals("addSpriteLogo"))
						{
							// Logo steps are centred on the screen. addSpriteLogo pops the
							// duration, a fallback path and the sprite file name.
							int duration = currentScript.popInt();
							String fallbackPath = currentScript.popString();
							String spriteFileName = currentScript.popString();
							logoScreen.addScriptStep(spriteFileName, fallbackPath, null,
									null, getWidth() / 2,
									getHeight() / 2, duration);
						}
						else if (command.equals("addImageLogo"))
						{
							int duration = currentScript.popInt();
							String image;
							image = currentScript.popString();

							logoScreen.addImageStep(image, null, (duration),
									getWidth() / 2,
									getHeight() / 2);
						}
						else if (command.equals("addMusicLogo"))
						{
							// Passes its path to addImageStep exactly as addImageLogo does.
							int duration = currentScript.popInt();
							String music = currentScript.popString();

							logoScreen.addImageStep(music, null, (duration),
									getWidth() / 2,
									getHeight() / 2);
						}
						else if (command.equals("toLogo"))
						{
							// Makes this object the logo sequence's listener and switches to
							// STATE_LOGO, where updateGame and render advance and draw the
							// sequence.
							logoScreen.setListener(this);
							logoScreen.setNextScreenId(9);
							logoScreen.resetStepTimer(0);
							setSharedValue(STATE_LOGO);
						}
						else if (command.equals("setFightMode"))
						{
							BattleScreen.turnMode = currentScript.popInt();
						}
						else if (command.equals("setLogoBgColor"))
						{
							// The colour is popped as red, green, blue and handed to bindNextStep
							// in the reverse order.
							int red = currentScript.popInt();
							int green = currentScript.popInt();
							int blue = currentScript.popInt();
							logoScreen.bindNextStep(blue, green, red);
						}
						else if (!(command.equals("intNoteMenuSd")))
						{
							if (command.equals("getPlayerExceedLevel"))
							{
								// The test is level >= target, so a role exactly at the target
								// level counts: a target of 10 with a level-10 role gives true.
								boolean result = false;
								int targetLevel = currentScript.popInt();

								for (int i = 0; i < roles.length; ++i)
								{
									if ((roles[i] == null)
											|| (roles[i].getLevel() < targetLevel))
									{
										continue;
									}

									result = true;

									break;
								}

								currentScript.setRegisterBool(result);
							}
							else if (command.equals("roleWearEquip"))
							{
								// Pops the item, then the role id. The first matching role equips
								// the item and the return ends onEvent; the role commands below
								// use the same find-first-match loop.
								int itemId = currentScript.popInt();
								int roleId = currentScript.popInt();

								for (int i = 0; i < roles.length; ++i)
								{
									if ((roles[i] == null)
											|| (roles[i].getId() != roleId))
									{
										continue;
									}

									roles[i].equipItem(itemId);

									return;
								}
							}
							else if (command.equals("roleAddJiu"))
							{
								int charges = currentScript.popInt();
								int roleId = currentScript.popInt();

								for (int i = 0; i < roles.length; ++i)
								{
									if ((roles[i] == null)
											|| (roles[i].getId() != roleId))
									{
										continue;
									}

									roles[i].setCharges(roles[i].getCharges()
											+ charges);

									return;
								}
							}
							else if (command.equals("roleAddMagic"))
							{
								int bonusStat = currentScript.popInt();
								int id = currentScript.popInt();

								for (int i = 0; i < roles.length; ++i)
								{
									if ((roles[i] == null)
											|| (roles[i].getId() != id))
									{
										continue;
									}

									roles[i].addStatBonus(bonusStat);

									return;
								}
							}
							else if (command.equals("roleDeleteMagic"))
							{
								int magicKey = currentScript.popInt();
								int id = currentScript.popInt();

								for (int i = 0; i < roles.length; ++i)
								{
									if ((roles[i] == null)
											|| (roles[i].getId() != id))
									{
										continue;
									}

									roles[i].getStats().removeId(magicKey);

									return;
								}
							}
							else if (command.equals("roleDoffEquip"))
							{
								// Pops the role id, the count and then that many item ids. Each
								// item is unequipped from the role and one unit is taken from
								// equipItems.
								int id = currentScript.popInt();
								int num = currentScript.popInt();

								for (int i = 0; i < roles.length; ++i)
								{
									if ((roles[i] == null)
											|| (roles[i].getId() != id))
									{
										continue;
									}

									for (int j = 0; j < num; ++j)
									{
										int itemId = currentScript.popInt();

										roles[i].unequipItem(itemId);
										equipItems.subtract(itemId, 1);
									}

									return;
								}
							}
							else if (command.equals("setRoleLevelLimit"))
							{
								// Unlike setLevelRestrict, this limit is not written to the
								// settings record.
								FightScreen.maxLevel = currentScript.popInt();
							}
							else if (command.equals("getScreenWidth"))
							{
								currentScript.setRegisterInt(getScreenWidth());
							}
							else if (command.equals("getScreenHeight"))
							{
								currentScript.setRegisterInt(getScreenHeight());
							}
							else if (command.equals("toTaskMenu"))
							{
								// Pops the count, then for each entry from the last down a string
								// and then an int: with count 2 the order is itemIds[1],
								// taskKey[1], itemIds[0], taskKey[0]. The menu gets the script as
								// its manager, and the state switches to STATE_TASK_MENU.
								int count = currentScript.popInt();
								String[] itemIds = new String[count];
								int[] taskKey = new int[count];

								for (int i = count - 1; i >= 0; --i)
								{
									itemIds[i] = currentScript.popString();
									taskKey[i] = currentScript.popInt();
								}

								taskMenu.setScreenManager(currentScript);
								taskMenu.init(taskKey, itemIds);
								sharedValue = STATE_TASK_MENU;
							}
							else if (command.equals("toBuyPurchase"))
							{
								// Pops the same values as toAppointBuyMenu, then the shop opens on
								// its buy page; toBuySale below opens the sell page.
								int high = currentScript.popInt();
								int low = currentScript.popInt();
								shopController.enter();
								shopController.loadItemList(
										currentScript.popInt(), low, high);
								currentScript.setRunning(false);
								shopController.setListener(currentScript);
								shopController.openBuy();
								setSharedValue(4);
							}
							else if (command.equals("toBuySale"))
							{
								int high = currentScript.popInt();
								int low = currentScript.popInt();
								shopController.enter();
								shopController.loadItemList(
										currentScript.popInt(), low, high);

								currentScript.setRunning(false);

								shopController.setListener(currentScript);
								shopController.openSell();
								setSharedValue(4);
							}
							else if (command.equals("getRoleLevel"))
							{
								// Sets 0 when no present role has the id.
								int id = currentScript.popInt();
								if (roles != null)
								{
									boolean notFound = true;

									for (int i = 0; i < roles.length; ++i)
									{
										if ((roles[i] == null)
												|| (roles[i].getId() != id))
										{
											continue;
										}

										currentScript
												.setRegisterInt(roles[i]
														.getLevel());

										notFound = false;

										break;
									}

									if (notFound)
									{
										currentScript.setRegisterInt(0);
									}
								}
								else
								{
									currentScript.setRegisterInt(0);
								}
							}
							else if (command.equals("getRoleLength"))
							{
								// Counts present roles only, since getRoles leaves out empty
								// slots.
								currentScript.setRegisterInt(getRoles().length);
							}
							else if (command.equals("toFightBgSpx"))
							{
								FightPanel.bgSpxDir = currentScript.popString();
								FightPanel.bgSpxName = currentScript.popString();
							}
							else if (command.equals("getMultiply"))
							{
								// The two popped values are multiplied and the product is set in
								// the register; int overflow wraps around.
								currentScript.setRegisterInt(currentScript
										.popInt()
										* currentScript.popInt());
							}
							else if (command.equals("randomLevelEquip"))
							{
								// Column 0 of the equipment table gives the ids, parsed as ints.
								// Matches are appended by growing the array one slot at a time.
								int level = currentScript.popInt();
								String[] ids = RecordUtil.getColumn(
										"/gamedb/equip.db", 0);

								int[] equipIds = new int[0];

								// A band that no equipment falls into gives way to the band
								// below it, so a hero past the last band still gets a piece.
								for (int band = level / 10; (equipIds.length == 0)
										&& (band >= 0); --band)
								{
									for (int i = 0; i < ids.length; ++i)
									{
										int itemId = Integer.parseInt(ids[i]);

										// Skips equipment whose attackOf is 6 or whose minimum
										// level falls in a different ten-level band. For example,
										// 25 keeps items with minimum levels 20 to 29, since both
										// divide to 2.
										if ((EquipmentRecord.attackOf(itemId) == 6)
												|| (EquipmentRecord
														.minLevelOf(itemId) / 10 != band))
										{
											continue;
										}

										equipIds = DrawUtil.expandArray(equipIds, 1);
										equipIds[(equipIds.length - 1)] = itemId;
									}
								}

								// One match is chosen, at the index GameUtils.nextBounded returns
								// for the match count.
								currentScript
										.setRegisterInt(equipIds[(GameUtils
												.nextBounded(equipIds.length))]);
							}
							else if (command.equals("getResName"))
							{
								// Uses the same type codes as getRoleResNum; type 2 or an unknown
								// type gives the empty string.
								int itemId = currentScript.popInt();
								int type = currentScript.popInt();
								String itemName = "";

								if (type == 0)
								{
									itemName = PhysicsEntry.getPhysicName(itemId);
								}
								else if (type == 1)
								{
									itemName = EquipmentRecord.nameOf(itemId);
								}
								else if (type == 2)
								{
								}
								else if (type == 3)
								{
									itemName = PhysicsEntry.getTaskField1(itemId);
								}

								currentScript.setRegisterString(itemName);
							}
							else if (command.equals("setCanArchive"))
							{
								canArchive = currentScript.popBoolean();
								saveSettings();
							}
							else if (!(command.equals("toGateNote")))
							{
								if (command.equals("setGate"))
								{
									gateOpen = currentScript.popBoolean();
									saveSettings();
								}
								else if (command.equals("getGate"))
								{
									currentScript.setRegisterBool(gateOpen);
								}
								else if (command.equals("getSendCount2"))
								{
									currentScript.setRegisterInt(sendCount2);
								}
								else if (command.equals("setSendCount2"))
								{
									sendCount2 = currentScript.popInt();
									saveSettings();
								}
								else if (command.equals("setBackStr"))
								{
									// The script is suspended here and resumed only when the
									// scroll in updateGame finishes. The values are taken in pop
									// order: blue, green and red for setRgbColor, the scroll
									// interval and step, the starting Y, then the starting X,
									// which is also the side margin.
									GameMain.currentScript = currentScript;

									currentScript.setRunning(false);

									int blue = currentScript.popInt();
									int green = currentScript.popInt();
									int red = currentScript.popInt();
									textSpeedInterval = currentScript.popInt();
									textSpeedStep = currentScript.popInt();
									int startY = currentScript.popInt();
									int startX = currentScript.popInt();
									backgroundTextRed = red;
									backgroundTextGreen = green;
									backgroundTextBlue = blue;
									String text = currentScript.popString();
									backgroundTextX = startX;
									backgroundTextY = startY;
									backgroundText = text;
								}
								else if (command.equals("getCanArchive"))
								{
									currentScript.setRegisterBool(canArchive);
								}
								else if (!(command.equals("toArchiveNote")))
								{
									if (command.equals("doffRoleEquip"))
									{
										// Unequips every slot of the first matching role. Unlike
										// roleDoffEquip, it leaves the equipItems counts
										// unchanged.
										int id = currentScript.popInt();

										for (int i = 0; i < roles.length; ++i)
										{
											if ((roles[i] == null)
													|| (roles[i].getId() != id))
											{
												continue;
											}

											int length = roles[i].getEquipSlots().length;

											for (int j = 0; j < length; ++j)
											{
												roles[i].unequipItem(roles[i]
														.getEquipSlots()[j]);
											}

											return;
										}
									}
									else if (command.equals("setTempImage"))
									{
										// Pops the limit, Y and X, then the image path. Each
										// number is cast to short, so values must fit -32768 to
										// 32767. The image is drawn centred on X with its top at
										// Y, and the script stays suspended until render hides the
										// image.
										this.tempImageLimit = (short) (currentScript
												.popInt());
										this.tempImageY = (short) (currentScript
												.popInt());
										this.tempImageX = (short) (currentScript
												.popInt());
										this.tempImage = GameUtils.loadImage(currentScript
												.popString());
										this.tempScript = currentScript;
										// Each image is counted from its own first frame.
										this.tempImageCounter = 0;

										currentScript.setRunning(false);

										this.tempImageShowing = (true);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	public void release()
	{
	}

	/**
	 * Key presses, releases and repeats go straight to Window's dispatchers.
	 */
	public void onKeyPressed(int keyCode)
	{
		Window.dispatchKeyDown(keyCode);
	}

	public void onKeyReleased(int keyCode)
	{
		Window.dispatchKeyUp(keyCode);
	}

	public void onKeyRepeated(int keyCode)
	{
		Window.dispatchKeyHold(keyCode);
	}

	/**
	 * Types 88 and 99 are ignored, 9 ends the logo sequence, and 10 carries a selection; other
	 * types do nothing.
	 */
	public void onEvent(int type, int value, int status,
			int extra, String message, Object source)
	{

		switch (type)
		{
		case 88:
			break;

		case 99:
			break;

		case 9:
			// The logo sequence is released and the state moves to STATE_STARTUP, where staged
			// loading begins.
			resetGameState();
			logoScreen.release();
			logoScreen = null;

			sharedValue = STATE_STARTUP;

			break;

		case 10:
			// Only status 1 counts. The value is stored for getSelect, the waiting script resumes,
			// and any speaker effect started by toDialogue is cleared. findNpc must return an NPC
			// when the target is not "0".
			if (status == 1)
			{
				selectedIndex = value;
				currentScript.setRunning(true);
				if(dialogueChoice){
				if (dialogueTarget.equals("0"))
				{
					map.getHero().clearEffect();
				}
				else map.findNpc(dialogueTarget).clearEffect();
				dialogueChoice=false;}
			}

			break;
		}
	}

	/**
	 * stop freezes the script pool; exit resets it after the canvas exits.
	 */
	public void stop()
	{
		super.stop();
		scriptManager.freeze();
	}

	public void exit()
	{
		super.exit();
		scriptManager.reset();
	}

	/**
	 * Acts only at initStep 2, 4, 6, 8 and 10, moving one step each; at other values it leaves the
	 * step to advanceInitStep.
	 */
	public void initMenuImages()
	{
		if (initStep == 2)
		{
			frameBorder = new WindowSkin();
			frameBorder.load("/menu/waikuang.ini");

			frameSmall = new WindowSkin();
			frameSmall.setNestedFrame(new int[]{-11986132}, -3832970);

			frameSmallAlt = new WindowSkin();
			frameSmallAlt.load("/menu/dikuang2.ini");

			frameLarge = new WindowSkin();
			frameLarge.setNestedFrame(new int[]{-11986132}, -7644068);
			initStep++;
		}
		else if (initStep == 4)
		{
			buttonOk = GameUtils.loadImage("/menu/queding.png");
			buttonCancel = GameUtils.loadImage("/menu/quxiao.png");

			initStep++;
		}
		else if (initStep == 6)
		{
			buttonUp = GameUtils.loadImage("/menu/up.png");
			buttonDown = GameUtils.loadImage("/menu/down.png");
			arrowLeft = DrawUtil.loadDataPair(
					"/menu/zuojiantou.sprite",
					"/menu/zuojiantou.png");
			arrowRight = DrawUtil.loadDataPair(
					"/menu/youjiantou.sprite",
					"/menu/youjiantou.png");

			initStep++;
		}
		else if (initStep == 8)
		{
			iconHp = GameUtils.loadImage("/menu/hp.png");
			iconMp = GameUtils.loadImage("/menu/mp.png");
			numberImage = GameUtils.loadImage("/menu/num.png");
			hpMpFrame = GameUtils.loadImage("/menu/hmkuang.png");

			initStep++;
		}
		else if (initStep == 10)
		{
			fontZi1 = GameUtils.loadImage("/menu/zi1.png");
			fontZi2 = GameUtils.loadImage("/menu/zi2.png");
			fontZi3 = GameUtils.loadImage("/menu/zi3.png");
			fontZi4 = GameUtils.loadImage("/menu/zi4.png");
			fontZi5 = GameUtils.loadImage("/menu/zi5.png");
			fontZi6 = GameUtils.loadImage("/menu/zi6.png");

			initStep++;
		}
	}

	/**
	 * Deletes the old settings record and writes a new one in a fixed order: level cap, both
	 * multipliers, the debug flag, saveVersion, gateOpen, sendCount2 and canArchive, then the
	 * label count and the labels. loadSettings reads the same order, so a new field must go into
	 * both methods at the same position.
	 */
	public void saveSettings()
	{
		RecordFile rf = new RecordFile();

		RecordFile.delete(noteKey);

		rf.open(noteKey, 6);
		try{
		rf.writeInt(FightScreen.levelCap);
		rf.writeInt(expMultiple);
		rf.writeInt(moneyMultiple);
		rf.writeBoolean(GameFlags.debugMode);
		rf.writeInt(saveVersion);
		rf.writeBoolean(gateOpen);
		rf.writeInt(sendCount2);
		rf.writeBoolean(canArchive);

		int length = GameState.saveLabels.length;

		rf.writeInt(length);

		for (int i = 0; i < length; ++i)
		{
			rf.writeInt(GameState.saveLabels[i]);
		}

		rf.close();
		}catch(IOException e){}
	}

	/**
	 * If the record cannot be opened, the statics keep their current values.
	 */
	public void loadSettings()
	{
		RecordFile rf = new RecordFile();

		if (rf.open(noteKey, 1))
		{
			try{
			FightScreen.levelCap = rf.readInt();
			expMultiple = rf.readInt();
			moneyMultiple = rf.readInt();
			GameFlags.debugMode = rf.readBoolean();
			saveVersion = rf.readInt();
			gateOpen = rf.readBoolean();
			sendCount2 = rf.readInt();
			canArchive = rf.readBoolean();

			int count = rf.readInt();

			// The labels array is recreated with 50 slots, so a stored count must be at most 50;
			// slots past the count stay 0.
			GameState.saveLabels = new int[50];

			for (int i = 0; i < count; ++i)
			{
				GameState.saveLabels[i] = rf.readInt();
			}

			rf.close();
			}catch(IOException e){}
		}
	}

	public boolean hasRole(int id)
	{
		for (int i = 0; i < this.roles.length; ++i)
		{
			if ((this.roles[i] == null) || (this.roles[i].getId() != id))
			{
				continue;
			}

			return true;
		}

		return false;
	}

	/**
	 * Saves and disposes every slot holding the id, leaving those slots null.
	 */
	public void removeRole(int id)
	{
		for (int i = 0; i < this.roles.length; ++i)
		{
			if ((this.roles[i] == null) || (this.roles[i].getId() != id))
			{
				continue;
			}

			saveRole(id);
			this.roles[i].dispose();

			this.roles[i] = null;
		}
	}

	/**
	 * Returns the lowest empty index, or -1 when all three slots are taken.
	 */
	public int findEmptyRoleSlot()
	{
		for (int i = 0; i < this.roles.length; ++i)
		{
			if (this.roles[i] == null)
			{
				return i;
			}
		}

		return -1;
	}

	public int findRoleIndex(int id)
	{
		for (int i = 0; i < this.roles.length; ++i)
		{
			if ((this.roles[i] == null) || (this.roles[i].getId() != id))
			{
				continue;
			}

			return i;
		}

		return -1;
	}

	/**
	 * Nothing happens if the id is already in the party or no slot is free. With levels 0 only the
	 * saved record is loaded, so a role with no record is not added. A positive value loads the
	 * record and adds that many points, or builds a fresh role with them when no record exists. A
	 * negative value ignores any record and builds a fresh role with its absolute value, so -1 and
	 * 1 differ only in whether the record is read.
	 */
	public void addRole(int id, int levels)
	{
		if (hasRole(id))
		{
			return;
		}

		int index = findEmptyRoleSlot();

		if (index == -1)
		{
			return;
		}

		if (levels == 0)
		{
			loadRole(id);
		}
		else if (levels > 0)
		{
			loadRole(id);

			// loadRole calls findEmptyRoleSlot again and, with nothing changed since, fills this
			// same index, which is why roles[index] is checked here.
			if (this.roles[index] != null)
			{
				this.roles[index].addPoints(levels);
			}
			else
			{
				this.roles[index] = new FightScreen();
				this.roles[index].applyUnitCode(id);

				this.roles[index].addPoints((levels));
				this.roles[index].setFormation((index));
			}
		}
		else
		{
			this.roles[index] = new FightScreen();
			this.roles[index].applyUnitCode(id);
			this.roles[index].addPoints((Math.abs(levels)));
			this.roles[index].setFormation((index));

		}
	}

	/**
	 * The record name is roleKey plus id % 100, so ids 66 and 166 share one record, "role366" with
	 * the starting key. Fourteen ints come first: level, max HP, max MP, HP, MP, exp, six stats,
	 * the extra value and charges. Then come one int per equipment slot and the stat id count
	 * followed by the ids; loadRole reads this exact order.
	 */
	public void saveRole(int id)
	{
		if (!(hasRole(id)))
		{
			return;
		}

		RecordFile rf = new RecordFile();

		String name = roleKey.concat(String.valueOf((id % 100)));

		RecordFile.delete(name);
		rf.open(name, 6);
		try{
		int index = findRoleIndex(id);
		rf.writeInt(this.roles[index].getLevel());
		rf.writeInt(this.roles[index].getMaxHp());
		rf.writeInt(this.roles[index].getMaxMp());
		rf.writeInt(this.roles[index].getHp());
		rf.writeInt(this.roles[index].getMp());
		rf.writeInt(this.roles[index].getExp());
		rf.writeInt(this.roles[index].getAttack());
		rf.writeInt(this.roles[index].getDefense());
		rf.writeInt(this.roles[index].getAgility());
		rf.writeInt(this.roles[index].getIntellect());
		rf.writeInt(this.roles[index].getSpeed());
		rf.writeInt(this.roles[index].getLuck());
		rf.writeInt(this.roles[index].getExtra());
		rf.writeInt(this.roles[index].getCharges());

		for (int i = 0; i < this.roles[index].getEquipSlots().length; ++i)
		{
			rf.writeInt(this.roles[index].getEquipSlots()[i]);
		}

		int length = this.roles[index].getStats().getIds().length;

		rf.writeInt(length);

		for (int i = 0; i < length; ++i)
		{
			rf.writeInt(this.roles[index].getStats().getIds()[i]);
		}

		rf.close();
		}catch(IOException e){}
	}

	/**
	 * If the record is missing it prints a message and adds nothing. It takes the first empty slot
	 * without checking for -1, so a free slot must exist; addRole checks this before calling.
	 */
	public void loadRole(int id)
	{
		RecordFile rf = new RecordFile();

		if (!(rf.open(roleKey.concat(String.valueOf((id % 100))), 1)))
		{
			System.out.println("\u8bfb\u53d6\u5931\u8d25");

			return;
		}
		try{
		int index = findEmptyRoleSlot();

		this.roles[index] = new FightScreen();

		this.roles[index].setUnitInfo(id);
		this.roles[index].setFormation((index));
		this.roles[index].setLevel(rf.readInt());
		this.roles[index].setMaxHp(rf.readInt());
		this.roles[index].setMaxMp(rf.readInt());
		this.roles[index].setHp(rf.readInt());
		this.roles[index].setMp(rf.readInt());
		this.roles[index].setExp(rf.readInt());
		this.roles[index].setAttack(rf.readInt());
		this.roles[index].setDefense(rf.readInt());
		this.roles[index].setAgility(rf.readInt());
		this.roles[index].setIntellect(rf.readInt());
		this.roles[index].setSpeed(rf.readInt());
		this.roles[index].setLuck(rf.readInt());
		this.roles[index].setExtra(rf.readInt());
		this.roles[index].setCharges(rf.readInt());

		// The loop length comes from the new role's own slot array, so it must match the length
		// saveRole wrote.
		for (int i = 0; i < this.roles[index].getEquipSlots().length; ++i)
		{
			this.roles[index].setSlot(i, rf.readInt());
		}

		int length = rf.readInt();

		for (int i = 0; i < length; ++i)
		{
			this.roles[index].getStats().addId(rf.readInt());
		}

		rf.close();
		}catch(IOException e){}
	}

	/**
	 * Frees the map menu keys blocked by waitingDialogue and returns to the map.
	 */
	public void finishDialogue()
	{
		waitingDialogue = false;
		setSharedValue(STATE_MAP);
	}

	/**
	 * Builds a compact array of present roles in slot order; with only slots 0 and 2 filled, its
	 * length is 2.
	 */
	public FightScreen[] getRoles()
	{
		Vector v = new Vector();

		for (int i = 0; i < roles.length; ++i)
		{
			if (roles[i] != null)
			{
				v.addElement(roles[i]);
			}
		}

		FightScreen[] result = new FightScreen[v.size()];

		v.copyInto(result);

		return result;
	}

	/**
	 * The name is kept before playing so setPaused(false) can play it again. Nothing is stored
	 * when no player exists.
	 */
	public static void playBgm(String name)
	{
		if (audioPlayer != null)
		{
			currentBgm = name;
			audioPlayer.play(name, -1);
		}
	}

	/**
	 * soundVolume changes only when a player exists, so updateGame's sync keeps the last accepted
	 * value.
	 */
	public static void setVolume(int volume)
	{
		if (audioPlayer != null)
		{
			soundVolume = volume;
			audioPlayer.setVolume(volume);
		}
	}

	public String getBgm()
	{
		return currentBgm;
	}

	public static GameMain getInstance2()
	{
		return instance2;
	}

	/**
	 * Also resets backgroundColor to a fixed value, discarding any colour set by toBackGround.
	 */
	public static void setBackgroundOpen(boolean flag)
	{
		backgroundColor = -16777216;
		backgroundOpen = (flag);
	}

	public static void disposeMenuImages()
	{
		frameBorder.initialize();
		frameLarge.initialize();
		optionMenuConfig.initialize();
		optionBgConfig.initialize();
	}

	/**
	 * Pausing shows a message, mutes the player and leaves soundVolume alone. Unpausing restores
	 * that volume, plays currentBgm again and resumes the script pool. While paused, updateGame
	 * only waits for a key.
	 */
	public static void setPaused(boolean flag)
	{
		paused = (flag);

		if (paused)
		{
			messageBox.show("\u6682\u505c", 0, 0);
			audioPlayer.setVolume(0);
		}
		else
		{
			audioPlayer.setVolume((soundVolume));
			playBgm(currentBgm);
			scriptManager.resume();

		}
	}

	public void showNotify()
	{
	}

	/**
	 * Hiding the canvas pauses the game unless it is already paused.
	 */
	public void hideNotify()
	{
		if (paused)
		{
			return;
		}

		setPaused(true);
	}

	/**
	 * Uses the pool's getHandle instead of createHandle.
	 */
	public static final ScriptRunner loadScriptById(String scriptPath,
			ScriptListener listener)
	{
		return scriptManager.getHandle(scriptPath, listener);
	}
}
