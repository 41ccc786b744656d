package app.game;

import static RenroNex.EmulatorHarness.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.lang.reflect.Field;
import java.util.Vector;

import app.gamedb.EquipmentRecord;
import app.gamedb.FightScreen;
import app.menu.GameMain;
import app.menu.MapController;
import script.LazyValue;
import script.ScriptFile;
import script.ScriptListener;
import script.ScriptPool;
import script.ScriptRunner;
import script.ScriptSection;
import ui.dialog.DialogBox;

/**
 * The story's commands on map 1, in one game, as a player meets them along the village path:
 * 苏青 (12,11), the constable (4,11), the innkeeper (15,11), a chest (2,13), 石岩 (17,13); then the
 * stone door in 翠竹林 (map 2); then a new game from the title.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryCommandsTest {
	static GameMain game;
	static MapController map;

	@BeforeClass
	public static void newStory() {
		game = newGame();
		map = game.getMap();
	}

	/** The story stage that the constable's notice sets changes what 苏青 says; she then joins at level 1. */
	@Test
	public void a_theNoticeLetsSuQingJoinWithHerLevel() {
		go(map, UP, 1);
		go(map, RIGHT, 2);
		go(map, UP, 0);
		press(FIRE);
		say("听说村口的捕快正在找人对付山贼，你去看看告示吧。");
		go(map, LEFT, 8);
		go(map, UP, 0);
		press(FIRE);
		say("站住，先看看这张告示。");
		assertTrue("the notice shows, then the script goes on",
				waitUntil(() -> field(game, "tempImageShowing").equals(Boolean.TRUE))
						&& waitUntil(() -> field(game, "tempImageShowing").equals(Boolean.FALSE)));
		say("山大王占了东边的翠竹林，官府悬赏捉拿。\u0005你若肯去，这些盘缠先拿着。");
		notice("获得游戏币50");
		go(map, RIGHT, 8);
		go(map, UP, 0);
		press(FIRE);
		ask("你也要去翠竹林找山大王？带上我吧，我的枪法不比男儿差！", 0);
		say("苏青（\u0002[70]级）加入了队伍！\u0005她手持长枪，会用回春术。");
		FightScreen[] party = game.getRoles();
		assertEquals(2, party.length);
		assertEquals(67, party[1].getId());
		assertEquals(1, party[1].getLevel());
		assertEquals("the level the dialogue showed", 1, GameState.intValues[70]);
		assertEquals("her spear in hand", 2, party[1].getEquipSlots()[0]);
		walksAgain(map);
	}

	/** The inn runs the rest as a sub-script, which heals the party and returns to the innkeeper. */
	@Test
	public void b_theInnsRestReturnsToTheInnkeeper() {
		FightScreen hero = game.getRoles()[0];
		hero.setHp(hero.getMaxHp() / 2);
		go(map, RIGHT, 3);
		go(map, UP, 0);
		press(FIRE);
		ask("客官，住店还是寄信？", 0);
		say("客官睡得可好？慢走。");
		assertEquals("healed by /story/rest.s", hero.getMaxHp(), hero.getHp());
		assertEquals("50 less 10 for the night", 40, FightScreen.hitCount);
		say("这本记事簿送给客官。在野外的篝火旁，也能把旅途记下来。");
		assertTrue(GameMain.canArchive);
		walksAgain(map);
	}

	/** NpcPropObtain: the chest adds two 金创药 to the bag and then stays open, 石岩 takes one and joins. */
	@Test
	public void c_theChestGivesAndTheWoodcutterTakesAPotion() {
		go(map, LEFT, 13);
		go(map, DOWN, 0);
		int potions = GameMain.roleItems.getEntryCount(6);
		press(FIRE);
		notice("获得“金创药”x2");
		assertEquals(potions + 2, GameMain.roleItems.getEntryCount(6));
		press(FIRE);
		notice("箱子是空的。");
		assertEquals("the empty chest stays open", 1, map.findNpc("宝箱").getAction());
		go(map, RIGHT, 15);
		go(map, DOWN, 0);
		press(FIRE);
		ask("哎哟……小兄弟，能给我一包金创药吗？", 0);
		notice("交出了“金创药”x1");
		assertEquals(potions + 1, GameMain.roleItems.getEntryCount(6));
		say("多谢！伤好多了。我家就在翠竹林，我送你一程！");
		say("石岩（\u0002[70]级）加入了队伍！");
		assertEquals(68, game.getRoles()[2].getId());
		walksAgain(map);
	}

	/**
	 * The script machine on a script of its own, driven by this thread while the game stands paused:
	 * multiplying and inverting, a paused pool, full runner slots, a missing script, and a caller
	 * parked until the function it started returns.
	 */
	@Test
	public void d_theScriptMachine() throws Exception {
		GameMain.paused = true;
		frames(2);
		ScriptPool pool = ScriptPool.getInstance();
		ScriptListener host = new ScriptListener() {
			public void onEvent(ScriptRunner h, String p) {
			}

			public void release() {
			}
		};
		int slot = ScriptPool.findFreeEntry();
		ScriptFile file = new ScriptFile();
		file.path = "/vm.s";
		file.index = (short) slot;
		// A = 6; B = 7; op 3 A, B; op 13 B; return
		ScriptSection main = new ScriptSection();
		set(main, "name", "main");
		set(main, "chunks", new byte[][] { { 0, 15, 1, 0, 0, 0, 6 }, { 0, 16, 1, 0, 0, 0, 7 }, { 3, 15, 16 }, { 13, 16 }, { 29 } });
		file.sections = new ScriptSection[] { main };
		ScriptPool.entries[slot] = file;
		ScriptPool.entryInUse[slot] = true;
		Vector<ScriptRunner> runners = new Vector<>();
		try {
			ScriptRunner r = pool.createHandle("/vm.s", host);
			runners.addElement(r);
			r.invokeByName("main", false);
			pool.pause();
			pool.pumpHandles();
			assertEquals("a paused pool steps no runner", ScriptRunner.STATE_RUN, r.getState());
			pool.resume();
			r.step();
			assertEquals("6 times 7", 42, intOf(r.registerA));
			assertEquals("7 inverted", ~7, intOf(r.registerB));

			for (ScriptRunner h; (h = pool.createHandle("/vm.s", host)) != null;)
				runners.addElement(h);
			assertNull("no runner slot left for another host", pool.getHandle("/vm.s", map));

			// a caller parks until the function it started returns, also when it returns first
			final ScriptRunner t = new ScriptRunner(host);
			t.setModuleIndex(slot);
			Thread waiting = caller(t), late = caller(t);
			waiting.start();
			assertTrue(waitUntil(() -> waiting.getState() == Thread.State.WAITING));
			t.step();
			waiting.join(TIMEOUT);
			assertFalse("the caller goes on once the function returns", waiting.isAlive());
			synchronized (field(t, "lock")) {
				late.start();
				assertTrue(waitUntil(() -> late.getState() == Thread.State.BLOCKED));
				t.step();
			}
			late.join(TIMEOUT);
			assertFalse("the caller goes on when the function returned first", late.isAlive());
		} finally {
			pool.resume();
			for (ScriptRunner h : runners)
				ScriptPool.releaseHandle(h);
		}
		// a missing script, as a plain resource and from the archives
		for (int archive = 0; archive < 2; archive++) {
			MapController.useArchives = archive == 1;
			ScriptRunner missing = pool.createHandle("/story/none" + archive + ".s", host);
			MapController.useArchives = false;
			missing.invokeByName("main", false);
			assertEquals("a missing script does nothing", ScriptRunner.STATE_STOP, missing.getState());
			ScriptPool.releaseHandle(missing);
		}
		GameMain.paused = false;
		walksAgain(map);
	}

	static Thread caller(final ScriptRunner r) {
		Thread t = new Thread(() -> r.invokeByName("main", true));
		t.setDaemon(true);
		return t;
	}

	static int intOf(LazyValue v) {
		return ((Integer) field(v, "intValue")).intValue();
	}

	static void set(Object o, String name, Object value) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	/**
	 * randomLevelEquip: the bandits' stone door in 翠竹林 (map 2, 11,1), opened with their token by
	 * a hero of level 12, whose band (10-19) has no equipment, gives a piece of the band below.
	 */
	@Test
	public void e_theStoneDoorsHoardFitsAHeroPastTheLastBand() {
		go(map, RIGHT, 1);
		key(RIGHT); // the exit on 19,12
		assertTrue(waitUntil(() -> "/maps/map2.map".equals(map.getMapName()) && state() == 2 && map.gameState == 3));
		game.getRoles()[0].setLevel(12); // as if the hermit had lifted the limit and he had fought on
		GameMain.roleItems.addItem(3, 1); // the bandits' token
		go(map, RIGHT, 10);
		go(map, UP, 8);
		go(map, UP, 0); // 11,2, facing the door
		press(FIRE);
		say("你把山贼令牌嵌进虎口……");
		notice("石门轰然打开了！");
		GameMain.gateOpen = false;
		game.loadSettings();
		assertTrue("the open door is in the settings, as after a restart", GameMain.gateOpen);
		String found = "石门后是山贼的宝库，里面有一件";
		assertTrue("the hoard", waitUntil(() -> GameMain.dialogue.getState() == DialogBox.STATE_DONE
				&& ((String) field(GameMain.dialogue, "text")).startsWith(found)));
		String name = ((String) field(GameMain.dialogue, "text")).substring(found.length()).replace("！", "");
		press(FIRE);
		// the money's message follows at once, so this one is only seen, then closed
		assertTrue(waitUntil(() -> ("获得“" + name + "”x1").equals(new String((char[]) field(field(GameMain.class, "messageBox"), "chars")))));
		sleep(600);
		key(FIRE);
		notice("获得游戏币100");
		walksAgain(map);
		int id = 0;
		for (int e : GameMain.equipItems.getKeys())
			if (EquipmentRecord.nameOf(e).equals(name))
				id = e;
		assertTrue(name + " in the bag, of levels 0-9", id > 0 && EquipmentRecord.minLevelOf(id) < 10);
	}

	/** Back to the title from the party menu's system tab: a new game starts the story over. */
	@Test
	public void f_aSecondNewGameStartsTheStoryOver() {
		toTitle();
		newGameFromTheMenu();
		assertEquals("the story stage", 0, GameState.getMainEventNum());
	}

	/** Waits until the dialogue shows text in full, then closes it with OK. */
	static void say(String text) {
		shown(DialogBox.STATE_DONE, text);
		press(FIRE);
	}

	/** Waits for a question, moves to option n and picks it. */
	static void ask(String text, int n) {
		shown(DialogBox.STATE_SELECT, text);
		for (int i = 0; i < n; i++)
			press(UP);
		press(FIRE);
	}
}
