/*
 * Plays one game in Spanish with the music off. The class setup passes the splash screen to the
 * language menu, and the tests, run in name order, take the same game on to the exit. Each test
 * checks the strings tables, the sound fields and the players, and finally confirms that the
 * MIDlet has ended.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * One game in Spanish with the music off, from the language menu to the exit, in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SpanishTest {
	@BeforeClass
	public static void startAtTheLanguageMenu() {
		Phone.start();
		Phone.waitForState(1);
		Phone.press(Phone.FIRE);
		Phone.waitForState(2);
	}

	@Test
	public void a_espanolGivesSpanishTextsWithTheNTilde() {
		// The second row of the language menu sets language 1, and the strings then include
		// accented letters.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitForState(3);
		assertEquals(1, GameCanvas.language);
		assertEquals("\u00bfACTIVAR SONIDO?", GameCanvas.primaryStrings[9]);
		assertEquals("JUGAR", GameCanvas.primaryStrings[1]);
		assertEquals("VERSI\u00d3N 1.0.0", GameCanvas.secondaryStrings[3]);
		assertEquals("Dise\u00f1o: A. Tanaka", GameCanvas.secondaryStrings[17]);
	}

	@Test
	public void b_soundOffLoadsTheTitleAndPlaysNothing() {
		// The second answer to the sound question turns music off with volumeIndex 0. After 300 ms
		// none of the four tracks may have started.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitForState(4);
		assertEquals("the title was loaded by state 7", 7, GameCanvas.previousState);
		assertFalse(Sound.musicEnabled);
		assertEquals(0, Sound.volumeIndex);
		Phone.sleep(300);
		for (int track = 0; track < 4; track++)
			assertNotEquals(Player.STARTED, Phone.playerState(track));
	}

	@Test
	public void c_exitQuestionNoReturnsYesEndsTheMidlet() {
		// In the main menu the right soft key opens the exit question, state 6, with row 0
		// selected.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForState(6);
		assertEquals("\u00bfCERRAR JUEGO?", GameCanvas.primaryStrings[6]);
		assertEquals("the first row is no", 0, OptionMenu.selectedRow);
		Phone.press(Phone.FIRE);
		Phone.waitForState(4);
		assertEquals(6, GameCanvas.previousState);

		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForState(6);
		// The tap at y 188 picks the second answer. It ends the loop and releases the MIDlet's
		// context.
		Phone.tap(100, 188);
		Phone.waitFor("the loop to end", () -> MisterHachi.gameLoop == null);
		assertNull("notifyDestroyed: the runtime has let the MIDlet go", MIDletBridge.getMIDletContext(MisterHachi.app));
	}
}
