import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class BossTest {
	@Test
	public void eachOfTheThreeStagesEndsWithItsBossAndTheBonusScreen() {
		Phone.startPlay();
		for (int stage = 0; stage < 3; stage++) {
			skipToTheBoss();
			assertEquals(stage, ShooterGame.level);
			assertEquals(GameCanvas.primaryStrings[51 + stage], Phone.game("introTextB"));

			// Arrival: the last script row is the boss, it scrolls in, nobody fires.
			Phone.waitForState(22);
			int[][] enemies = (int[][]) Phone.game("enemies");
			int[][] script = ((int[][][]) Phone.game("waveScripts"))[stage];
			int boss = Phone.gameInt("targetEnemy");
			assertTrue("the boss has a slot", boss >= 0);
			assertEquals(script[script.length - 1][5], enemies[boss][0]);
			assertEquals(Boolean.FALSE, Phone.game("fireEnabled"));
			int arrivalY = enemies[boss][2];

			// The scroll stops at the end of the stage and the dialog begins.
			Phone.waitForState(23);
			assertTrue("the boss scrolled in", enemies[boss][2] > arrivalY);
			int length = ((int[]) Phone.game("levelLength"))[stage];
			assertEquals((length - (320 - 192)) << 8, Phone.gameInt("scrollOffset"));
			int steps = ((short[][][][]) Phone.game("resultScripts"))[stage][MainMenu.selectedOption].length;
			for (int step = 0; step < steps; step++) {
				Phone.waitFor("the line to start", new Phone.Condition() {
					public boolean holds() {
						return Phone.gameInt("resultTicks") > 2;
					}
				});
				Phone.pressUntilRead(Phone.FIRE);
				assertEquals("the first confirm completes the line", step, Phone.gameInt("resultFrame"));
				assertTrue(Phone.gameInt("resultTicks") >= Renderer.textLength >> 1);
				Phone.pressUntilRead(Phone.FIRE);
				if (step < steps - 1)
					assertEquals("the second one advances", step + 1, Phone.gameInt("resultFrame"));
			}

			// The fight: the charged beam wears the boss down through its phases; the test only
			// shortens each phase by lowering the hit points to just above its threshold.
			Phone.waitForState(24);
			int max = ((int[][]) Phone.game("enemyTypes"))[enemies[boss][0]][4];
			assertEquals(max, Phone.gameInt("maxEnemyHp"));
			Device.instance.keyPressed(Phone.FIRE);
			List<Integer> phases = new ArrayList<Integer>();
			while (GameCanvas.state == 24) {
				Integer phase = Integer.valueOf(enemies[boss][5]);
				if (!phases.contains(phase)) {
					phases.add(phase);
					if (phase.intValue() == 1)
						enemies[boss][8] = 2 * (max / 3) + 30;
					if (phase.intValue() == 3) {
						int bar = Phone.gameInt("barWidth");
						assertTrue("the boss bar sits between its thirds: " + bar, bar > 60 && bar <= 120);
						enemies[boss][8] = max / 3 + 30;
					}
					if (phase.intValue() == 5) {
						// A shot standing still in the pool's last slot, away from the ship.
						int[] shot = ((int[][]) Phone.game("shots2"))[127];
						shot[1] = 20 << 8;
						shot[2] = 100 << 8;
						shot[3] = shot[4] = shot[5] = 0;
						((boolean[]) Phone.game("shotReturning"))[127] = false;
						((boolean[]) Phone.game("shotAlive"))[127] = true;
						enemies[boss][8] = 30;
					}
				}
				Phone.sleep(5);
			}
			Device.instance.keyReleased(Phone.FIRE);
			assertEquals(Arrays.asList(1, 2, 3, 4, 5), phases);

			// Dead: the wreck shows for 120 frames, then the bonus screen.
			assertEquals(25, GameCanvas.state);
			assertFalse(((boolean[]) Phone.game("enemyAlive"))[boss]);
			assertTrue("the boss's death cancels every shot", !((boolean[]) Phone.game("shotAlive"))[127]
					|| ((boolean[]) Phone.game("shotReturning"))[127]);
			Phone.waitForState(26);
			Phone.pressUntilRead(Phone.FIRE);
			assertTrue("the first confirm ends the fade", GameCanvas.stateFrames >= 30);
			Phone.waitFor("the bonus rows to slide in", new Phone.Condition() {
				public boolean holds() {
					int[] rows = (int[]) Phone.game("bonusValues");
					return rows[0] == 0 && rows[rows.length - 1] == 0;
				}
			});
			Phone.pressUntilRead(Phone.FIRE);
		}
		Phone.waitForState(4);
		assertEquals("the run ends at the title after the third stage", 7, GameCanvas.previousState);
	}

	/**
	 * Moves the scroll forward so that the boss is asked for on the stage's 86th frame. The jump
	 * spawns every wave row at once, while the ship still rises from the bottom (it lands on frame
	 * 81): by frame 86 the rows that leave quickly have freed a slot for the boss, and the boss
	 * arrival then keeps every gun quiet.
	 */
	private static void skipToTheBoss() {
		Phone.waitFor("a stage to begin", new Phone.Condition() {
			public boolean holds() {
				return GameCanvas.state == 21 && !GameCanvas.initializing;
			}
		});
		int frames = (81920 - Phone.gameInt("playerY")) >> 8;
		int bossAt = (((int[]) Phone.game("levelLength"))[ShooterGame.level] - (320 - 192) - 192) << 8;
		int offset = bossAt + 1 - (86 - frames) * Phone.gameInt("scrollStep");
		Phone.setGameInt("scrollOffset", offset);
		assertTrue("the jump took", Phone.gameInt("scrollOffset") >= offset);
	}
}
