package app.menu;

import static RenroNex.EmulatorHarness.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.gamedb.FightScreen;
import app.menu2.MenuList;

/**
 * The shops as a player uses them: the herbalist of map 1 (14,15; buy, sell, leave with
 * consumables, mode 0) and the peddler of map 2 (12,11; straight to selling task items, mode 4).
 * One game for the class; the tests run in name order and each starts where the last one left
 * the hero, next to the herbalist.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
	static final int PILL = 1, PILL_PRICE = 15; // physic.db 1 小还丹, the herbalist's first row
	static GameMain game;
	static MapController map;
	static ShopScreen shop;

	@BeforeClass
	public static void toTheHerbalist() {
		game = newGame();
		map = game.getMap();
		shop = field(game, "shopController");
		step(map, UP);
		for (int i = 0; i < 4; i++)
			step(map, RIGHT);
		step(map, DOWN);
		step(map, DOWN);
		assertEquals(14, map.getHero().getGridX());
		assertEquals(14, map.getHero().getGridY());
	}

	@Test
	public void t1_buyingTwoPillsCostsTwiceThePriceAndTheItemsScreenListsThem() {
		FightScreen.hitCount = 100;
		int pills = GameMain.roleItems.getEntryCount(PILL);
		openShop();
		key(FIRE); // row 0: buy
		waitFor(() -> shop.state == ShopScreen.STATE_BUY);
		key(RIGHT);
		key(RIGHT);
		key(FIRE); // yes or no
		waitFor(() -> shop.dialog != null);
		key(FIRE); // yes
		expect(100 - 2 * PILL_PRICE, () -> FightScreen.hitCount);
		key(FIRE); // "购买成功"
		leaveWith(SOFT_RIGHT, SOFT_RIGHT);

		PartyMenuScreen party = field(game, "battleController");
		key('1');
		MenuList bar = field(party, "mainMenu");
		waitFor(() -> bar.getOffsetX() == bar.slideDistance);
		for (int i = 0; i < 3; i++)
			key(RIGHT);
		key(FIRE);
		waitFor(() -> field(party, "state").equals(4));
		MenuList items = field(party, "itemList");
		assertEquals("小还丹", items.childAt(0).getText());
		assertEquals(String.valueOf(pills + 2), field(items.childAt(0), "tooltip"));
		key(SOFT_RIGHT);
		key(SOFT_RIGHT);
		waitFor(() -> state() == 2);
	}

	@Test
	public void t2_sellingOnePillPaysHalfItsPriceAndCancelGivesBackTheMoney() {
		int money = FightScreen.hitCount;
		int pills = GameMain.roleItems.getEntryCount(PILL);
		openShop();
		key(DOWN);
		key(FIRE); // row 1: sell
		waitFor(() -> shop.state == ShopScreen.STATE_SELL);
		key(RIGHT);
		expect(money + PILL_PRICE / 2, () -> FightScreen.hitCount);
		key(SOFT_RIGHT); // back to the shop's menu, the sale undone
		expect(money, () -> FightScreen.hitCount);
		key(FIRE);
		key(RIGHT);
		key(FIRE);
		key(FIRE); // yes
		expect(money + PILL_PRICE / 2, () -> FightScreen.hitCount);
		expect(pills - 1, () -> GameMain.roleItems.getEntryCount(PILL));
		key(FIRE); // "出售成功"
		key(SOFT_RIGHT);
		key(DOWN); // row 2: leave
		leaveWith(FIRE);
	}

	@Test
	public void t3_buyingWithTooLittleMoneyIsRefused() {
		FightScreen.hitCount = PILL_PRICE - 1;
		int pills = GameMain.roleItems.getEntryCount(PILL);
		openShop();
		key(FIRE);
		waitFor(() -> shop.state == ShopScreen.STATE_BUY);
		key(RIGHT);
		key(FIRE);
		waitFor(() -> shop.dialog != null);
		assertEquals("银两不够", shop.dialog.childAt(0).getText());
		expect(PILL_PRICE - 1, () -> FightScreen.hitCount);
		assertEquals(pills, GameMain.roleItems.getEntryCount(PILL));
		key(FIRE);
		leaveWith(SOFT_RIGHT, SOFT_RIGHT);
	}

	@Test
	public void t4_thePeddlerBuysTaskItemsAtHalfPrice() {
		GameMain.roleItems.addItem(1, 2); // two 狼牙 (task.db 1, price 10), as the wolves drop them
		int money = FightScreen.hitCount;
		step(map, UP);
		step(map, UP);
		for (int i = 0; i < 5; i++)
			key(RIGHT);
		waitFor(() -> "/maps/map2.map".equals(map.getMapName()) && map.gameState == 3);
		for (int i = 0; i < 20 && map.getHero().getGridX() < 12; i++)
			step(map, RIGHT);
		step(map, DOWN);
		assertEquals(12, map.getHero().getGridX());
		openShop();
		assertEquals(ShopScreen.STATE_SELL, shop.state);
		MenuList rows = field(shop, "itemPanel");
		assertEquals("狼牙", rows.childAt(0).getText());
		assertEquals("5", field(rows.childAt(0), "tooltip"));
		key(RIGHT);
		key(FIRE);
		key(FIRE); // yes
		expect(money + 5, () -> FightScreen.hitCount);
		expect(1, () -> GameMain.roleItems.getItemCount(1));
		key(FIRE);
		leaveWith(SOFT_RIGHT, SOFT_RIGHT);
	}

	/** OK while facing the shopkeeper: his script opens the shop and waits. */
	static void openShop() {
		key(FIRE);
		expectState(4);
	}

	/** The last keys close the shop: back on the map, where the script's map_setState 3 lets the hero walk. */
	static void leaveWith(int... keys) {
		for (int k : keys)
			key(k);
		waitFor(() -> state() == 2 && map.gameState == 3);
	}

	/** Waits a little for a value the next frames set, then compares. */
	static void expect(int expected, java.util.function.IntSupplier actual) {
		waitUntil(() -> actual.getAsInt() == expected);
		assertEquals(expected, actual.getAsInt());
	}

	static void waitFor(java.util.function.BooleanSupplier c) {
		assertTrue(waitUntil(c));
	}
}
