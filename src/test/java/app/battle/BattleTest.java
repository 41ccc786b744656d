package app.battle;

import static RenroNex.EmulatorHarness.*;
import static org.junit.Assert.*;

import org.junit.Test;

import app.gamedb.FightScreen;
import app.menu.GameMain;
import app.menu.MapController;

/** A new player meets the wolf on map 1 and beats it with plain attacks. */
public class BattleTest {

	/** The hero's ring is open (1), the result pages show (2), or neither (0). */
	static int battleStep(GameMain game) {
		BattleScreen fight = field(game, "fight");
		if (state() != 15 || fight == null)
			return 0;
		if (fight.getState() == BattleScreen.STATE_END)
			return 2;
		return ((Boolean) field(fight, "actionPending")).booleanValue() ? 1 : 0;
	}

	@Test
	public void theWolfIsBeatenByAttackingAndPaysExperienceAndMoney() {
		GameMain game = newGame();
		MapController map = game.getMap();
		FightScreen hero = game.getRoles()[0];
		int exp = hero.getExp(), level = hero.getLevel(), money = FightScreen.hitCount;
		// past the elder and the pond to the wolf south-east of it, which then runs into the hero
		go(map, LEFT, 1);
		go(map, DOWN, 3);
		go(map, RIGHT, 8);
		go(map, DOWN, 2);
		expectState(15);
		// attack the first enemy whenever the ring opens; OK also turns the result pages; each
		// wait is for the next of these
		for (int i = 0; i < 100 && !(state() == 2 && map.gameState == 3); i++) {
			assertTrue("the hero's turn, the result or the map",
					waitUntil(() -> state() == 2 && map.gameState == 3 || battleStep(game) != 0));
			int step = battleStep(game);
			if (step == 1)
				press(FIRE);
			if (step != 0)
				press(FIRE);
		}
		assertTrue("back on the map", state() == 2 && map.gameState == 3);
		assertTrue("won", game.fightWon);
		assertTrue("experience rose", hero.getLevel() > level || hero.getExp() > exp);
		assertTrue("money rose", FightScreen.hitCount > money);
	}
}
