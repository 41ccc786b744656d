package app.menu;

import static RenroNex.EmulatorHarness.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import app.gamedb.FightScreen;
import app.menu2.InfoPanel;
import app.menu2.MenuList;

/**
 * The party menu from map 1 (key 1, the title bar's icons), on a new game's start: potions 小还丹 x2,
 * 金创药 x3, 回气丹 x2, equipment 铁剑, 布帽, 皮甲, 精钢剑, and hero 66's skills 疾风剑 and 回春术.
 */
public class PartyMenuTest {
	static GameMain game;
	static PartyMenuScreen menu;
	static FightScreen hero;

	@BeforeClass
	public static void start() {
		game = newGame();
		menu = field(game, "battleController");
		hero = game.getRoles()[0];
	}

	/** Key 1 slides the title bar in; right to the icon, OK, and the icon's screen shows. */
	static void open(int icon, int screen) {
		key('1');
		MenuList bar = field(menu, "mainMenu");
		assertTrue("title bar in", waitUntil(() -> state() == 3 && bar.getOffsetX() == bar.slideDistance));
		while (bar.getFocus().getId() != icon) {
			int z = bar.getFocus().getId();
			key(RIGHT);
			assertTrue(waitUntil(() -> bar.getFocus().getId() != z));
		}
		key(FIRE);
		assertTrue("screen " + screen, waitUntil(() -> menu.getState() == screen));
	}

	/** The right soft key, as often as it takes, leads back to the walking hero. */
	@After
	public void backToTheMap() {
		// once the title bar slides out, further keys would reach the map
		for (int i = 0; i < 6 && state() != 2 && !(Boolean) field(menu, "holdActive"); i++)
			key(SOFT_RIGHT);
		assertTrue("back on the map", waitUntil(() -> state() == 2 && game.getMap().gameState == 3));
	}

	/** The ring of the list on screen moves down to the row of the given id. */
	static void down(String list, int z) {
		MenuList l = field(menu, list);
		while (l.getFocus().getId() != z) {
			int at = l.getFocus().getId();
			key(DOWN);
			assertTrue(waitUntil(() -> l.getFocus().getId() != at));
		}
	}

	static String hint(InfoPanel rows, int row) {
		return field(rows.getItem(row), "hint");
	}

	@Test
	public void statusShowsTheHerosLevelAndExperience() {
		hero.addExp(20);
		int level = hero.getLevel();
		assertTrue(level >= 2);
		open(0, PartyMenuScreen.STATE_MEMBER_LIST);
		InfoPanel rows = field(menu, "memberRows");
		assertEquals("level", String.valueOf(level), hint(rows, 1));
		assertEquals("HP", hero.getHp() + "/" + hero.getMaxHp(), hint(rows, 3));
		int next = (3 + (level - 1) / 15 * 2) * level * level + 10;
		assertEquals("experience and the next level's", hero.getExp() + "/" + next, hint(rows, 5));
	}

	@Test
	public void equippingTheSwordRaisesAttackAndTheLevel5SwordIsRefused() {
		int attack = hero.getAttack();
		open(1, PartyMenuScreen.STATE_EQUIP);
		key(FIRE);
		assertTrue("the weapons hero 66 may wear", waitUntil(() -> ((Boolean) field(menu, "equipMode"))));
		down("itemList", 101);
		key(FIRE);
		assertTrue("铁剑 worn", waitUntil(() -> hero.getEquipSlots()[0] == 1));
		assertEquals("attack +6", attack + 6, hero.getAttack());
		assertEquals("out of the bag", 0, GameMain.equipItems.getValue(1));

		key(FIRE);
		down("itemList", 101);
		key(FIRE);
		assertTrue(waitUntil(() -> field(menu, "popupMenu") != null));
		assertEquals("你的等级不够", ((MenuList) field(menu, "popupMenu")).childAt(0).getText());
		assertEquals("still 铁剑", 1, hero.getEquipSlots()[0]);
	}

	@Test
	public void aPotionRaisesHpAndLeavesTheBagAndIsRefusedAtFullHp() {
		hero.addHp(-30);
		int hp = hero.getHp(), potions = GameMain.roleItems.getEntryCount(6);
		open(3, PartyMenuScreen.STATE_ITEMS);
		down("itemList", 101);
		key(FIRE);
		assertTrue("targets", waitUntil(() -> field(menu, "popupMenu") != null));
		key(FIRE);
		assertTrue("金创药 used", waitUntil(() -> GameMain.roleItems.getEntryCount(6) == potions - 1));
		assertEquals("HP +50, up to the top", Math.min(hp + 50, hero.getMaxHp()), hero.getHp());

		key(FIRE);
		assertTrue(waitUntil(() -> field(menu, "messagePopup") != null));
		assertEquals("人物此状态已满", ((MenuList) field(menu, "messagePopup")).childAt(0).getText());
		assertEquals("none used", potions - 1, GameMain.roleItems.getEntryCount(6));
	}

	@Test
	public void theHealingSkillHealsAtItsMpCost() {
		hero.addHp(-60);
		int hp = hero.getHp(), mp = hero.getMp();
		open(2, PartyMenuScreen.STATE_SKILLS);
		down("itemList", 101);
		key(FIRE);
		assertTrue("targets", waitUntil(() -> field(menu, "popupMenu") != null));
		key(FIRE);
		assertTrue("回春术 cast", waitUntil(() -> hero.getMp() == mp - 6));
		assertEquals("40% of max HP", hp + hero.getMaxHp() * 40 / 100, hero.getHp());
	}
}
