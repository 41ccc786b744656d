package app.menu;

import static RenroNex.EmulatorHarness.*;
import static org.junit.Assert.*;

import org.junit.Test;

import app.ui.Hero;

/**
 * "New game": the intro, then map 1, where the hero walks a tile a press, turns where a wall stops
 * him, and its exit leads to map 2.
 */
public class NewGameTest {

	@Test
	public void newGameReachesMap1WhereTheHeroWalksAndTheExitLoadsMap2() {
		MapController map = newGame().getMap();
		Hero hero = map.getHero();
		assertEquals("/maps/map1.map", map.getMapName());
		assertEquals(10, hero.getGridX());
		assertEquals(13, hero.getGridY());

		step(map, UP);
		assertEquals("one tile up", 12, hero.getGridY());
		step(map, UP);
		assertEquals("the house wall on 10,11 stops him", 12, hero.getGridY());
		assertEquals(10, hero.getGridX());

		// round the house to 12,9 by its east wall, which blocks the way left and both ways past it
		go(map, RIGHT, 3);
		go(map, UP, 2);
		go(map, LEFT, 1);
		go(map, UP, 1);
		step(map, LEFT);
		assertEquals("he turns left", 1, hero.getAction());
		assertEquals("and stays", 12, hero.getGridX());
		assertEquals(9, hero.getGridY());
		go(map, RIGHT, 1);
		go(map, DOWN, 3);

		for (int x = 14; x <= 18; x++) {
			step(map, RIGHT);
			assertEquals("along the path", x, hero.getGridX());
		}
		press(RIGHT);
		assertTrue("the exit on 19,12 loads map 2", waitUntil(() -> "/maps/map2.map".equals(map.getMapName())
				&& state() == 2 && map.gameState == 3));
		assertEquals(1, hero.getGridX());
		assertEquals(10, hero.getGridY());
	}
}
