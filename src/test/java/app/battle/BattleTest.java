package app.battle;

import static RenroNex.EmulatorHarness.*;
import static org.junit.Assert.*;

import java.util.Random;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import RenroNex.GameUtils;
import app.gamedb.FightScreen;
import app.menu.GameMain;
import app.menu.MapController;
import game.actor.ChaserActor;

/**
 * A new player meets the wolf on map 1 and beats it with plain attacks; when it comes back, the
 * charge skill 狂风斩 beats two wolves in one blow; the third time, the attack pointer passes over
 * a wolf already felled. One game, the tests in name order. The battle's die is loaded so that
 * each fight has two enemies.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
	static GameMain game;
	static MapController map;
	static FightScreen hero;

	@BeforeClass
	public static void newStory() throws Exception {
		game = newGame();
		map = game.getMap();
		hero = game.getRoles()[0];
		java.lang.reflect.Field die = GameUtils.class.getDeclaredField("random");
		die.setAccessible(true);
		die.set(null, new Random() {
			// one hero meets one or two enemies: an odd draw makes them two
			public int nextInt() {
				int n = super.nextInt();
				for (StackTraceElement e : new Throwable().getStackTrace())
					if (e.getMethodName().equals("spawnEnemies"))
						return n | 1;
				return n;
			}
		});
	}

	/** The hero's ring is open (1), the result pages show (2), or neither (0). */
	static int battleStep() {
		BattleScreen fight = field(game, "fight");
		if (state() != 15 || fight == null)
			return 0;
		if (fight.getState() == BattleScreen.STATE_END)
			return 2;
		return ((Boolean) field(fight, "actionPending")).booleanValue() ? 1 : 0;
	}

	/**
	 * Plays the battle out until the hero walks again: command gives the hero's order whenever
	 * his ring opens, and OK turns the result pages. Each wait is for the next of these.
	 */
	static void fight(Runnable command) {
		for (int i = 0; i < 100 && !(state() == 2 && map.gameState == 3); i++) {
			assertTrue("the hero's turn, the result or the map",
					waitUntil(() -> state() == 2 && map.gameState == 3 || battleStep() != 0));
			int step = battleStep();
			if (step == 1)
				command.run();
			else if (step == 2)
				press(FIRE);
		}
		assertTrue("back on the map", state() == 2 && map.gameState == 3);
	}

	@Test
	public void a_theWolfIsBeatenByAttackingAndPaysExperienceAndMoney() {
		int exp = hero.getExp(), level = hero.getLevel(), money = FightScreen.hitCount;
		// past the elder and the pond to the wolf south-east of it, which then runs into the hero
		go(map, LEFT, 1);
		go(map, DOWN, 3);
		go(map, RIGHT, 8);
		go(map, DOWN, 2);
		expectState(15);
		// attack the first enemy whenever the ring opens
		fight(() -> {
			press(FIRE);
			press(FIRE);
		});
		assertTrue("won", game.fightWon);
		assertTrue("experience rose", hero.getLevel() > level || hero.getExp() > exp);
		assertTrue("money rose", FightScreen.hitCount > money);
	}

	/** The wolf rests, then comes back and runs into the hero: each wait is for its rest to go on. */
	static Fighter[] theWolfComesBack() {
		ChaserActor wolf = (ChaserActor) ((Vector<?>) field(map, "enemies")).elementAt(0);
		while (state() == 2 && !wolf.isActive()) {
			Object rest = field(wolf, "waitTicks");
			assertTrue("the wolf rests", waitUntil(() -> !rest.equals(field(wolf, "waitTicks")) || wolf.isActive()));
		}
		expectState(15);
		assertTrue("two enemies", waitUntil(() -> battleStep() != 0));
		Fighter[] enemies = field(field(game, "fight"), "enemies");
		assertEquals(2, enemies.length);
		return enemies;
	}

	@Test
	public void b_aChargeThatKillsTwoEnemiesAtOnceEndsInVictory() {
		theWolfComesBack();
		int charges = hero.getCharges();
		// the charge skill (right on the ring), which hits every enemy
		fight(() -> {
			press(RIGHT);
			press(FIRE);
		});
		assertTrue("won", game.fightWon);
		assertEquals("in one blow", charges - 1, hero.getCharges());
	}

	@Test
	public void c_theAttackPointerPassesOverAFallenEnemy() {
		Fighter[] enemies = theWolfComesBack();
		// felled as by another hero's blow: it stays in the array until the turn ends
		enemies[0].setHp(0);
		BattleMenu menu = field(field(game, "fight"), "skillController");
		key(FIRE); // attack: the pointer starts on the living wolf
		assertSame(enemies[1], menu.getFirstSelected());
		key(UP);
		assertSame("up", enemies[1], menu.getFirstSelected());
		key(DOWN);
		assertSame("down", enemies[1], menu.getFirstSelected());
		fight(() -> {
			press(FIRE);
			press(FIRE);
		});
		assertTrue("won", game.fightWon);
	}
}
