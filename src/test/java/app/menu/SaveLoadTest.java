package app.menu;

import static RenroNex.EmulatorHarness.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.game.GameState;
import app.game.TextEntry;
import app.gamedb.FightScreen;
import app.task.TaskItem;
import game.actor.MovingActor;
import RenroNex.RecordFile;
import ui.dialog.DialogBox;

/**
 * Saving and loading as a player does it, in one game; the tests run in name order, each going on
 * from where the last left the hero: the party menu's save and load tabs; the scribe (map 1,
 * 11,14), whose script opens the same tabs or writes straight to the third slot; Continue on the
 * main menu; a hero who leaves and rejoins. What a slot holds is compared whole (party, money,
 * bags, tasks, map, hero, NPCs, script tiles, story flags, music) before and after.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {
	static GameMain game;
	static MapController map;

	@BeforeClass
	public static void newStory() {
		game = newGame();
		map = game.getMap();
	}

	/** Save with a task held; take another, spend money, walk; load: the saved state is back. */
	@Test
	public void a_theSlotBringsBackWhatWasSavedInThePartyMenu() {
		FightScreen.hitCount = 100;
		go(map, LEFT, 3);
		go(map, DOWN, 1); // 7,14, facing the hunter on 7,15
		takeTask(0);
		GameState.intValues[5] = 7; // a story number, as event_setIntInformation sets it
		saveInMenu(0);
		String saved = snapshot();
		assertEquals("1级", GameMain.saveManager.getLevels()[0]);
		assertEquals("青石村", GameMain.saveManager.getNames()[0]);

		takeTask(1);
		GameState.intValues[5] = 0;
		go(map, UP, 2);
		go(map, RIGHT, 7);
		go(map, DOWN, 2); // 14,14, facing the herbalist
		key(FIRE);
		expectState(4);
		ShopScreen shop = field(game, "shopController");
		key(FIRE); // buy
		assertTrue(waitUntil(() -> shop.state == ShopScreen.STATE_BUY));
		key(RIGHT);
		key(RIGHT);
		key(FIRE);
		key(FIRE); // yes
		assertEquals(70, FightScreen.hitCount);
		key(FIRE);
		key(SOFT_RIGHT);
		key(SOFT_RIGHT);
		walksAgain(map);
		assertNotEquals(saved, snapshot());

		loadInMenu(0);
		assertEquals(saved, snapshot());
		assertEquals(100, FightScreen.hitCount);
		assertEquals(7, map.getHero().getGridX());
		assertEquals(14, map.getHero().getGridY());
		assertNull("taken after the save", GameMain.taskSystem.findTask(2));
		TaskItem task = GameMain.taskSystem.findTask(1);
		assertEquals("kind 3 (task item) 1, two of them", "301x2", task.getKind() * 100 + task.getIndex() + "x" + task.getCount());
		assertEquals(7, GameState.intValues[5]);
	}

	/**
	 * The scribe's 速记 writes the third slot, 读档 and 存档 open the menu's tabs; back on the title,
	 * Continue loads the third slot, the hero facing the scribe without talking to him.
	 */
	@Test
	public void b_theScribesSlotLoadsFromContinueOnTheMainMenu() {
		go(map, UP, 1);
		go(map, RIGHT, 4);
		go(map, DOWN, 0); // 11,13, facing the scribe on 11,14
		askScribe(2);
		notice("已记在第三栏。");
		String saved = snapshot();
		assertEquals("青石村", GameMain.saveManager.getNames()[2]);
		PartyMenuScreen menu = field(game, "battleController");
		askScribe(1);
		expectState(3);
		assertEquals("the load tab", 1, (int) field(menu, "selectedMember"));
		key(SOFT_RIGHT);
		walksAgain(map);
		askScribe(0);
		expectState(3);
		assertEquals("the save tab", 0, (int) field(menu, "selectedMember"));
		key(SOFT_RIGHT);
		walksAgain(map);

		go(map, UP, 1);
		go(map, LEFT, 2);
		MenuScreen title = toTitle();
		key(DOWN);
		key(FIRE); // Continue
		assertTrue(waitUntil(() -> field(title, "state").equals(MenuScreen.STATE_SYSTEM_MENU)));
		key(DOWN);
		key(DOWN);
		key(FIRE);
		key(DOWN);
		key(FIRE);
		expectState(2);
		walksAgain(map);
		frames(15);
		assertFalse("OK on the prompt does not talk to the scribe", GameMain.waitingDialogue);
		assertEquals(saved, snapshot());
	}

	/**
	 * 石岩 joins (map 1, 17,13, given a 金创药), leaves the party at home in 翠竹林 (his wife, 5,14:
	 * main_deleteRole) and, back in the forest later, rejoins from beside her (6,14: main_addRole 68
	 * 0) as he left: his level, HP and battle sprite. A slot saved in the village on the way loads in
	 * the forest.
	 */
	@Test
	public void c_aHeroWhoLeftRejoinsAsHeWas() {
		GameMain.roleItems.addEntry(6, 1);
		go(map, UP, 1);
		go(map, RIGHT, 6);
		go(map, DOWN, 0); // 17,12, facing 石岩
		talk();
		FightScreen shiYan = hero(68);
		assertNotNull("石岩 joined", shiYan);
		shiYan.setLevel(3); // as if he had fought a while
		shiYan.setHp(77);
		int maxHp = shiYan.getMaxHp();
		go(map, RIGHT, 1);
		key(RIGHT); // the exit on 19,12
		onMap("/maps/map2.map");
		go(map, RIGHT, 4);
		go(map, DOWN, 3);
		go(map, DOWN, 0); // 5,13, facing his wife
		talk();
		assertNull("he stays at home", hero(68));

		go(map, UP, 3);
		go(map, LEFT, 4);
		key(LEFT); // the exit on 0,10
		onMap("/maps/map1.map");
		frames(5);
		saveInMenu(1); // with 石岩's place on the map empty: his init loaded no sprite
		String savedInTheVillage = snapshot();
		key(RIGHT); // and back to the forest
		onMap("/maps/map2.map");
		go(map, RIGHT, 4);
		go(map, DOWN, 3);
		go(map, RIGHT, 1);
		go(map, DOWN, 0); // 6,13, facing 石岩 at home
		talk();
		shiYan = hero(68);
		assertNotNull("he came along again", shiYan);
		assertEquals("石岩 L3 hp77/" + maxHp, shiYan.getName() + " L" + shiYan.getLevel() + " hp" + shiYan.getHp() + "/" + shiYan.getMaxHp());
		assertNotNull("his battle sprite", shiYan.spriteNameA);
		assertEquals(3, GameState.intValues[70]);

		loadInMenu(1); // map 1 again, without 石岩, and flying allowed there
		assertEquals(savedInTheVillage, snapshot());
	}

	/** A save closed with nothing written holds an empty record, which opens again as an empty file. */
	@Test
	public void d_aSaveClosedEmptyOpensAgain() {
		RecordFile f = new RecordFile();
		assertTrue(f.open("empty", RecordFile.FLAG_WRITE | RecordFile.FLAG_CREATE));
		f.close();
		assertTrue(f.open("empty", RecordFile.FLAG_READ));
		assertEquals(0, f.getSize());
		f.close();
	}

	static FightScreen hero(int id) {
		for (FightScreen r : game.getRoles())
			if (r.getId() == id)
				return r;
		return null;
	}

	/** OK through an NPC's dialogues, questions (first answer) and notices until the hero walks again. */
	static void talk() {
		key(FIRE);
		for (int i = 0; i < 40; i++) {
			frames(10);
			if (free()) {
				frames(20); // and stays free: the script has ended
				if (free())
					return;
			}
			key(FIRE);
		}
		fail("the talk does not end");
	}

	static boolean free() {
		return state() == 2 && map.gameState == 3 && !GameMain.waitingDialogue
				&& field(GameMain.messageBox, "visible").equals(Boolean.FALSE);
	}

	static void onMap(String name) {
		assertTrue(name, waitUntil(() -> name.equals(map.getMapName()) && free()));
	}

	/** Everything a slot restores, as text; actors that walk by themselves only by count. */
	static String snapshot() {
		StringBuilder s = new StringBuilder();
		for (FightScreen r : game.getRoles()) {
			s.append(r.getId()).append(r.getName()).append(" L").append(r.getLevel())
					.append(" hp").append(r.getHp()).append('/').append(r.getMaxHp())
					.append(" mp").append(r.getMp()).append('/').append(r.getMaxMp()).append(" exp").append(r.getExp())
					.append(" stats").append(Arrays.asList(r.getAttack(), r.getDefense(), r.getAgility(), r.getLuck(),
							r.getSpeed(), r.getIntellect(), r.getExtra(), r.getCharges()))
					.append(" equip").append(Arrays.toString(r.getEquipSlots()))
					.append(" skills").append(Arrays.toString(r.getStats().getIds())).append('\n');
		}
		s.append("money ").append(FightScreen.hitCount)
				.append(" equip ").append(Arrays.toString(GameMain.equipItems.getKeys()))
				.append(Arrays.toString(GameMain.equipItems.getValues()))
				.append(" physic ").append(Arrays.toString(GameMain.roleItems.getIds()))
				.append(Arrays.toString(GameMain.roleItems.getCounts()))
				.append(" task items ").append(Arrays.toString(GameMain.roleItems.getItemIds()))
				.append(Arrays.toString(GameMain.roleItems.getItemCounts())).append('\n');
		for (TaskItem t : GameMain.taskSystem.getTasks())
			s.append("task ").append(t.getId()).append(t.getName()).append(' ').append(t.getKind()).append('/')
					.append(t.getIndex()).append('x').append(t.getCount()).append(" aims")
					.append(Arrays.toString(t.getAims())).append(t.isFinished() ? " done" : "").append('\n');
		s.append(map.getMapName()).append(' ').append(GameMain.mapName).append(" hero ").append(map.getHero().getGridX())
				.append(',').append(map.getHero().getGridY()).append(" action ").append(map.getHero().getAction())
				.append(" flying ").append(GameFlags.isFlying()).append(" can fly ").append(MapController.mapCanFly).append('\n');
		for (Object o : (Vector<?>) field(map, "npcs")) {
			MovingActor n = (MovingActor) o;
			s.append(n.scriptName).append(' ').append(n.getName()).append(' ').append(n.getGridX()).append(',')
					.append(n.getGridY()).append(" action ").append(n.getAction()).append(n.isActive() ? "" : " hidden").append('\n');
		}
		for (String list : new String[] { "routeNpcs", "enemies", "controlledActors", "mapObjects" })
			s.append(list).append(' ').append(((Vector<?>) field(map, list)).size()).append('\n');
		for (Object o : (Vector<?>) field(map, "scriptTiles"))
			s.append("script tile ").append(((TextEntry) o).getText()).append(' ').append(((TextEntry) o).getX())
					.append(',').append(((TextEntry) o).getY()).append('\n');
		s.append("event ").append(GameState.getMainEventNum()).append(Arrays.toString(GameState.mainLabels))
				.append(Arrays.toString(GameState.intValues)).append(Arrays.toString(GameState.boxLabels)).append('\n');
		s.append("music ").append(game.getBgm()).append(" volume ").append(GameMain.soundVolume);
		return s.toString();
	}

	/** Right soft key: the system tab; two tabs left is the save tab; the slot, then yes. */
	static void saveInMenu(int slot) {
		key(SOFT_RIGHT);
		expectState(3);
		key(LEFT);
		key(LEFT);
		PartyMenuScreen menu = field(game, "battleController");
		assertEquals(0, (int) field(menu, "selectedMember"));
		for (int i = 0; i < slot; i++)
			key(DOWN);
		key(FIRE);
		key(DOWN);
		key(FIRE);
		assertTrue(waitUntil(() -> field(menu, "popupMenu") == null));
		key(SOFT_RIGHT);
		walksAgain(map);
	}

	/** The load tab (one left of the system tab), the slot, then load. */
	static void loadInMenu(int slot) {
		key(SOFT_RIGHT);
		expectState(3);
		key(LEFT);
		for (int i = 0; i < slot; i++)
			key(DOWN);
		key(FIRE);
		key(DOWN);
		key(FIRE);
		expectState(2);
		walksAgain(map);
	}

	/** The hunter's board (after his reminder for a held task): row n, its detail, accepted, the message closed. */
	static void takeTask(int row) {
		key(FIRE);
		if (GameMain.taskSystem.taskCount() > 1) {
			assertTrue(waitUntil(() -> GameMain.dialogue.getState() == DialogBox.STATE_DONE
					&& !((Boolean) field(GameMain.dialogue, "paused"))));
			key(FIRE);
		}
		expectState(23);
		for (int i = 0; i < row; i++)
			key(DOWN);
		key(FIRE);
		TaskScreen board = field(game, "taskMenu");
		assertTrue(waitUntil(() -> field(board, "state").equals(TaskScreen.STATE_DETAIL)));
		key(SOFT_LEFT);
		assertTrue(waitUntil(() -> state() == 2 && field(GameMain.messageBox, "visible").equals(Boolean.TRUE)));
		sleep(600);
		key(FIRE);
		walksAgain(map);
	}

	/** Talks to the scribe and picks option n (0 存档, 1 读档, 2 速记). */
	static void askScribe(int n) {
		key(FIRE);
		assertTrue(waitUntil(() -> GameMain.dialogue.getState() == DialogBox.STATE_SELECT
				&& !((Boolean) field(GameMain.dialogue, "paused"))));
		for (int i = 0; i < n; i++)
			key(UP);
		key(FIRE);
	}
}
