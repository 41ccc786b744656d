/*
 * Runs one turn-based battle between the party held by GameMain and a set of enemies, then hands
 * control back to a script or to the main menu. Successive update calls perform a staged load
 * keyed on GameMain's initStep; setEncounter or setFixedEnemies must be called before step 16, and
 * setListener before any exit that resumes a script. After loading, updateBattle runs each frame:
 * it advances unit timers, queues ready units into turnQueue under the static turnMode, and
 * dispatches on state to a handler that waits for the acting unit's animation. Targets come from
 * the head group of unitStacks, which checkRoundEnd drops together with the head of turnQueue.
 * checkRoundEnd also prunes dead enemies, decides victory or defeat and builds the reward pages
 * that render and the end-state handlers show.
 */
package app.battle;

import RenroNex.DataPair;
import RenroNex.GameCanvas;
import RenroNex.GameGraphics;
import RenroNex.GameImage;
import RenroNex.GameUtils;
import RenroNex.ObjectComparator;
import RenroNex.ResourceIndex;
import app.gamedb.EquipmentRecord;
import app.gamedb.FightScreen;
import app.gamedb.LevelScene;
import app.gamedb.PhysicsEntry;
import app.menu.GameMain;
import script.ScriptListener;
import script.ScriptRunner;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Implements ObjectComparator so render can sort units by speed through GameUtils.sortObjects. The
 * ScriptListener callback onEvent does nothing here.
 */
public class BattleScreen implements ObjectComparator, ScriptListener
{
	/**
	 * Each STATE_ value picks one handler in updateBattle's dispatch and one panel in render.
	 * STATE_IDLE is the value set when loading finishes.
	 */
	public static final int STATE_IDLE = 1;

	public static final int STATE_SELECT = 2;

	public static final int STATE_TARGET = 5;

	public static final int STATE_EXECUTE = 6;

	public static final int STATE_ITEM = 7;

	public static final int STATE_RESULT = 8;

	public static final int STATE_MOVE = 10;

	public static final int STATE_ENEMY = 11;

	public static final int STATE_END = 12;

	public static final int STATE_WAIT = 13;

	/**
	 * TURN_ values pick which scheduler updateBattle runs each frame.
	 */
	public static final int TURN_AUTO = 1;

	public static final int TURN_PLAYER = 2;

	public static final int TURN_WAIT = 3;

	/**
	 * Static, so the chosen mode is shared by every BattleScreen instance and carries over from
	 * one battle to the next.
	 */
	public static int turnMode = TURN_WAIT;

	public static final int KIND_NONE = 0;

	public static final int KIND_ONE = 1;

	public static final int KIND_TWO = 2;

	public static final int KIND_THREE = 3;

	/**
	 * Set through setPhase. When it is 1, a loss returns to the script with the party healed, and
	 * the status text is kept. In spawnEnemiesFromArrays, 3 keeps a fixed battle from being a boss
	 * battle and is then reset to 0.
	 */
	public int phase;

	boolean paused;

	/**
	 * Sort key handed to GameUtils.sortObjects; compare orders by speed only for this key and
	 * treats every other key as equal.
	 */
	public static final int SORT_KEY = 100;

	private int state;

	/**
	 * Set by checkRoundEnd. It chooses between the reward pages and the fixed failure panel, and
	 * is copied to GameMain.fightWon on exit.
	 */
	private boolean won;

	private boolean isBossBattle;

	/**
	 * The script runner that the battle resumes with setRunning(true) when it ends; it is nulled
	 * once that hand-off is done.
	 */
	private ScriptRunner listener;

	/**
	 * True while a hero's BattleMenu is open. While set, the schedulers start no new hero turn,
	 * and updateBattle and render drive the menu.
	 */
	private boolean actionPending;

	/**
	 * Read only in TURN_PLAYER mode; when false, that mode schedules neither heroes nor enemies.
	 */
	private boolean autoBattle = true;

	/**
	 * Blocks scheduling in TURN_PLAYER and TURN_WAIT. After an item use it makes updateItemUse
	 * reopen the menu for the same hero. settleDeadHeroes clears it when the menu's hero is
	 * knocked out.
	 */
	private boolean finishing;

	FightPanel hud;

	/**
	 * The party taken from GameMain at construction. It outlives the battle; cleanupBattle only
	 * resets each hero.
	 */
	FightScreen[] heroes;

	/**
	 * Enemies still on the field. removeDeadEnemies replaces this array after every finished
	 * action.
	 */
	Fighter[] enemies;

	public GameImage panelImage;

	/**
	 * Sprite data shared by all instances. It is loaded once by loadSharedAssets and cleared by
	 * releaseSharedAssets.
	 */
	public static DataPair sharedSprites;

	public static GameImage sharedDashImage;

	public static GameImage sharedFrenzyImage;

	public static int dashWidth;

	public static int dashHeight;

	/**
	 * Enemies first, then heroes, rebuilt after each action. render re-sorts it in place by speed
	 * every frame, so its order is not stable.
	 */
	Role[] allUnits;

	/**
	 * In TURN_PLAYER mode, the hero indices whose timers filled, in arrival order. The head hero
	 * is the next to get the menu.
	 */
	private int[] actionQueue;

	int maxEnemies;

	int rangeMin;

	int rangeMax;

	/**
	 * Packs an enemy id and a chance: id * 100 + percent. For example 1230 gives enemy 12 a 30
	 * percent chance of filling the first slot. Zero disables it.
	 */
	public int specialEnemy;

	int fixedCount;

	/**
	 * Enemy ids for a fixed battle, read by position up to fixedCount.
	 */
	int[] fixedIds;

	/**
	 * Field slot per fixed enemy, offset by 3 when placed; -1 means use the enemy's own index.
	 */
	int[] fixedSlots;

	/**
	 * 0 spawns random enemies from the rank range, 1 spawns the fixed lists. Each setter chooses
	 * the mode.
	 */
	int setupMode;

	/**
	 * The enemy array as it was spawned. Rewards are computed from it, so defeated enemies still
	 * count.
	 */
	Fighter[] spawnedEnemies;

	/**
	 * Holds money from the victory rewards. During a steal, BattleEffects fills it together with
	 * the stolen arrays, and updateExecute reads it.
	 */
	int moneyGained;

	int[] expGained;

	int[] stolenItems;

	int[] stolenEquips;

	int[] droppedTaskItems;

	/**
	 * Result text shown three lines per page. Both reward and steal results fill it.
	 */
	String[] messageLines;

	int pageCount;

	/**
	 * Index of the first line on the current page; it moves in steps of 3.
	 */
	int scrollIndex;

	/**
	 * Width of the widest message line. It only ever grows, so it keeps the widest line seen so
	 * far in this instance.
	 */
	int messageWidth;

	BattleMenu skillController;

	/**
	 * Time a timed state began. The result, end and exit waits all measure from it.
	 */
	long stateTimer;

	/**
	 * The background music playing before the battle, restored on every return to the script.
	 */
	String nextScene;

	BattleEffects battleView;

	/**
	 * Units in action order. Its head is the unit acting now and is removed only when
	 * checkRoundEnd finishes that action.
	 */
	Vector turnQueue;

	/**
	 * Groups of targets appended by pushStack and pushStackAll. The head group belongs to the
	 * action at the head of turnQueue and is dropped along with it.
	 */
	Vector[] unitStacks;

	Role currentUnit;

	Role targetUnit;

	/**
	 * Used for group actions; checkRoundEnd waits on every non-null entry before it ends the
	 * action.
	 */
	Role[] targetUnits;

	/**
	 * While true, render draws each hero's HP bar and info. It is turned off through
	 * setRewardsPending and back on after each action if no menu is open.
	 */
	private boolean rewardsPending;

	/**
	 * Where an attacking hero stood before running to its target; updateTargetCursor returns the
	 * hero here.
	 */
	private int savedX;

	private int savedY;

	/**
	 * For a hero attack, the spot next to the target. For an enemy attack, the enemy's starting
	 * spot that updateMove returns it to.
	 */
	private int cursorX;

	private int cursorY;

	int fontHeight;

	/**
	 * Must never be null: render compares it with the empty string every frame.
	 */
	public String statusText = "";

	public long statusTime;

	public BattleScreen()
	{
		// initStep is reset so the next update calls start the staged load from the beginning.
		heroes = GameMain.getInstance2().getRoles();
		// Small plain system font. Its height places the status and banner text.
		fontHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
		GameMain.getInstance2().initStep = 0;
	}

	/**
	 * Each call does at most one load step and then advances initStep. Only steps 2, 4, 16 and 20
	 * do work; the others just pass, so the work spreads across frames. Step 16 needs the
	 * encounter set up and step 20 needs the enemies built.
	 */
	public void update()
	{
		// Runs on every call, both during loading and afterwards.
		DataPair.clearCache();
		if (GameMain.getInstance2().initStep == 2)
		{
			// Saved so the exits can restore this music.
			nextScene = GameMain.getInstance2().getBgm();
			actionQueue = new int[0];
			battleView = new BattleEffects(this);
			loadSharedAssets();
			FightScreen.loadBarImages();
			for (int i = 0; i < heroes.length; i += 1)
			{
				// Each hero prepares its battle state before any enemy exists.
				heroes[i].startBattle();
			}

			GameMain.getInstance2().initStep += 1;
		}
		else if (GameMain.getInstance2().initStep == 4)
		{
			hud = new FightPanel();
			hud.reload();
			panelImage = GameUtils.loadImage(FightPanel.FRAME_IMAGE);
			// Turns on the hero HP bars and info as soon as the HUD exists.
			rewardsPending = true;
			GameMain.getInstance2().initStep += 1;
		}
		else if (GameMain.getInstance2().initStep == 16)
		{
			// Starts with no target groups; groups are added later through pushStack and
			// pushStackAll.
			unitStacks = new Vector[0];
			for (int i = 0; i < unitStacks.length; i += 1)
			{
				unitStacks[i] = new Vector();
			}

			turnQueue = new Vector();
			Fighter.loadFightUi();
			if (setupMode == 0)
			{
				spawnEnemies();
				// Random encounters are never boss battles, so their rewards use GameMain's
				// multipliers.
				isBossBattle = false;
			}
			else
			{
				spawnEnemiesFromArrays();
			}

			// spawnedEnemies keeps the array as it was spawned. removeDeadEnemies later replaces
			// enemies with a new array, so computeRewards counts every enemy that was spawned,
			// including those already defeated.
			spawnedEnemies = enemies;
			// allUnits must exist before updateBattle or render runs, because both walk it without
			// a null check.
			rebuildAllUnits();
			GameMain.getInstance2().initStep += 1;
		}
		else if (GameMain.getInstance2().initStep == 20)
		{
			// The menu is built last, after the party and enemies it refers to.
			skillController = new BattleMenu(this);
			GameMain.getInstance2().initStep += 1;
			if (isBossBattle)
			{
				GameMain.getInstance2().playBgm("/music/boss.mid");
			}
			else
			{
				GameMain.getInstance2().playBgm("/music/zhandou.mid");
			}

			// updateIdle and renderIdle do nothing. The battle moves on only when a scheduler in
			// updateBattle queues a unit and switches to STATE_SELECT.
			setState(STATE_IDLE);
		}
		else
		{
			GameMain.getInstance2().initStep += 1;
		}
	}

	/**
	 * Static, and shared by every instance. Sprite and dash assets load only while their fields
	 * are null, but the frenzy image is reloaded on every call.
	 */
	public static void loadSharedAssets()
	{
		if (sharedSprites == null)
		{
			String filename = "/fightUI/jineng.sprite";
			String filename2 = "/fightUI/jineng.png";
			byte[][] b = new byte[2][];
			// If the batch load returns null, b keeps two null entries and DataPair is built
			// without data.
			byte[][] dataArray = ResourceIndex.loadBatch(new String[]{filename, filename2});
			if (dataArray != null)
				b = dataArray;

			sharedSprites = new DataPair(filename, filename2, b[0], b[1]);
		}

		if (sharedDashImage == null)
		{
			sharedDashImage = GameUtils.loadImage("/fightUI/dashu.png");
			// The dash frame size is fixed at 13 by 13 and is not read from the image.
			dashWidth = 13;
			dashHeight = 13;
		}

		sharedFrenzyImage = GameUtils.loadImage("/fightUI/frenzy.png");
		BattleMenu.loadSprites();
	}

	public void setEncounter(int count, int minRank, int maxRank)
	{
		maxEnemies = count;
		rangeMin = minRank;
		rangeMax = maxRank;
		setupMode = 0;
	}

	/**
	 * The requested count only picks a bracket; the real range is set here and replaces
	 * maxEnemies. For a request of 3 or fewer, a lone hero gets min 1 and max 2, and a party gets
	 * 2 and 3. For a larger request, a lone hero gets exactly 3 and a party gets 4 to 5. The ids
	 * come from rangeMin to rangeMax.
	 */
	public void spawnEnemies()
	{
		int min = 1;
		if (maxEnemies <= 3)
		{
			if (heroes.length == 1)
			{
				min = 1;
				maxEnemies = 2;
			}
			else
			{
				min = 2;
				maxEnemies = 3;
			}
		}
		else if (heroes.length == 1)
		{
			min = 3;
			maxEnemies = 3;
		}
		else
		{
			min = 4;
			maxEnemies = 5;
		}

		enemies = new Fighter[GameUtils.nextRange(min, maxEnemies)];
		for (int i = 0; i < enemies.length; i ++)
		{
			enemies[i] = new Fighter(this);
			if (specialEnemy == 0 || i != 0)
			{
				enemies[i].loadStats(GameUtils.nextRange(rangeMin, rangeMax));
			}
			// the first enemy becomes the special one with the chance kept in the last two digits
			else if (GameUtils.nextBounded(100) < specialEnemy % 100)
			{
				enemies[i].loadStats(specialEnemy / 100);
			}
			else
			{
				enemies[i].loadStats(GameUtils.nextRange(rangeMin, rangeMax));
			}

			// Enemy field slots start at 3. Fixed battles use the same offset.
			enemies[i].placeOnField(3 + i);
		}
	}

	/**
	 * ranks and slots must each hold at least count entries. The arrays are stored as given, not
	 * copied.
	 */
	public void setFixedEnemies(int count, int[] ranks, int[] slots)
	{
		fixedCount = count;
		fixedIds = ranks;
		fixedSlots = slots;
		setupMode = 1;
	}

	public void spawnEnemiesFromArrays()
	{
		enemies = new Fighter[fixedCount];
		isBossBattle = false;
		for (int i = 0; i < fixedCount; i ++)
		{
			enemies[i] = new Fighter(this);
			enemies[i].loadStats(fixedIds[i]);
			if (fixedSlots[i] != -1)
			{
				enemies[i].placeOnField(fixedSlots[i] + 3);
			}
			else
			{
				enemies[i].placeOnField(i + 3);
			}
		}

		// Any phase except 3 marks a fixed battle as a boss battle; phase 3 is consumed and reset
		// to 0. A boss battle plays boss music and earns experience and money at multiplier 1. It
		// also cannot be left through the mode-7 skill.
		if (phase != 3)
		{
			isBossBattle = true;
		}
		else
		{
			phase = 0;
		}
	}

	/**
	 * Per-frame driver. Before the end state it updates every unit, runs the scheduler for
	 * turnMode and updates an open menu. It then always dispatches on state, so the end screen
	 * still reads input.
	 */
	public void updateBattle()
	{
		if (getState() != STATE_END)
		{
			for (int i = 0; i < allUnits.length; i += 1)
			{
				allUnits[i].updateState();
			}

			switch (turnMode)
			{
				case TURN_AUTO:
					queueAutoActions();
					break;
				case TURN_PLAYER:
					if (autoBattle && !finishing)
					{
						queueReadyUnitsWithPending();
					}

					break;
				case TURN_WAIT:
					if (!finishing)
					{
						queueReadyUnits();
					}

					break;
				default:
					break;
			}

			if (actionPending)
			{
				skillController.update();
			}
		}

		switch (state)
		{
			case STATE_IDLE:
				updateIdle();
				return;
			case STATE_SELECT:
				updateSelect();
				return;
			case STATE_TARGET:
				updateTargetCursor();
				return;
			case STATE_EXECUTE:
				updateExecute();
				return;
			case STATE_ITEM:
				updateItemUse();
				return;
			case STATE_RESULT:
				tickResultWait();
				return;
			case STATE_MOVE:
				updateMove();
				return;
			case STATE_ENEMY:
				finishEnemyAction();
				return;
			case STATE_END:
				handleEndScreen();
				return;
			case STATE_WAIT:
				checkRoundEnd();
				return;
			default:
				return;
		}
	}

	/**
	 * Holds the result panel for one second, then ends the action through STATE_WAIT.
	 */
	public void tickResultWait()
	{
		if (System.currentTimeMillis() - stateTimer > 1000)
		{
			setState(STATE_WAIT);
			currentUnit.finishAction();
		}
	}

	/**
	 * A victory pages through the rewards; a defeat goes to the exit wait.
	 */
	public void handleEndScreen()
	{
		if (won)
		{
			updateQuickResult();
			return;
		}

		handleExit();
	}

	/**
	 * In phase 1 the battle leaves after 3 s, or on OK after the first 500 ms. It heals every hero
	 * to full and resumes the script. In any other phase it leaves after 3 s or on OK at any time,
	 * clears script resources and opens the main menu.
	 */
	public void handleExit()
	{
		if (phase == 1)
		{
			if (System.currentTimeMillis() - stateTimer > 3000)
			{
				cleanupBattle();
				GameMain.getInstance2().finishDialogue();
				getListener().setRunning(true);
				// won is always false when this runs, since handleEndScreen sends victories
				// elsewhere.
				GameMain.getInstance2().fightWon = won;
				for (int i = 0; i < heroes.length; i += 1)
				{
					heroes[i].setHp(heroes[i].getMaxHp());
					heroes[i].setMp(heroes[i].getMaxMp());
				}

				listener = null;
				GameMain.getInstance2().playBgm(nextScene);
			}
			else if (System.currentTimeMillis() - stateTimer > 500 &&
					GameCanvas.isPressed(GameCanvas.KEY_OK_COMBO))
			{
				cleanupBattle();
				GameMain.getInstance2().finishDialogue();
				getListener().setRunning(true);
				GameMain.getInstance2().fightWon = won;
				for (int i = 0; i < heroes.length; i += 1)
				{
					heroes[i].setHp(heroes[i].getMaxHp());
					heroes[i].setMp(heroes[i].getMaxMp());
				}

				listener = null;
				GameMain.getInstance2().playBgm(nextScene);
			}
		}
		else if (System.currentTimeMillis() - stateTimer > 3000)
		{
			cleanupBattle();
			GameMain.clearScriptResources(null);
			GameMain.getInstance2().enterMainMenu();
			GameMain.getInstance2().fightWon = won;
		}
		else if (GameCanvas.isPressed(GameCanvas.KEY_OK_COMBO))
		{
			cleanupBattle();
			GameMain.clearScriptResources(null);
			GameMain.getInstance2().enterMainMenu();
			GameMain.getInstance2().fightWon = won;
		}
	}

	/**
	 * Each page advances after 5 s or on OK. Leaving the last page resumes the script. An OK in
	 * the first 500 ms after a page appears lowers pageCount without advancing. On the last page,
	 * that leaves pageCount at 0, and the next OK after 500 ms, or the timeout, then ends the
	 * battle. With 7 lines, pageCount starts at 3.
	 */
	public void updateQuickResult()
	{
		// pages advance by themselves after five seconds
		if (System.currentTimeMillis() - stateTimer > 5000)
		{
			scrollIndex += 3;
			pageCount -= 1;
			if (pageCount <= 0)
			{
				cleanupBattle();
				GameMain.getInstance2().finishDialogue();
				getListener().setRunning(true);
				GameMain.getInstance2().fightWon = won;
				if (FightScreen.levelCap != 0)
				{
				}

				listener = null;
				GameMain.getInstance2().playBgm(nextScene);
			}
			else
			{
				stateTimer = System.currentTimeMillis();
			}

			return;
		}

		if (GameCanvas.isPressed(GameCanvas.KEY_OK_COMBO))
		{
			pageCount -= 1;
			if (pageCount > 0 || System.currentTimeMillis() - stateTimer > 500)
			{
				scrollIndex += 3;
				if (pageCount <= 0)
				{
					cleanupBattle();
					GameMain.getInstance2().finishDialogue();
					getListener().setRunning(true);
					GameMain.getInstance2().fightWon = won;
					if (FightScreen.levelCap != 0)
					{
					}

					listener = null;
					GameMain.getInstance2().playBgm(nextScene);
				}
				else
				{
					stateTimer = System.currentTimeMillis();
				}
			}
		}
	}

	/**
	 * Runs while in STATE_WAIT and ends the current action once every unit involved has settled.
	 * It then pops the turn and its target group, prunes the dead, rebuilds allUnits and returns
	 * to STATE_SELECT. Victory, when no enemies remain, is checked before defeat, when every hero
	 * is in state 7.
	 */
	public void checkRoundEnd()
	{
		// wait until every unit involved in the action is idle or knocked out
		if (targetUnits != null)
		{
			for (int i = 0; i < targetUnits.length; i += 1)
			{
				if (targetUnits[i] != null &&
						targetUnits[i].getState() != 0 &&
						targetUnits[i].getState() != 7)
				{
					return;
				}
			}

			targetUnits = null;
		}

		if (targetUnit != null)
		{
			if (targetUnit.getState() != 0 &&
				targetUnit.getState() != 7)
			{
				return;
			}

			targetUnit = null;
		}

		if (currentUnit.getState() != 0 &&
			currentUnit.getState() != 7)
		{
			return;
		}

		endCurrentTurn();
		// The target group must be dropped together with the turn, or the next actor would read
		// this action's targets.
		dropFirstActionStack();
		currentUnit = null;
		removeDeadEnemies();
		settleDeadHeroes();
		rebuildAllUnits();
		setState(STATE_SELECT);
		// Hero bars come back only when no menu is open.
		if (!actionPending)
		{
			rewardsPending = true;
		}

		if (enemies.length == 0)
		{
			computeRewards();
			won = true;
			setState(STATE_END);
			// Victory music plays at once and replaces the battle track.
			GameMain.currentBgm = "/music/win.mid";
			GameMain.audioPlayer.play(GameMain.currentBgm, 1);
			actionPending = false;
			stateTimer = System.currentTimeMillis();
			return;
		}

		for (int i = 0; i < heroes.length; i += 1)
		{
			if (heroes[i].getState() != 7)
			{
				return;
			}
		}

		won = false;
		setState(STATE_END);
		actionPending = false;
		stateTimer = System.currentTimeMillis();
		if (phase != 1)
		{
			// In phase 1 the last status text stays on screen during the exit wait.
			statusText = "";
		}
	}

	/**
	 * Builds the victory pages. Only heroes alive at the end gain experience, and each one gets
	 * points from every spawned enemy in turn. Money depends on the highest pre-battle level of
	 * the whole party, dead heroes included. Boss battles ignore GameMain's multipliers.
	 */
	public void computeRewards()
	{
		Vector messages = new Vector();
		expGained = new int[heroes.length];
		// Levels are recorded before any gain, so level-up lines compare against the start of the
		// battle even if a hero rises several levels.
		int[] levelsBefore = new int[heroes.length];
		int expScale = GameMain.expMultiple;
		int moneyScale = GameMain.moneyMultiple;
		if (isBossBattle)
		{
			expScale = 1;
			moneyScale = 1;
		}

		for (int i = 0; i < heroes.length; i += 1)
		{
			levelsBefore[i] = heroes[i].getLevel();
			if (heroes[i].getHp() > 0)
			{
				heroes[i].setState(4);
				heroes[i].setAnimation2(3);
				boolean ok = true;
				// heroes at the level cap gain no experience
				if (FightScreen.levelCap != 0)
				{
					if (heroes[i].getLevel() >= FightScreen.levelCap)
					{
						ok = false;
					}
				}

				if (ok)
				{
					// experience shrinks against weaker enemies and grows against stronger ones
					for (int k = 0; k < spawnedEnemies.length; k += 1)
					{
						if (heroes[i].getLevel() > spawnedEnemies[k].getLevel())
						{
							int gap = heroes[i].getLevel() - spawnedEnemies[k].getLevel();
							if (gap >= 10)
							{
								gap = 9;
							}

							int gain = spawnedEnemies[k].getExpReward() * 10 * (10 - gap) / 100;
							heroes[i].addPoints(gain * expScale);
							// tryLevelUp runs after each enemy's points, so later enemies are
							// weighed against the hero's new level.
							heroes[i].tryLevelUp();
							expGained[i] += gain * expScale;
						}
						else if (heroes[i].getLevel() < spawnedEnemies[k].getLevel())
						{
							int gap = spawnedEnemies[k].getLevel() - heroes[i].getLevel();
							if (gap > 5)
							{
								gap = 5;
							}

							int gain = spawnedEnemies[k].getExpReward() * 10 * (10 + gap) / 100;
							heroes[i].addPoints(gain * expScale);
							heroes[i].tryLevelUp();
							expGained[i] += gain * expScale;
						}
						else
						{
							int gain = spawnedEnemies[k].getExpReward();
							heroes[i].addPoints(gain * expScale);
							heroes[i].tryLevelUp();
							expGained[i] += gain * expScale;
						}
					}
				}

				messages.addElement(new StringBuffer().append(heroes[i].getName()).append("\u83b7\u5f97\u7ecf\u9a8c : ").append(expGained[i]).toString());
			}
		}

		for (int i = 0; i < heroes.length; i += 1)
		{
			if (heroes[i].getLevel() != levelsBefore[i])
				messages.addElement(new StringBuffer().append(heroes[i].getName()).append("\u5347\u5230\u4e86").append(heroes[i].getLevel()).append("\u7ea7").toString());
		}

		// Needs at least one hero; levelsBefore[0] is read directly.
		int maxLevel = levelsBefore[0];
		for (int j = 1; j < levelsBefore.length; j += 1)
		{
			if (levelsBefore[j] > maxLevel)
			{
				maxLevel = levelsBefore[j];
			}
		}

		stolenItems = new int[spawnedEnemies.length];
		stolenEquips = new int[spawnedEnemies.length];
		droppedTaskItems = new int[spawnedEnemies.length];
		moneyGained = 0;
		for (int j = 0; j < spawnedEnemies.length; j += 1)
		{
			if (maxLevel > spawnedEnemies[j].getLevel())
			{
				int gap = maxLevel - spawnedEnemies[j].getLevel();
				if (gap >= 10)
				{
					gap = 9;
				}

				// Same scaling as experience, using the highest party level: level 20 against a
				// level-15 enemy with 40 money gives 40*10*5/100 = 20.
				int gold = spawnedEnemies[j].getMoney() * 10 * (10 - gap) / 100;
				FightScreen.hitCount += gold * moneyScale;
				moneyGained += gold * moneyScale;
			}
			else if (maxLevel < spawnedEnemies[j].getLevel())
			{
				int gap = spawnedEnemies[j].getLevel() - maxLevel;
				if (gap > 5)
				{
					gap = 5;
				}

				int gold = spawnedEnemies[j].getMoney() * 10 * (10 + gap) / 100;
				FightScreen.hitCount += gold * moneyScale;
				moneyGained += gold * moneyScale;
			}
			else
			{
				int money = spawnedEnemies[j].getMoney();
				FightScreen.hitCount += money * moneyScale;
				moneyGained += money * moneyScale;
			}

			// The equipment roll happens only when the item roll fails, so an enemy gives at most
			// one of the two. The getTaskItemChance() roll below is independent of both.
			if (GameUtils.nextBounded(100) < spawnedEnemies[j].getItemChance())
			{
				GameMain.roleItems.addEntry(spawnedEnemies[j].getItemDrop(), 1);
				stolenItems[j] = spawnedEnemies[j].getItemDrop();
				messages.addElement(new StringBuffer().append("\u83b7\u5f97 : ").append(PhysicsEntry.getPhysicName(stolenItems[j])).toString());
			}
			else if (GameUtils.nextBounded(100) < spawnedEnemies[j].getEquipChance())
			{
				GameMain.equipItems.add(spawnedEnemies[j].getEquipDrop(), 1);
				stolenEquips[j] = spawnedEnemies[j].getEquipDrop();
				messages.addElement(new StringBuffer().append("\u83b7\u5f97 : ").append(EquipmentRecord.nameOf(stolenEquips[j])).toString());
			}

			if (GameUtils.nextBounded(100) < spawnedEnemies[j].getTaskItemChance())
			{
				GameMain.roleItems.addItem(spawnedEnemies[j].getTaskItemDrop(), 1);
				droppedTaskItems[j] = spawnedEnemies[j].getTaskItemDrop();
				messages.addElement(new StringBuffer().append("\u83b7\u5f97 : ").append(PhysicsEntry.getTaskField1(droppedTaskItems[j])).toString());
			}
		}

		// The money line is always the last line, so a victory always has at least one page.
		messages.addElement(new StringBuffer().append("\u83b7\u5f97\u91d1\u94b1 : ").append(moneyGained).toString());
		messageLines = new String[messages.size()];
		messages.copyInto(messageLines);
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		for (int j = 0; j < messageLines.length; j += 1)
		{
			if (font.stringWidth(messageLines[j]) > messageWidth)
			{
				messageWidth = font.stringWidth(messageLines[j]);
			}
		}

		// Rounds up to whole pages of three: 4 lines give 2 pages, 3 lines give 1.
		pageCount = (messageLines.length + 2) / 3;
		scrollIndex = 0;
	}

	/**
	 * Heroes at zero HP or below are reset and marked as knocked out (state 7). If one is the hero
	 * the menu belongs to, finishing is cleared so scheduling can go on.
	 */
	public void settleDeadHeroes()
	{
		for (int i = 0; i < heroes.length; i += 1)
		{
			if (heroes[i].getHp() <= 0)
			{
				heroes[i].resetBattle();
				heroes[i].setState(7);
				heroes[i].setAnimation2(6);
				if (heroes[i].getHeroIndex() == skillController.heroIndex)
				{
					finishing = false;
				}
			}
		}
	}

	/**
	 * An enemy at zero HP is dropped and released unless its state is 8, which keeps it in the
	 * array. The rebuilt array keeps the order of the survivors.
	 */
	public void removeDeadEnemies()
	{
		Vector alive = new Vector();
		for (int i = 0; i < enemies.length; i += 1)
		{
			if (enemies[i].getHp() <= 0 && enemies[i].getState() != 8)
			{
				enemies[i].setState(7);
				enemies[i].release();
			}
			else
			{
				alive.addElement(enemies[i]);
			}
		}

		enemies = new Fighter[alive.size()];
		alive.copyInto(enemies);
	}

	/**
	 * TURN_WAIT scheduling. A hero whose timer fills opens the menu unless isStunned() already
	 * holds. The method then returns, so at most one unit starts per call, and nothing new starts
	 * while the menu is open.
	 */
	public void queueReadyUnits()
	{
		for (int i = 0; i < heroes.length; i += 1)
		{
			// The menu's own hero is not scheduled again. If it is knocked out, the menu is
			// closed.
			if (skillController != null && heroes[i] == skillController.getHero())
			{
				if (heroes[i].getState() == 7)
				{
					setActionPending(false);
				}
			}
			else if (heroes[i].getState() == 7)
			{
				// Knocked-out heroes end their turn on every call, so their timers never start an
				// action.
				heroes[i].finishTurn();
			}
			else if (!actionPending && heroes[i] != currentActor() && heroes[i].advanceTimer())
			{
				// Setting the cooldown to -1 marks the timer as used before the hero acts or its
				// turn is skipped.
				heroes[i].setCooldown(-1);
				if (!heroes[i].isStunned())
				{
					skillController.enter(heroes[i]);
					setActionPending(true);
					return;
				}

				// A stunned hero loses this turn: BattleEffects resolves it and the turn ends
				// without a menu.
				battleView.resolveFinished(heroes[i]);
				heroes[i].finishTurn();
			}
		}

		for (int i = 0; i < enemies.length; i += 1)
		{
			if (!actionPending && enemies[i] != currentActor() && enemies[i].getHp() > 0 && enemies[i].advanceAnim())
			{
				if (!enemies[i].isStunned())
				{
					addUnitToTurnQueue(enemies[i]);
					enemies[i].chooseTarget();
					// Only the first queued unit switches to STATE_SELECT. Later ones wait behind
					// the current actor in turnQueue.
					if (turnQueue.size() == 1)
					{
						setState(STATE_SELECT);
					}

					return;
				}

				enemies[i].finishTurn();
				battleView.resolveFinished(enemies[i]);
			}
		}
	}

	/**
	 * TURN_PLAYER scheduling. Heroes whose timers fill wait in actionQueue, and isDone stops the
	 * same hero being queued twice. Each call handles only the queue head: a stunned head is
	 * dropped, otherwise it gets the menu when none is open. Enemies are scheduled even while a
	 * menu is open.
	 */
	public void queueReadyUnitsWithPending()
	{
		for (int i = 0; i < heroes.length; i += 1)
		{
			if (skillController != null && heroes[i] == skillController.getHero())
			{
				if (heroes[i].getState() == 7)
				{
					setActionPending(false);
				}
			}
			else if (heroes[i].getState() == 7)
			{
				heroes[i].finishTurn();
			}
			else if (heroes[i] != currentActor() && heroes[i].advanceTimer() && !heroes[i].isDone())
			{
				enqueueAction(i);
				heroes[i].setDone(true);
			}
		}

		if (actionQueue.length > 0)
		{
			if (heroes[peekAction()].isStunned())
			{
				heroes[peekAction()].finishTurn();
				battleView.resolveFinished(heroes[peekAction()]);
				// The stunned head is popped without returning, so the enemy loop still runs in
				// this call.
				popAction();
			}
			else if (!actionPending)
			{
				skillController.enter(heroes[peekAction()]);
				setActionPending(true);
				popAction();
				return;
			}
		}

		for (int i = 0; i < enemies.length; i += 1)
		{
			if (enemies[i] != currentActor() && enemies[i].advanceAnim())
			{
				if (!enemies[i].isStunned())
				{
					addUnitToTurnQueue(enemies[i]);
					enemies[i].chooseTarget();
					if (turnQueue.size() == 1)
					{
						setState(STATE_SELECT);
					}

					return;
				}

				enemies[i].finishTurn();
				battleView.resolveFinished(enemies[i]);
			}
		}
	}

	/**
	 * Appends by copying into an array one longer, keeping arrival order.
	 */
	public void enqueueAction(int i)
	{
		int[] sr = actionQueue;
		actionQueue = new int[sr.length + 1];
		System.arraycopy(sr, 0, actionQueue, 0, sr.length);
		actionQueue[sr.length] = i;
	}

	/**
	 * Precondition: actionQueue is not empty; its caller checks the length first.
	 */
	public int peekAction()
	{
		return actionQueue[0];
	}

	/**
	 * Removes the head by copying the rest down. It needs a non-empty queue; with one entry it
	 * leaves an empty array.
	 */
	public void popAction()
	{
		int[] sr = actionQueue;
		actionQueue = new int[sr.length - 1];
		if (sr.length > 1)
		{
			System.arraycopy(sr, 1, actionQueue, 0, actionQueue.length);
		}
	}

	/**
	 * TURN_AUTO scheduling, skipped entirely while a menu is open. Units get updateState again
	 * here, on top of the call in updateBattle. The first hero to become ready, and not stunned,
	 * is queued and given the menu in the same call.
	 */
	public void queueAutoActions()
	{
		if (!actionPending)
		{
			for (int i = 0; i < heroes.length; i += 1)
			{
				if (heroes[i].getState() == 7)
				{
					heroes[i].finishTurn();
				}
				else
				{
					heroes[i].updateState();
					if (heroes[i].advanceTimer())
					{
						heroes[i].setCooldown(-1);
						if (!heroes[i].isStunned())
						{
							// The hero joins turnQueue before its menu opens; updateSelect waits
							// while it is also the menu's hero.
							addUnitToTurnQueue(heroes[i]);
							skillController.enter(heroes[i]);
							setActionPending(true);
							return;
						}

						battleView.resolveFinished(heroes[i]);
					}
				}
			}

			for (int i = 0; i < enemies.length; i += 1)
			{
				enemies[i].updateState();
				if (enemies[i].advanceAnim())
				{
					if (!enemies[i].isStunned())
					{
						addUnitToTurnQueue(enemies[i]);
						enemies[i].chooseTarget();
						if (turnQueue.size() == 1)
						{
							setState(STATE_SELECT);
						}

						return;
					}

					battleView.resolveFinished(enemies[i]);
				}
			}
		}
	}

	/**
	 * Waits for the enemy's action animation to return to state 0, then lets checkRoundEnd finish
	 * the action.
	 */
	public void finishEnemyAction()
	{
		if (currentUnit.getState() == 0)
		{
			setState(STATE_WAIT);
			currentUnit.finishAction();
			battleView.tickStatus(currentUnit);
		}
	}

	/**
	 * The enemy steps back to the spot stored in cursorX and cursorY once its attack animation
	 * ends.
	 */
	public void updateMove()
	{
		if (currentUnit.getState() == 0)
		{
			currentUnit.moveTo(cursorX, cursorY);
			setState(STATE_WAIT);
			battleView.tickStatus(currentUnit);
		}
	}

	/**
	 * Once the item animation ends, the used item is removed from the hero. If finishing is set,
	 * the menu reopens for the same hero.
	 */
	public void updateItemUse()
	{
		if (currentUnit.getState() == 0)
		{
			setState(STATE_WAIT);
			((FightScreen)currentUnit).removeSkill();
			if (finishing)
			{
				skillController.enter((FightScreen)currentUnit);
				setActionPending(true);
			}
			else
			{
				battleView.tickStatus(currentUnit);
			}
		}
	}

	/**
	 * Once the skill animation ends, the next state is chosen from the skill. Mode 7 either leaves
	 * or shows the fixed failure panel. Status kind 8 shows the steal result. Every other skill
	 * goes straight to STATE_WAIT. BattleEffects ticks status effects on every path except the
	 * mode-7 exit.
	 */
	public void updateExecute()
	{
		if (currentUnit.getState() == 0)
		{
			LevelScene skill = currentUnit.getSkill();
			if (skill.getMode() == 7)
			{
				// Leaving through the mode-7 skill needs a non-boss battle and a paused
				// actor. It clears the pause, skips the results and goes straight back to the
				// script as a fight not won. Otherwise the failure panel stays up for one second
				// in STATE_RESULT.
				if (!isBossBattle && ((FightScreen)currentUnit).isPaused())
				{
					((FightScreen)currentUnit).setPaused(false);
					cleanupBattle();
					GameMain.getInstance2().finishDialogue();
					getListener().setRunning(true);
					GameMain.getInstance2().fightWon = false;
					listener = null;
					GameMain.getInstance2().playBgm(nextScene);
					return;
				}

				setState(STATE_RESULT);
				stateTimer = System.currentTimeMillis();
			}
			else if (skill.getStatusKind() == 8)
			{
				// The steal result reads moneyGained and the stolen arrays, which
				// BattleEffects filled when it applied this steal, and on success adds them.
				if (((FightScreen)currentUnit).stealSucceeded())
				{
					Vector messages = new Vector();
					// A successful steal adds its money and items to the party's totals and
					// inventory.
					FightScreen.hitCount += moneyGained;
					for (int i = 0; i < stolenItems.length; i += 1)
					{
						if (stolenItems[i] != 0)
						{
							GameMain.roleItems.addEntry(stolenItems[i], 1);
							messages.addElement(new StringBuffer().append("\u5077\u53d6\u836f\u54c1 ").append(PhysicsEntry.getPhysicName(stolenItems[i])).toString());
						}

						if (stolenEquips[i] != 0)
						{
							GameMain.equipItems.add(stolenEquips[i], 1);
							messages.addElement(new StringBuffer().append("\u5077\u53d6\u88c5\u5907 ").append(EquipmentRecord.nameOf(stolenEquips[i])).toString());
						}
					}

					if (moneyGained != 0)
					{
						messages.addElement(new StringBuffer().append("\u5077\u53d6\u91d1\u94b1 ").append(moneyGained).toString());
					}

					messageLines = new String[messages.size()];
					messages.copyInto(messageLines);
					pageCount = (messageLines.length + 2) / 3;
					scrollIndex = 0;
				}
				else
				{
					// A failed steal shows a single fixed line.
					messageLines = new String[1];
					messageLines[0] = "\u5077\u53d6\u5931\u8d25";
					pageCount = 1;
					scrollIndex = 0;
				}

				Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				for (int i = 0; i < messageLines.length; i += 1)
				{
					if (font.stringWidth(messageLines[i]) > messageWidth)
					{
						messageWidth = font.stringWidth(messageLines[i]);
					}
				}

				// The panel is at least 120 pixels wide even for short text.
				if (messageWidth < 120)
				{
					messageWidth = 120;
				}

				stateTimer = System.currentTimeMillis();
				setState(STATE_RESULT);
			}
			else if (skill.getMode() == 2)
			{
				setState(STATE_WAIT);
				currentUnit.finishAction();
			}
			else
			{
				setState(STATE_WAIT);
				currentUnit.finishAction();
			}

			battleView.tickStatus(currentUnit);
		}
	}

	/**
	 * Moves the attacking hero by its animation phase. In phase 1 it stands next to the target; in
	 * phase 4 it is back home. Once the animation reaches state 0, the hero is put home for good.
	 */
	public void updateTargetCursor()
	{
		FightScreen hero = (FightScreen)currentUnit;
		if (hero.phase == 1)
		{
			currentUnit.setX(cursorX);
			currentUnit.setY(cursorY);
		}
		else if (hero.phase == 4)
		{
			currentUnit.setX(savedX);
			currentUnit.setY(savedY);
		}

		if (currentUnit.getState() == 0)
		{
			currentUnit.setX(savedX);
			currentUnit.setY(savedY);
			setState(STATE_WAIT);
			battleView.tickStatus(currentUnit);
		}
	}

	public void updateSelect()
	{
		// In TURN_AUTO the hero is queued before its menu opens; it waits until the menu sets its
		// action.
		if (turnQueue.size() > 0 && currentActor() != skillController.getHero())
		{
			// The actor's turn ends here, before its action starts. If that leaves it knocked out,
			// the turn and its target group are dropped without acting.
			currentUnit = currentActor();
			currentUnit.finishTurn();
			if (currentUnit.getState() == 7)
			{
				endCurrentTurn();
				dropFirstActionStack();
				currentUnit = null;
				return;
			}

			// Direction 1 is an attack, 2 a skill and 6 an item. For any other value nothing
			// happens and the unit stays at the head of the queue.
			if (currentUnit.getDirection() == 1)
			{
				beginAttackSelection();
			}
			else if (currentUnit.getDirection() == 2)
			{
				beginSkillSelection();
			}
			else if (currentUnit.getDirection() == 6)
			{
				beginTargetSelection();
			}
		}
	}

	/**
	 * Only hero units reach here, since both casts to FightScreen need it. The action reads its
	 * targets from the head group in unitStacks.
	 */
	public void beginTargetSelection()
	{
		if (currentUnit.getState() != 6)
		{
			currentUnit.setState(6);
		}

		// Item effect 9 applies to the whole head target group; any other effect applies to the
		// single head target. Both paths continue in STATE_ITEM.
		if (((FightScreen)currentUnit).getPendingAction().getCost() == 9)
		{
			FightScreen[] group = new FightScreen[getQueuedTargets().length];
			for (int i = 0; i < group.length; i += 1)
			{
				group[i] = (FightScreen)getQueuedTargets()[i];
			}

			targetUnits = group;
			battleView.applyBuffToAll((FightScreen)currentUnit, group);
		}
		else
		{
			targetUnit = (Role)getQueuedTarget();
			battleView.applyBuff((FightScreen)currentUnit, (FightScreen)targetUnit);
		}

		setState(STATE_ITEM);
	}

	public void beginSkillSelection()
	{
		if (currentUnit.getState() != 2)
		{
			currentUnit.setState(2);
		}

		LevelScene skill = currentUnit.getSkill();
		// The target count sets the kind: 0 or 1 is a single target, anything else a group. For a
		// unit on side 1, skill side 1 targets FightScreen units and skill side 2 targets
		// Fighter units; the else branch reverses this.
		int kind = skill.getTargetCount();
		int side = skill.getSide();
		if (currentUnit.getSide() == 1)
		{
			switch (side)
			{
				case 1:
					if (kind == 0)
					{
						FightScreen hero = (FightScreen)getQueuedTarget();
						targetUnit = hero;
						battleView.applyAction(currentUnit, hero);
					}
					else if (kind == 1)
					{
						FightScreen hero = (FightScreen)getQueuedTarget();
						targetUnit = hero;
						battleView.applyAction(currentUnit, hero);
					}
					else
					{
						FightScreen[] group = new FightScreen[getQueuedTargets().length];
						for (int i = 0; i < group.length; i += 1)
						{
							group[i] = (FightScreen)getQueuedTargets()[i];
						}

						for (int i = 0; i < group.length; i += 1)
						{
							if (group[i].getState() == 7)
							{
								group[i] = null;
							}
						}

						targetUnits = group;
						battleView.applyActionToAll(currentUnit, group);
					}

					break;
				case 2:
					((FightScreen)currentUnit).gainCharge(5);
					if (kind == 1)
					{
						Fighter fighter = (Fighter)getQueuedTarget();
						if (fighter.getState() == 7)
						{
							// A dead single target is replaced by a random entry of enemies.
							fighter = enemies[GameUtils.nextBounded(enemies.length)];
						}

						targetUnit = fighter;
						battleView.applyAction(currentUnit, fighter);
						// The delay on the target grows with group size: 13 for one target, 16 for
						// a pair, 24 for a larger group.
						fighter.setDelay(13);
					}
					else if (kind == 2)
					{
						Fighter[] fighters = new Fighter[getQueuedTargets().length];
						for (int i = 0; i < fighters.length; i += 1)
						{
							fighters[i] = (Fighter)getQueuedTargets()[i];
							if (fighters[i].getState() == 7)
							{
								fighters[i] = null;
								// with two targets a dead one is replaced by another living enemy
								if (fighters.length == 2)
								{
									for (int j = 0; j < enemies.length; j += 1)
									{
										// i ^ 1 is the other slot of the pair, so the replacement
										// is never the enemy already chosen there.
										if (enemies[j].getState() != 7 && enemies[j] != fighters[i ^ 1])
										{
											fighters[i] = enemies[j];
											break;
										}
									}
								}
							}

							if (fighters[i] != null)
							{
								fighters[i].setDelay(16);
							}
						}

						targetUnits = fighters;
						battleView.applyActionToAll(currentUnit, fighters);
					}
					else
					{
						Fighter[] fighters = new Fighter[getQueuedTargets().length];
						for (int i = 0; i < fighters.length; i += 1)
						{
							fighters[i] = (Fighter)getQueuedTargets()[i];
							if (fighters[i].getState() == 7)
							{
								fighters[i] = null;
							}
							else
							{
								fighters[i].setDelay(24);
							}
						}

						targetUnits = fighters;
						battleView.applyActionToAll(currentUnit, fighters);
					}

					// If the skill's code matches the rank of any hero, the actor's charge is used
					// up.
					int code = skill.getCode();
					for (int k = 0; k < heroes.length; k += 1)
					{
						if (code == heroes[k].getRank())
						{
							((FightScreen)currentUnit).useCharge();
							break;
						}
					}

					break;
				default:
					break;
			}

			// The skill's MP cost is passed negated to addMp, and the cooldown follows the
			// skill's mode.
			currentUnit.addMp(-currentUnit.getSkill().getMpCost());
			// Heroes go to STATE_EXECUTE, while enemies go to STATE_ENEMY further down; each state
			// has its own finishing handler.
			setState(STATE_EXECUTE);
			currentUnit.setCooldown(skill.getMode());
		}
		else
		{
			switch (side)
			{
				case 1:
					if (kind == 1)
					{
						Fighter fighter = (Fighter)getQueuedTarget();
						if (fighter.getState() == 7)
						{
							fighter = enemies[GameUtils.nextBounded(enemies.length)];
						}

						targetUnit = fighter;
						battleView.applyAction(currentUnit, fighter);
					}
					else
					{
						Fighter[] fighters = new Fighter[getQueuedTargets().length];
						for (int i = 0; i < fighters.length; i += 1)
						{
							fighters[i] = (Fighter)getQueuedTargets()[i];
							if (fighters[i].getState() == 7)
							{
								fighters[i] = null;
							}
						}

						targetUnits = fighters;
						battleView.applyActionToAll(currentUnit, fighters);
					}

					break;
				case 2:
					if (kind == 1)
					{
						FightScreen hero = (FightScreen)getQueuedTarget();
						if (hero.getState() == 7)
						{
							for (int j = 0; j < heroes.length; j += 1)
							{
								if (heroes[j].getState() != 7)
								{
									hero = heroes[j];
									break;
								}
							}
						}

						targetUnit = hero;
						hero.setDelay(13);
						// Each hero hit by an enemy skill gains 3 charge and a delay of 13.
						hero.gainCharge(3);
						battleView.applyAction(currentUnit, targetUnit);
					}
					else
					{
						FightScreen[] group = new FightScreen[getQueuedTargets().length];
						for (int i = 0; i < group.length; i += 1)
						{
							group[i] = (FightScreen)getQueuedTargets()[i];
						}

						for (int i = 0; i < group.length; i += 1)
						{
							if (group[i].getState() == 7)
							{
								group[i] = null;
								if (kind == 2 && group.length != 1)
								{
									for (int j = 0; j < heroes.length; j += 1)
									{
										if (heroes[j].getState() != 7 &&
												heroes[j] != group[i ^ 1])
										{
											group[i] = heroes[j];
											break;
										}
									}
								}
							}

							if (group[i] != null)
							{
								group[i].gainCharge(3);
								group[i].setDelay(13);
							}
						}

						targetUnits = group;
						battleView.applyActionToAll(currentUnit, group);
					}

					break;
				default:
					break;
			}

			setState(STATE_ENEMY);
		}

		statusText = "";
		statusTime = System.currentTimeMillis();
		// Status text stays on screen for 1500 ms in render. For a group it takes the first
		// non-null target's status, with a side prefix chosen by that target's side.
		if (kind == 1)
		{
			int statusId = targetUnit.getLastEffect();
			if (statusId != 0 && battleView.getStatusName(statusId) != null)
				statusText = new StringBuffer().append(targetUnit.getName()).append(battleView.getStatusName(statusId)).toString();
		}
		else if (kind == 2 || kind == 3)
		{
			String prefix = "";
			int statusId = 0;
			for (int i = 0; i < targetUnits.length; i += 1)
			{
				if (targetUnits[i] != null && statusId == 0)
				{
					statusId = targetUnits[i].getLastEffect();
					if (targetUnits[i].getSide() == 2)
					{
						prefix = "\u654c\u65b9";
					}
					else if (targetUnits[i].getSide() == 1)
					{
						prefix = "\u6211\u65b9";
					}
				}
			}

			if (statusId != 0 && battleView.getStatusName(statusId) != null)
			{
				statusText = new StringBuffer().append(prefix).append(battleView.getStatusName(statusId)).toString();
			}
		}
	}

	/**
	 * A hero runs to a spot 60 pixels right of its target, gains 5 charge, puts a delay of 30 on
	 * the target and goes to STATE_TARGET. An enemy steps in front of its hero target, unless it
	 * has an attack sequence with agility2 equal to 2. It then goes to STATE_MOVE.
	 */
	public void beginAttackSelection()
	{
		if (currentUnit.getState() != 1)
		{
			currentUnit.setState(1);
		}

		if (currentUnit.getSide() == 1)
		{
			savedX = currentUnit.getX();
			savedY = currentUnit.getY();
			Fighter fighter = (Fighter)getQueuedTarget();
			if (fighter.getState() == 7)
			{
				// A dead target is swapped for a random entry of enemies.
				fighter = enemies[GameUtils.nextBounded(enemies.length)];
			}

			targetUnit = fighter;
			cursorX = targetUnit.getX() + 60;
			cursorY = targetUnit.getY() + 1;
			battleView.applyDamage(currentUnit, targetUnit);
			fighter.setDelay(30);
			((FightScreen)currentUnit).gainCharge(5);
			setState(STATE_TARGET);
		}
		else
		{
			FightScreen hero = (FightScreen)getQueuedTarget();
			if (hero.getState() == 7)
			{
				// A dead hero target is swapped for the first hero still standing.
				for (int i = 0; i < heroes.length; i += 1)
				{
					if (heroes[i].getState() != 7)
					{
						hero = heroes[i];
						break;
					}
				}
			}

			targetUnit = hero;
			boolean shouldMove = true;
			if (!currentUnit.hasAttackSequence())
			{
				((Fighter)currentUnit).setCounter(-3);
			}
			else
			{
				currentUnit.setAnimation2(1);
				if (((Fighter)currentUnit).agility2 == 2)
				{
					shouldMove = false;
				}
			}

			// The enemy's current spot is saved here so updateMove can return it after the attack.
			cursorX = currentUnit.getX();
			cursorY = currentUnit.getY();
			// step in front of the target before attacking
			if (shouldMove)
			{
				// Narrow enemies stand 1 pixel below the target's top, and those 80 pixels or
				// wider stand 8 pixels below. Both are centred on the target.
				if (currentUnit.getWidth() < 80)
				{
					currentUnit.setX(targetUnit.getCenterX() - currentUnit.getWidth() / 2);
					currentUnit.setY(targetUnit.getY() + 1);
				}
				else
				{
					currentUnit.setX(targetUnit.getCenterX() - currentUnit.getWidth() / 2);
					currentUnit.setY(targetUnit.getY() + 8);
				}
			}

			hero.setDelay(13);
			battleView.applyDamage(currentUnit, targetUnit);
			hero.gainCharge(3);
			setState(STATE_MOVE);
		}
	}

	public void updateIdle()
	{
	}

	/**
	 * Drawing order: HUD, sorted units, hero bars, the panel for the state, status text, then an
	 * open menu on top.
	 */
	public void render(GameGraphics g)
	{
		hud.render(g);
		// Units are sorted by ascending speed every frame, so faster units are drawn last and on
		// top. Units in state 7 on side 2 are not drawn; other units in state 7 still are.
		GameUtils.sortObjects(allUnits, 0, allUnits.length - 1, false, SORT_KEY, this);
		for (int i = 0; i < allUnits.length; i += 1)
		{
			if (allUnits[i].getState() != 7 || allUnits[i].getSide() != 2)
			{
				allUnits[i].draw(g);
			}
		}

		if (rewardsPending)
		{
			for (int i = 0; i < heroes.length; i += 1)
			{
				heroes[i].drawHpBar(g);
				heroes[i].drawInfo(g);
			}
		}

		switch (state)
		{
			case STATE_TARGET:
				renderBlank(g);
				break;
			case STATE_ITEM:
				renderTargets(g);
				break;
			case STATE_SELECT:
				renderVoid(g);
				break;
			case STATE_IDLE:
				renderIdle();
				break;
			case STATE_MOVE:
				renderNothing(g);
				break;
			case STATE_EXECUTE:
				renderSkillPanel(g);
				break;
			case STATE_RESULT:
				renderResultPanel(g);
				break;
			case STATE_ENEMY:
				renderSkillPanel(g);
				break;
			case STATE_END:
				renderEndResult(g);
				break;
			default:
				break;
		}

		if (!statusText.equals(""))
		{
			g.setColor(-858089);
			g.drawString(statusText, GameCanvas.getScreenWidth() / 2, fontHeight * 2 + 4, 0x10 | 1);
			// The text is cleared only by drawing, so it lasts 1500 ms of frames.
			if (System.currentTimeMillis() - statusTime > 1500)
			{
				statusText = "";
			}
		}

		if (actionPending && state != STATE_END)
		{
			skillController.render(g);
		}
	}

	/**
	 * Mode 7 shows a fixed one-line panel. A steal shows the current page of up to three lines, 20
	 * pixels apart.
	 */
	public void renderResultPanel(GameGraphics g)
	{
		g.setColor(-1222);
		LevelScene skill = currentUnit.getSkill();
		if (skill.getMode() == 7)
		{
			GameMain.getInstance2().optionMenuConfig.renderWithFill(g, 50, 60, 140, 40, 1);
			g.drawString("\u9003\u8dd1\u5931\u8d25", GameCanvas.getScreenWidth() / 2, 70, 0x10 | 1);
		}
		else if (skill.getStatusKind() == 8)
		{
			int x = 20;
			int y = 50;

			GameMain.getInstance2().optionMenuConfig.renderWithFill(g, x, y, messageWidth + 20, 72, 1);

			int textX = x + 6;
			int textY = y + 6;
			int lineH = 20;
			// three lines per page
			int end = scrollIndex + 3;
			if (end > messageLines.length)
			{
				end = messageLines.length;
			}

			for (int row = scrollIndex; row < end; row += 1)
			{
				g.drawString(messageLines[row], textX, textY + lineH * (row - scrollIndex), 0);
			}
		}
	}

	/**
	 * Equal speeds, and any key other than SORT_KEY, compare as 0. descending flips the sign, and
	 * render passes false, so slower units come first.
	 */
	public int compare(Object left, Object right, int key, boolean descending)
	{
		if (key == SORT_KEY)
		{
			Role first = (Role)left;
			Role second = (Role)right;
			if (first.getSpeed() < second.getSpeed())
			{
				if (descending)
				{
					return 1;
				}
				return -1;
			}

			if (first.getSpeed() > second.getSpeed())
			{
				if (descending)
				{
					return -1;
				}
				return 1;
			}
		}
		return 0;
	}

	/**
	 * Enemies take the first indexes and heroes follow in party order.
	 */
	public void rebuildAllUnits()
	{
		allUnits = new Role[enemies.length + heroes.length];
		for (int i = 0; i < enemies.length; i += 1)
		{
			allUnits[i] = enemies[i];
		}

		for (int k = enemies.length; k < allUnits.length; k += 1)
		{
			allUnits[k] = heroes[k - enemies.length];
		}
	}

	public void renderNothing(GameGraphics g)
	{
	}

	/**
	 * The variable named state holds the pending action's cost. When that is 9, the effect is
	 * drawn on every remaining group target; otherwise it is drawn on targetUnit alone.
	 */
	public void renderTargets(GameGraphics g)
	{
		LevelScene skill = ((FightScreen)currentUnit).currentSkill();
		int state = ((FightScreen)currentUnit).getPendingAction().getCost();
		if (skill != null && skill.getState() == 2)
		{
			if (state == 9)
			{
				for (int i = 0; i < targetUnits.length; i += 1)
				{
					if (targetUnits[i] != null)
					{
						skill.drawMain(g, targetUnits[i].getX(), targetUnits[i].getY());
					}
				}
			}
			else
			{
				skill.drawMain(g, targetUnit.getX(), targetUnit.getY());
			}
		}
	}

	/**
	 * Draws skill effects only while the actor is in state 2 and the skill's own state is 2. Kind
	 * 1 draws on targetUnit, and kinds 2 and 3 draw on every non-null group target. Enemies also
	 * get a name bar.
	 */
	public void renderSkillPanel(GameGraphics g)
	{
		if (turnQueue.size() > 0 && currentUnit.getState() == 2)
		{
			LevelScene skill = currentUnit.getSkill();
			if (skill != null && skill.getState() == 2)
			{
				int kind = skill.getTargetCount();
				if (kind != 0)
				{
					if (kind == 1)
					{
						skill.drawMain(g, targetUnit.getX(), targetUnit.getY());
					}
					else if (kind == 2 || kind == 3)
					{
						for (int i = 0; i < targetUnits.length; i += 1)
						{
							if (targetUnits[i] != null)
							{
								skill.drawMain(g, targetUnits[i].getX(), targetUnits[i].getY());
							}
						}

						// Group skills in mode 2 shake the panel, except for level types 1
						// to 5, 22 and 23.
						if (skill.getMode() == 2 &&
							skill.getLevelType() != 1 &&
							skill.getLevelType() != 2 &&
							skill.getLevelType() != 3 &&
							skill.getLevelType() != 4 &&
							skill.getLevelType() != 5 &&
							skill.getLevelType() != 22 &&
							skill.getLevelType() != 23)
						{
							hud.setShakeRequested(true);
						}

						skill.drawAll(g);
					}
				}
			}

			// enemies show the name of the skill they use
			if (currentUnit.getSide() == 2)
			{
				// The clip limits the panel image to one text row 240 pixels wide, and is then
				// reset to the full screen.
				g.setClip(0, fontHeight + 2, 240, fontHeight + 1);
				g.drawImage(panelImage, 0, 2, 0);
				g.setColor(-1);
				g.drawString(new StringBuffer().append(currentUnit.getName()).append("\u4f7f\u7528").append(currentUnit.getSkill().getName()).toString(), 2, fontHeight + 2, 0);
				g.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
			}
		}
	}

	public void renderBlank(GameGraphics g)
	{
	}

	/**
	 * A victory draws the current page of reward lines; a defeat draws a fixed line centred on the
	 * screen.
	 */
	public void renderEndResult(GameGraphics g)
	{
		int x = 20;
		int y = 50;
		int end;
		g.setColor(-1222);

		if (won)
		{
			GameMain.getInstance2().optionMenuConfig.renderWithFill(g, x, y, messageWidth + 20, 72, 1);
			int textX = x + 6;
			int textY = y + 6;
			int lineH = 20;
			end = scrollIndex + 3;
			if (end > messageLines.length)
			{
				end = messageLines.length;
			}

			for (int row = scrollIndex; row < end; row += 1)
			{
				g.drawString(messageLines[row], textX, textY + lineH * (row - scrollIndex), 0);
			}
		}
		else
		{
			GameMain.getInstance2().optionMenuConfig.renderWithFill(g, 50, 60, 140, 40, 1);
			g.drawString("\u6218\u6597\u5931\u8d25", GameCanvas.getScreenWidth() / 2, 70, 0x10 | 1);
		}
	}

	public void renderVoid(GameGraphics g)
	{
	}

	public void renderMenu(GameGraphics g)
	{
		skillController.render(g);
	}

	public void renderIdle()
	{
	}

	public void setActionPending(boolean pending)
	{
		actionPending = pending;
	}

	public void setAutoBattle(boolean auto)
	{
		autoBattle = auto;
	}

	public void setRewardsPending(boolean pending)
	{
		rewardsPending = pending;
	}

	public void setFinishing(boolean finishing)
	{
		this.finishing = finishing;
	}

	public void addUnitToTurnQueue(Role unit)
	{
		turnQueue.addElement(unit);
	}

	/**
	 * Returns null when nobody is queued, so schedulers can compare units with it safely.
	 */
	public Role currentActor()
	{
		if (turnQueue.size() > 0)
		{
			return (Role)turnQueue.elementAt(0);
		}
		return null;
	}

	/**
	 * Precondition: turnQueue is not empty. The head's history is cleared before it leaves the
	 * queue.
	 */
	public void endCurrentTurn()
	{
		((Role)turnQueue.elementAt(0)).clearHistory();
		turnQueue.removeElementAt(0);
	}

	/**
	 * Appends a one-target group at the tail of unitStacks. Groups are read from the head, so they
	 * are used in the order they were pushed.
	 */
	public void pushStack(Object item)
	{
		Vector[] sr = unitStacks;
		unitStacks = new Vector[sr.length + 1];
		for (int i = 0; i < sr.length; i += 1)
		{
			unitStacks[i] = sr[i];
		}

		unitStacks[sr.length] = new Vector();
		unitStacks[sr.length].addElement(item);
	}

	/**
	 * Appends one group holding every item in order; an empty array adds an empty group.
	 */
	public void pushStackAll(Object[] items)
	{
		Vector[] sr = unitStacks;
		unitStacks = null;
		unitStacks = new Vector[sr.length + 1];
		for (int i = 0; i < sr.length; i += 1)
		{
			unitStacks[i] = sr[i];
		}

		unitStacks[sr.length] = new Vector();
		for (int i = 0; i < items.length; i += 1)
		{
			unitStacks[sr.length].addElement(items[i]);
		}
	}

	/**
	 * Returns a copy of the head group. It needs at least one group in unitStacks.
	 */
	public Object[] getQueuedTargets()
	{
		Object[] items = new Object[unitStacks[0].size()];
		unitStacks[0].copyInto(items);
		return items;
	}

	/**
	 * Returns the first target of the head group. Vector.elementAt throws if that group is empty.
	 */
	public Object getQueuedTarget()
	{
		return unitStacks[0].elementAt(0);
	}

	/**
	 * Does nothing when there are no groups.
	 */
	public void dropFirstActionStack()
	{
		Vector[] sr = unitStacks;
		if (sr.length > 0)
		{
			unitStacks = null;
			unitStacks = new Vector[sr.length - 1];
			for (int i = 1; i < sr.length; i += 1)
			{
				unitStacks[i - 1] = sr[i];
			}
		}
	}

	public void setState(int state)
	{
		this.state = state;
	}

	public int getState()
	{
		return state;
	}

	/**
	 * Called on every exit path before control goes back to a script or the menu. It releases the
	 * HUD, enemies, menu and shared images. The heroes are only reset, since they outlive the
	 * battle.
	 */
	public void cleanupBattle()
	{
		DataPair.clearCache();
		actionPending = false;
		hud.release();
		hud = null;
		for (int i = 0; i < enemies.length; i += 1)
		{
			enemies[i].release();
		}

		enemies = null;
		spawnedEnemies = null;
		skillController.clearRefs();
		skillController = null;
		for (int i = 0; i < heroes.length; i += 1)
		{
			heroes[i].reset();
		}

		unitStacks = null;
		battleView = null;
		turnQueue = null;
		allUnits = null;
		panelImage = null;
		releaseSharedAssets();
		FightScreen.releaseImages();
		Fighter.releaseFrame();
	}

	/**
	 * Static, so this clears the assets for every instance; the next loadSharedAssets reloads
	 * them.
	 */
	public static void releaseSharedAssets()
	{
		sharedSprites = null;
		sharedDashImage = null;
		sharedFrenzyImage = null;
		BattleMenu.clearStatic();
	}

	public void setListener(ScriptRunner listener)
	{
		this.listener = listener;
	}

	public ScriptRunner getListener()
	{
		return listener;
	}

	/**
	 * Script events are ignored.
	 */
	public void onEvent(ScriptRunner runner, String text)
	{
	}

	public void setPhase(int phase)
	{
		this.phase = phase;
	}

	public boolean isWon()
	{
		return won;
	}

	public void release()
	{
	}
}
