package app.battle;

import static RenroNex.EmulatorHarness.*;
import static org.junit.Assert.*;

import org.junit.Test;

import app.gamedb.FightScreen;
import app.menu.GameMain;
import app.menu.MapController;

/** A new player meets the wolf on map 1 and beats it with plain attacks. */
public class BattleTest {

	/** Presses each key until the hero's tile changes (a wandering NPC may be in the way); stops once a battle loads. */
	static void walk(MapController map, int... keys) {
		for (int key : keys) {
			final int x = map.getHero().getGridX(), y = map.getHero().getGridY();
			for (int i = 0; i < 20 && state() == 2 && map.getHero().getGridX() == x && map.getHero().getGridY() == y; i++) {
				press(key);
				waitUntil(() -> ((Integer) field(map, "playerState")).intValue() == 1, 2000);
			}
		}
	}

	@Test
	public void theWolfIsBeatenByAttackingAndPaysExperienceAndMoney() {
		GameMain game = newGame();
		MapController map = game.getMap();
		FightScreen hero = game.getRoles()[0];
		int exp = hero.getExp(), level = hero.getLevel(), money = FightScreen.hitCount;
		// past the elder and the pond to the wolf south-east of it, which then runs into the hero
		walk(map, LEFT, DOWN, DOWN, DOWN, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, DOWN, DOWN);
		expectState(15, 30000);
		// attack the first enemy whenever the ring opens; a key also turns the result pages
		assertTrue("back on the map", waitUntil(() -> {
			BattleScreen fight = field(game, "fight");
			if (state() == 15 && (((Boolean) field(fight, "actionPending")).booleanValue() || fight.getState() == BattleScreen.STATE_END)) {
				press(FIRE);
				press(FIRE);
			}
			return state() == 2 && map.gameState == 3;
		}, 60000));
		assertTrue("won", game.fightWon);
		assertTrue("experience rose", hero.getLevel() > level || hero.getExp() > exp);
		assertTrue("money rose", FightScreen.hitCount > money);
	}
}
