/*
 * Plays into the first stage through Phone.startPlay, then works through each row of the pause
 * menu. pressUntilRead holds every key until the loop has read it. Phone.game and gameInt read
 * ShooterGame's private fields, such as scrollOffset and pauseRows, so the test can check the
 * stage and the labels. The test ends on the main menu after the quit question.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class PauseTest {
	@Test
	public void thePauseMenuContinuesSetsSoundAndVibrationAndQuitsAfterItsQuestion() {
		Phone.startPlay();

		// Continue: the right soft key stops the stage, the first row lets it go on.
		Phone.pressUntilRead(Phone.RIGHT_SOFT);
		assertEquals(ShooterGame.MODE_PAUSE, ShooterGame.mode);
		// scrollOffset grows while the stage runs, so an unchanged value after 300 ms shows it has
		// stopped.
		int scroll = Phone.gameInt("scrollOffset");
		Phone.sleep(300);
		assertEquals("stopped", scroll, Phone.gameInt("scrollOffset"));
		Phone.pressUntilRead(Phone.FIRE);
		assertEquals(ShooterGame.MODE_NONE, ShooterGame.mode);
		Phone.sleep(300);
		assertTrue("going on", Phone.gameInt("scrollOffset") > scroll);

		// Sound: the row opens on the volume chosen at the start (low) and cycles both ways.
		Phone.pressUntilRead(Phone.RIGHT_SOFT);
		Phone.pressUntilRead(Phone.DOWN);
		assertEquals(1, OptionMenu.selectedRow);
		// The sound labels cycle through primaryStrings 12, 13, 14 and 11 with volumeIndex 2 and 3
		// in between. Label 11 means music off, and LEFT from it goes back to volume 3.
		assertEquals(GameCanvas.primaryStrings[12], soundLabel());
		Phone.pressUntilRead(Phone.RIGHT);
		assertEquals(GameCanvas.primaryStrings[13], soundLabel());
		assertEquals(2, Sound.volumeIndex);
		Phone.pressUntilRead(Phone.RIGHT);
		assertEquals("as in the options menu", GameCanvas.primaryStrings[14], soundLabel());
		assertEquals(3, Sound.volumeIndex);
		Phone.pressUntilRead(Phone.RIGHT);
		assertEquals(GameCanvas.primaryStrings[11], soundLabel());
		assertFalse(Sound.musicEnabled);
		Phone.pressUntilRead(Phone.LEFT);
		assertEquals(3, Sound.volumeIndex);
		assertTrue(Sound.musicEnabled);

		// Vibration: off is silent, on buzzes once.
		Phone.pressUntilRead(Phone.DOWN);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			Phone.pressUntilRead(Phone.RIGHT);
			assertFalse(Device.vibrationEnabled);
			// Turning vibration off prints nothing, so the buffer must still be empty.
			assertEquals("", printed.toString());
			Phone.pressUntilRead(Phone.RIGHT);
			assertTrue(Device.vibrationEnabled);
		} finally {
			System.setOut(out);
		}
		assertEquals("vibrate 150 ms", printed.toString().trim());

		// Quit asks first: no goes back to the pause menu, yes to the title.
		Phone.pressUntilRead(Phone.DOWN);
		Phone.pressUntilRead(Phone.FIRE);
		assertEquals(ShooterGame.MODE_QUIT, ShooterGame.mode);
		Phone.pressUntilRead(Phone.FIRE);
		assertEquals(ShooterGame.MODE_PAUSE, ShooterGame.mode);
		// After the answer no, the pause menu is back with four rows and row 0 selected, so three
		// DOWN presses reach quit.
		assertEquals(4, OptionMenu.rowCount);
		for (int row = 0; row < 3; row++)
			Phone.pressUntilRead(Phone.DOWN);
		Phone.pressUntilRead(Phone.FIRE);
		assertEquals(ShooterGame.MODE_QUIT, ShooterGame.mode);
		// The second answer is yes, which goes to the main menu by way of the title's loading,
		// state 7.
		Phone.pressUntilRead(Phone.DOWN);
		Phone.pressUntilRead(Phone.FIRE);
		Phone.waitForState(4);
		assertEquals("through the title's loading", 7, GameCanvas.previousState);
	}

	/**
	 * pauseRows[1] holds the string ids of the sound row, indexed by that row's current selection.
	 */
	private static String soundLabel() {
		byte[][] rows = (byte[][]) Phone.game("pauseRows");
		return GameCanvas.primaryStrings[rows[1][OptionMenu.selections[1]]];
	}
}
