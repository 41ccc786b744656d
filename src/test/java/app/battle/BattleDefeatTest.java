package app.battle;

import static RenroNex.EmulatorHarness.*;
import static org.junit.Assert.*;

import org.junit.Test;

import app.menu.GameMain;
import app.menu.MapController;

/** A new player walks to the bandit king on map 2 and loses the boss battle: back to the main menu. */
public class BattleDefeatTest {

	@Test
	public void losingToTheBossEndsAtTheMainMenu() {
		GameMain game = newGame();
		MapController map = game.getMap();
		// along the village road to the east exit, then through the bamboo wood to the bandit king
		BattleTest.walk(map, UP, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
		assertTrue("on map 2", waitUntil(() -> "/maps/map2.map".equals(map.getMapName()) && state() == 2 && map.gameState == 3, 15000));
		BattleTest.walk(map, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, UP, UP);
		press(UP);
		press(FIRE);
		assertTrue("the king speaks, then fights", waitUntil(() -> {
			if (state() == 2)
				press(FIRE);
			return state() == 15;
		}, 10000));
		BattleScreen fight = field(game, "fight");
		assertTrue("boss battle", ((Boolean) field(fight, "isBossBattle")).booleanValue());
		// the enemies keep acting while the hero's ring stays open (turn mode 2), so he falls
		assertTrue("battle ended", waitUntil(() -> fight.getState() == BattleScreen.STATE_END, 60000));
		assertFalse(fight.isWon());
		press(FIRE);
		expectState(14, 5000);
	}
}
