package app.battle;

import static RenroNex.EmulatorHarness.*;
import static org.junit.Assert.*;

import org.junit.Test;

import app.gamedb.FightScreen;
import app.menu.GameMain;
import app.menu.MapController;

/**
 * A new player walks to the bandit king on map 2 and loses the boss battle: back to the main menu,
 * where a new game starts with the plain battles.
 */
public class BattleDefeatTest {

	@Test
	public void losingToTheBossEndsAtTheMainMenu() {
		GameMain game = newGame();
		MapController map = game.getMap();
		// along the village road to the east exit, then through the bamboo wood to the bandit king
		go(map, UP, 1);
		go(map, RIGHT, 8);
		press(RIGHT);
		assertTrue("on map 2", waitUntil(() -> "/maps/map2.map".equals(map.getMapName()) && state() == 2 && map.gameState == 3));
		go(map, RIGHT, 11);
		go(map, UP, 2);
		press(UP);
		press(FIRE);
		assertTrue("the king speaks, then fights", waitUntil(() -> {
			if (state() == 2)
				press(FIRE);
			return state() == 15;
		}));
		BattleScreen fight = field(game, "fight");
		assertTrue("boss battle", ((Boolean) field(fight, "isBossBattle")).booleanValue());
		// the enemies keep acting while the hero's ring stays open (turn mode 2), so he falls;
		// each wait is for their next blow
		FightScreen hero = game.getRoles()[0];
		for (int i = 0; i < 100 && fight.getState() != BattleScreen.STATE_END; i++) {
			int hp = hero.getHp();
			assertTrue("the enemies fight on", waitUntil(() -> fight.getState() == BattleScreen.STATE_END || hero.getHp() != hp));
		}
		assertFalse(fight.isWon());
		press(FIRE);
		expectState(14);
		// a new game's battles are the plain ones again, not the lair's
		newGameFromTheMenu();
		assertEquals(BattleScreen.TURN_WAIT, BattleScreen.turnMode);
		assertEquals("/fightUI/shiwai.png", FightPanel.SHIWAI_IMAGE);
		assertEquals("no torch", "", FightPanel.bgSpxName);
	}
}
