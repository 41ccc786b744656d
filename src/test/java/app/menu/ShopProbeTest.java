package app.menu;

import static RenroNex.EmulatorHarness.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class ShopProbeTest {
	@Test
	public void probe() {
		GameMain game = newGame();
		MapController map = game.getMap();
		step(map, DOWN);
		for (int i = 0; i < 4; i++) step(map, RIGHT);
		System.out.println("hero " + map.getHero().getGridX() + "," + map.getHero().getGridY());
		press(DOWN);
		sleep(300);
		System.out.println("hero " + map.getHero().getGridX() + "," + map.getHero().getGridY() + " act " + map.getHero().getAction());
		press(FIRE);
		sleep(500);
		System.out.println("state " + state());
		Object shop = field(game, "shopController");
		System.out.println("shop state " + field(shop, "state"));
		press(DOWN); sleep(200);
		press(FIRE); sleep(300);
		System.out.println("shop state " + field(shop, "state"));
		press(SOFT_RIGHT); sleep(300);
		System.out.println("shop state " + field(shop, "state"));
		press(SOFT_RIGHT); sleep(300);
		System.out.println("state " + state() + " mapstate " + map.gameState);
	}

	private static void step(MapController map, int key) {
		press(key);
		assertTrue(waitUntil(() -> ((Integer) field(map, "playerState")).intValue() == 1, 2000));
	}
}
