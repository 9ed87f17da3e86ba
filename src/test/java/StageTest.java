import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One run of the first stage, played until the last ship is lost.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest {
	@BeforeClass
	public static void play() {
		Phone.startPlay();
	}

	@Test
	public void a_theStagePlaysItsScriptUnderTheShip() {
		// Intro text over the first frames, the ship rising from the bottom, the stage scrolling.
		assertEquals(Boolean.TRUE, Phone.game("introRunning"));
		assertEquals(GameCanvas.primaryStrings[50] + "1", Phone.game("introTextA"));
		assertEquals(GameCanvas.primaryStrings[51], Phone.game("introTextB"));
		assertEquals(5, Phone.gameInt("playerPhase"));
		int scroll = Phone.gameInt("scrollOffset");
		waitUntilTheShipFlies();
		assertTrue("scrolling", Phone.gameInt("scrollOffset") > scroll);
		assertEquals(239, Phone.gameInt("playerY") >> 8);

		// Keys move the ship; a drag moves it by the finger's travel.
		int x = Phone.gameInt("playerX");
		Device.instance.keyPressed(Phone.RIGHT);
		Phone.sleep(200);
		assertEquals("banking right", 2, Phone.gameInt("playerPhase"));
		Device.instance.keyReleased(Phone.RIGHT);
		Phone.sleep(100);
		assertTrue("moved right", Phone.gameInt("playerX") > x);
		assertEquals(0, Phone.gameInt("velocityX"));
		int y = Phone.gameInt("playerY");
		Device.instance.keyPressed(Phone.UP);
		Phone.sleep(200);
		Device.instance.keyReleased(Phone.UP);
		Phone.sleep(100);
		assertTrue("moved up", Phone.gameInt("playerY") < y);
		dragShipTo(50, 200);
		assertEquals(50 << 8, Phone.gameInt("playerX"));
		assertEquals(200 << 8, Phone.gameInt("playerY"));
		dragShipTo(80, 239);

		// '0' cycles the shot level through 0..4, the left soft key the weapon through 0..2.
		assertEquals(1, Phone.gameInt("shotType"));
		int[] levels = { 2, 3, 4, 0, 1 };
		for (int i = 0; i < levels.length; i++) {
			Phone.pressUntilRead('0');
			assertEquals(levels[i], Phone.gameInt("shotType"));
		}
		int[] weapons = { 1, 2, 0 };
		for (int i = 0; i < weapons.length; i++) {
			Phone.pressUntilRead(Phone.LEFT_SOFT);
			assertEquals(weapons[i], Phone.gameInt("weapon"));
		}

		// The first three script rows share one scroll offset: they spawn on one frame, as one wave.
		Phone.waitFor("the first wave", new Phone.Condition() {
			public boolean holds() {
				return Phone.gameInt("nextWaveIndex") > 0;
			}
		});
		Phone.sleep(50);
		assertEquals(Boolean.FALSE, Phone.game("introRunning"));
		assertEquals(3, Phone.gameInt("nextWaveIndex"));
		int[][] script = ((int[][][]) Phone.game("waveScripts"))[0];
		int[][] enemies = (int[][]) Phone.game("enemies");
		boolean[] alive = (boolean[]) Phone.game("enemyAlive");
		int[] wave = new int[3];
		int found = 0;
		for (int i = 0; i < alive.length; i++)
			if (alive[i])
				wave[found++] = i;
		assertEquals(3, found);
		for (int k = 0; k < 3; k++) {
			assertEquals(script[k][5], enemies[wave[k]][0]);
			assertEquals("same age", enemies[wave[0]][7], enemies[wave[k]][7]);
		}

		// Rapid fire: each shot that lands takes its damage off the enemy and adds 0.01 to the
		// multiplier.
		final int[] hit = { -1 };
		Phone.waitFor("a hit", new Phone.Condition() {
			public boolean holds() {
				int[][] enemies = (int[][]) Phone.game("enemies");
				for (int i = 0; i < enemies.length; i++)
					if (enemies[i][0] == 0 && enemies[i][8] < 40)
						hit[0] = i;
				return hit[0] != -1;
			}
		});
		int damage = ((int[][][]) Phone.game("bulletDamage"))[0][0][1];
		assertEquals(0, (40 - enemies[hit[0]][8]) % damage);
		assertTrue(Phone.gameInt("scoreMultiplier") > 100);
		assertTrue(Phone.gameInt("score") >= 10);

		// Holding FIRE charges the beam and drains the gauge; let go, the gauge fills again.
		Device.instance.keyPressed(Phone.FIRE);
		Phone.sleep(1000);
		assertEquals("charging", 3, Phone.gameInt("playerPhase"));
		assertTrue(Phone.gameInt("chargeTimer") > 15);
		assertTrue(chargedBeam());
		assertTrue("drained", Phone.gameInt("gaugeValue") < 46080 - 15 * 255);
		Device.instance.keyReleased(Phone.FIRE);
		Phone.waitFor("a full gauge", new Phone.Condition() {
			public boolean holds() {
				return Phone.gameInt("gaugeValue") == 46080;
			}
		});

		// Held until empty, the gauge locks: FIRE fires rapid shots again while it slowly refills.
		Device.instance.keyPressed(Phone.FIRE);
		Phone.waitFor("an empty gauge", new Phone.Condition() {
			public boolean holds() {
				return !((Boolean) Phone.game("gaugeReady")).booleanValue();
			}
		});
		int gauge = Phone.gameInt("gaugeValue");
		int frame = GameCanvas.frameCount;
		Phone.sleep(1000);
		assertEquals(0, Phone.gameInt("chargeTimer"));
		assertFalse(chargedBeam());
		int rate = (Phone.gameInt("gaugeValue") - gauge) / (GameCanvas.frameCount - frame);
		assertTrue("refills slowly: " + rate, rate > 60 && rate < 110);
		Device.instance.keyReleased(Phone.FIRE);

		// A ship lost at shot level 4 drops three upgrades and comes back from the bottom.
		while (Phone.gameInt("shotType") != 4)
			Phone.pressUntilRead('0');
		final int lives = Phone.gameInt("lives");
		waitLong("a lost ship", new Phone.Condition() {
			public boolean holds() {
				return Phone.gameInt("lives") < lives;
			}
		});
		Phone.sleep(50);
		assertEquals(4, Phone.gameInt("playerPhase"));
		assertEquals(0, Phone.gameInt("shotType"));
		assertEquals(3, pickups());
		Phone.waitFor("the ship to come back", new Phone.Condition() {
			public boolean holds() {
				return Phone.gameInt("playerPhase") == 5;
			}
		});
		assertEquals(80 << 8, Phone.gameInt("playerX"));
		assertEquals(100, Phone.gameInt("scoreMultiplier"));
		waitUntilTheShipFlies();

		// An upgrade raises the shot level; at level 4 it gives 1000 points instead.
		catchAPickup();
		assertEquals(1, Phone.gameInt("shotType"));
		while (Phone.gameInt("shotType") != 4)
			Phone.pressUntilRead('0');
		int score = Phone.gameInt("score");
		catchAPickup();
		assertEquals(4, Phone.gameInt("shotType"));
		assertTrue(Phone.gameInt("score") >= score + 1000);
	}

	@Test
	public void b_losingTheLastShipEndsTheGameAndKeepsTheHighScore() {
		waitLong("the last ship to be lost", new Phone.Condition() {
			public boolean holds() {
				return GameCanvas.state == 27;
			}
		});
		Phone.waitForState(27);
		int score = Phone.gameInt("score");
		assertTrue("above the first high score, 1000: " + score, score > 1000);
		assertEquals(score, MainMenu.highScore);
		Phone.pressUntilRead(Phone.FIRE);
		Phone.waitForState(4);

		// A start reads the record back: MainMenu.highScore starts at 1000, Storage.loadState(0)
		// replaces it with the saved one.
		MainMenu.highScore = 1000;
		Storage.loadState(0);
		assertEquals(score, MainMenu.highScore);
	}

	/**
	 * Waits up to two minutes, for what takes the game its own time: a ship being shot down.
	 */
	private static void waitLong(String what, Phone.Condition condition) {
		long end = System.currentTimeMillis() + 120000;
		while (!condition.holds()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Phone.sleep(20);
		}
	}

	private static void waitUntilTheShipFlies() {
		Phone.waitFor("the ship to fly", new Phone.Condition() {
			public boolean holds() {
				return ((Boolean) Phone.game("touchEnabled")).booleanValue();
			}
		});
	}

	private static boolean chargedBeam() {
		int[][] bullets = (int[][]) Phone.game("bullets");
		boolean[] alive = (boolean[]) Phone.game("bulletAlive");
		for (int i = 0; i < alive.length; i++)
			if (alive[i] && bullets[i][7] == 1)
				return true;
		return false;
	}

	/**
	 * Pickups still bouncing, not yet caught.
	 */
	private static int pickups() {
		int[][] flyers = (int[][]) Phone.game("flyers");
		boolean[] alive = (boolean[]) Phone.game("flyerAlive");
		int count = 0;
		for (int i = 0; i < alive.length; i++)
			if (alive[i] && flyers[i][5] == 0)
				count++;
		return count;
	}

	/**
	 * Drags the ship to a point, in pixels: the ship follows the finger's travel from where it
	 * touched down, 10 px a frame at most.
	 */
	private static void dragShipTo(final int x, final int y) {
		int fromX = Phone.gameInt("playerX") >> 8;
		int fromY = Phone.gameInt("playerY") >> 8;
		// Touching down on the ship itself would hold the charge: start below it.
		Device.instance.pointerPressed(fromX, fromY + 40);
		Phone.sleep(100);
		Device.instance.pointerDragged(x, y + 40);
		Phone.waitFor("the ship to follow the drag", new Phone.Condition() {
			public boolean holds() {
				return Phone.gameInt("playerX") == x << 8 && Phone.gameInt("playerY") == y << 8;
			}
		});
		Device.instance.pointerReleased(x, y + 40);
		Phone.sleep(100);
	}

	/**
	 * Chases a bouncing pickup with the finger until the ship has caught it.
	 */
	private static void catchAPickup() {
		final int before = pickups();
		long end = System.currentTimeMillis() + 20000;
		while (pickups() == before) {
			assertTrue("caught a pickup in time", System.currentTimeMillis() < end);
			if (!((Boolean) Phone.game("touchEnabled")).booleanValue()) {
				Device.instance.pointerReleased(0, 0);
				waitUntilTheShipFlies();
			}
			int[][] flyers = (int[][]) Phone.game("flyers");
			boolean[] alive = (boolean[]) Phone.game("flyerAlive");
			for (int i = 0; i < alive.length; i++)
				if (alive[i] && flyers[i][5] == 0) {
					if (!((Boolean) Phone.game("dragging")).booleanValue())
						Device.instance.pointerPressed(Phone.gameInt("playerX") >> 8, (Phone.gameInt("playerY") >> 8) + 40);
					else
						// The ship moves by the finger's offset from the anchor, which moves with it.
						Device.instance.pointerDragged((Phone.gameInt("touchTargetX") + flyers[i][0] - Phone.gameInt("playerX")) >> 8,
								(Phone.gameInt("touchTargetY") + flyers[i][1] - Phone.gameInt("playerY")) >> 8);
					break;
				}
			Phone.sleep(20);
		}
		Device.instance.pointerReleased(0, 0);
		Phone.sleep(100);
	}
}
