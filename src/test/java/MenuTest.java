/*
 * Plays one emulated game through its menus by pressing keys and tapping the screen, then checks
 * the game's static fields, its players and the pixels it draws. The tests run in name order and
 * share one running MIDlet, so each test picks up the screen the one before it left. The class
 * setup passes states 1 and 2, and the first test answers the sound question that state 3 shows.
 * open moves from the main menu, state 4, to a row and waits for the state that row leads to. text
 * and count turn the next repainted frame into a count of white pixels, and helpLine reads the
 * main menu's private help ids by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayComponent;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * One game in English with the music on, played through the menus in order: each test starts
 * and ends in the main menu, except the last two, which go on into play.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	@BeforeClass
	public static void startInEnglish() {
		// Confirming the first row at states 1 and 2 leaves the sound question of state 3 on
		// screen for the first test.
		Phone.start();
		Phone.waitForState(1);
		Phone.press(Phone.FIRE);
		Phone.waitForState(2);
		Phone.press(Phone.FIRE);
		Phone.waitForState(3);
	}

	@Test
	public void a_soundOnAtMediumLoadsTheTitleAndStartsTrack0() {
		assertEquals("ENABLE SOUND?", GameCanvas.primaryStrings[9]);
		// RIGHT moves row 0 of the question from selection 0 to selection 1.
		Phone.press(Phone.RIGHT);
		assertEquals("medium", 1, OptionMenu.selections[0]);
		Phone.press(Phone.FIRE);
		Phone.waitForState(4);
		assertEquals("the title was loaded by state 7", 7, GameCanvas.previousState);
		assertTrue(Sound.musicEnabled);
		// Selection 1 on the question gives volumeIndex 2, so the two numbering schemes differ by
		// one here.
		assertEquals(2, Sound.volumeIndex);
		assertEquals(Player.STARTED, Phone.playerState(0));
	}

	@Test
	public void b_mainMenuByKeysNumberKeysAndTaps() {
		// Each help string ends in three spaces, and the comparison is exact, so those spaces must
		// stay.
		String[] help = { "Start a new game.   ", "Change sound, vibration, language.   ", "Learn how to play.   ",
				"About this game.   " };
		// Starting on row 0, four DOWN presses visit rows 1, 2 and 3, then wrap to 0, so the last
		// pass expects row 0 and the first help string.
		for (int row = 1; row <= 4; row++) {
			Phone.press(Phone.DOWN);
			assertEquals(row % 4, OptionMenu.selectedRow);
			assertEquals(help[row % 4], helpLine());
		}
		Phone.press(Phone.UP);
		assertEquals("up wraps to the last row", 3, OptionMenu.selectedRow);
		// The strip at y 264 to 289 is the help bar, and a second capture 200 ms later must differ
		// because the text is moving.
		boolean[] line = text(0, 264, 240, 26);
		Phone.sleep(200);
		assertFalse("the help line scrolls", Arrays.equals(line, text(0, 264, 240, 26)));

		// From row 3, '2' moves up twice to row 1 and '8' moves down to row 2. '5' then confirms
		// row 2, which is help, state 9.
		Phone.press('2');
		Phone.press('2');
		Phone.press('8');
		assertEquals(2, OptionMenu.selectedRow);
		Phone.press('5');
		Phone.waitForState(9);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForState(4);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.waitForState(5);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForState(4);

		// The tap at y 220 lands on row 3, which opens the about pages, state 8, without any
		// separate select step.
		Phone.tap(100, 220);
		Phone.waitForState(8);
		assertEquals("one tap selects and opens the row", 3, OptionMenu.selectedRow);
		Phone.tap(224, 310);
		Phone.waitForState(4);
		// previousState 8 shows the return came from the about pages and not through another
		// state.
		assertEquals("the right soft key area goes back", 8, GameCanvas.previousState);
	}

	@Test
	public void c_optionsVolumeVibrationLanguageAndBack() throws Exception {
		open(1, 5);
		assertEquals("OPTIONS", GameCanvas.primaryStrings[24]);
		// The options menu numbers the same volume 2 where the sound question used 1.
		assertEquals("the volume row shows medium", 2, OptionMenu.selections[0]);
		// Changing the volume stops track 0. The test then measures how long the music takes to
		// start again, and the delay must fall between 2 and 4 seconds.
		long changed = System.currentTimeMillis();
		Phone.press(Phone.RIGHT);
		assertEquals(3, Sound.volumeIndex);
		assertNotEquals(Player.STARTED, Phone.playerState(0));
		Phone.waitFor("the music to restart", () -> Phone.playerState(0) == Player.STARTED);
		long restart = System.currentTimeMillis() - changed;
		assertTrue("restarted after " + restart + " ms", restart >= 2000 && restart < 4000);

		Phone.press(Phone.DOWN);
		assertEquals("the vibration row shows on", 0, OptionMenu.selections[1]);
		// Vibration is visible only as text on standard output, so out is swapped for a buffer
		// here and restored in finally.
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			Phone.press(Phone.FIRE);
			assertFalse(Device.vibrationEnabled);
			assertFalse(printed.toString().contains("vibrate 150 ms"));
			// A new start has vibration on until state 1 loads the record.
			Device.vibrationEnabled = true;
			Storage.loadState(1);
			assertFalse("the saved setting survives a restart", Device.vibrationEnabled);
			Phone.press(Phone.FIRE);
			assertTrue(Device.vibrationEnabled);
			assertTrue("turning it on vibrates", printed.toString().contains("vibrate 150 ms"));
			Device.vibrationEnabled = false;
			Storage.loadState(1);
			assertTrue(Device.vibrationEnabled);
			// Opening with create set to false makes the call fail if no record store exists yet.
			RecordStore saved = RecordStore.openRecordStore("BZS", false);
			assertEquals("each save replaces the record", 1, saved.getNumRecords());
			saved.closeRecordStore();
		} finally {
			System.setOut(console);
		}

		// Row 2 opens the language menu, state 10. DOWN then FIRE there switches the texts to
		// Spanish, as the next two asserts show.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitForState(10);
		assertEquals("LANGUAGE", GameCanvas.primaryStrings[25]);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitForState(5);
		assertEquals("OPCIONES", GameCanvas.primaryStrings[24]);
		assertEquals("VERSI\u00d3N 1.0.0", GameCanvas.secondaryStrings[3]);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitForState(10);
		Phone.press(Phone.FIRE);
		Phone.waitForState(5);
		assertEquals("OPTIONS", GameCanvas.primaryStrings[24]);

		// UP here lands on row 3, the back row, which returns to the main menu.
		Phone.press(Phone.UP);
		assertEquals("the back row", 3, OptionMenu.selectedRow);
		Phone.press(Phone.FIRE);
		Phone.waitForState(4);
	}

	@Test
	public void d_helpShowsTwoPagesLetterByLetter() {
		open(2, 9);
		// The rectangle covers the screen down to y 290, so a rising white count means letters are
		// appearing one by one.
		int start = count(text(0, 0, 240, 290));
		Phone.sleep(300);
		int later = count(text(0, 0, 240, 290));
		assertTrue("letter by letter: " + start + " then " + later, 0 < start && start < later);
		Phone.press(Phone.FIRE);
		int page1 = count(text(0, 0, 240, 290));
		assertTrue("confirm shows the whole page", page1 > later);
		Phone.sleep(300);
		// Once the whole page shows, a further wait must not add any pixels.
		assertEquals("nothing more to reveal", page1, count(text(0, 0, 240, 290)));
		Phone.press(Phone.FIRE);
		assertTrue("the second page starts over", count(text(0, 0, 240, 290)) < page1);
		// The first FIRE completes the second page, and the second FIRE leaves help.
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.waitForState(4);
		assertEquals(9, GameCanvas.previousState);
	}

	@Test
	public void e_aboutPagesWithTheVersionAndTheCheat() {
		open(3, 8);
		assertEquals("VERSION 1.0.0", GameCanvas.secondaryStrings[3]);
		// The top-left 120 by 20 box is where the cheat text appears, and it must start empty.
		assertEquals("no cheat text yet", 0, count(text(0, 0, 120, 20)));
		int[] cheat = { Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT };
		// The sequence UP, DOWN, LEFT, RIGHT is pressed three times over, 12 presses in all.
		for (int i = 0; i < 12; i++)
			Phone.press(cheat[i % 4]);
		assertTrue("CHEAT OK!!! shows", count(text(0, 0, 120, 20)) > 0);

		// Each 800 ms wait lets a page finish drawing before the capture. After two FIRE presses
		// the state is still 8, so the about pages number at least three.
		Phone.sleep(800);
		boolean[] page1 = text(0, 100, 240, 180);
		Phone.press(Phone.FIRE);
		Phone.sleep(800);
		boolean[] page2 = text(0, 100, 240, 180);
		Phone.press(Phone.FIRE);
		Phone.sleep(800);
		boolean[] page3 = text(0, 100, 240, 180);
		assertEquals(8, GameCanvas.state);
		assertFalse(Arrays.equals(page1, page2) || Arrays.equals(page2, page3));
		Phone.press(Phone.FIRE);
		Phone.waitForState(4);
	}

	@Test
	public void f_characterSelectByKeysAndTapsThenBackAndPlay() {
		open(0, 11);
		// The character select reads no key while its opening transition runs.
		Phone.waitFor("the opening transition", () -> !GameCanvas.transitionOut);
		assertEquals(0, MainMenu.selectedOption);
		// From selection 0: RIGHT gives 1, '6' gives 2, RIGHT wraps to 0, LEFT wraps to 2, and '4'
		// gives 1.
		int[] keys = { Phone.RIGHT, '6', Phone.RIGHT, Phone.LEFT, '4' };
		int[] chosen = { 1, 2, 0, 2, 1 };
		for (int i = 0; i < keys.length; i++) {
			Phone.press(keys[i]);
			assertEquals(chosen[i], MainMenu.selectedOption);
		}
		// Tapping a tile's x at y 40 selects that tile directly, whatever was selected before.
		int[] tiles = { 64, 132, 200 };
		for (int tile : new int[] { 0, 2, 1 }) {
			Phone.tap(tiles[tile], 40);
			assertEquals(tile, MainMenu.selectedOption);
		}
		assertEquals("HI-SCORE: ", GameCanvas.primaryStrings[22]);
		// On a fresh in-memory record store the high score is 1000.
		assertEquals(1000, MainMenu.highScore);
		assertTrue("the high score line shows", count(text(40, 300, 160, 20)) > 0);

		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForState(4);
		open(0, 11);
		Phone.waitFor("the opening transition", () -> !GameCanvas.transitionOut);
		// Selection 1 is the pilot that the final assert names.
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Phone.waitFor("play", () -> GameCanvas.state == 21);
		assertEquals("confirm leads to state 20", 20, GameCanvas.previousState);
		assertEquals("GAIA", MainMenu.characterNames[MainMenu.selectedOption]);
	}

	@Test
	public void g_musicFollowsTheStateAndStopsWhileHidden() {
		// The tests run in name order, so this one begins in play, where the previous test left
		// the game.
		assertEquals("the stage's track in play", Player.STARTED, Phone.playerState(1));
		assertNotEquals("the title's track stopped", Player.STARTED, Phone.playerState(0));

		// Showing any other Displayable hides the canvas. That pauses the game, stops track 1 and
		// freezes frameCount.
		GameCanvas.display.setCurrent(new Form(""));
		Phone.waitFor("the game to pause", () -> GameCanvas.paused);
		assertNotEquals(Player.STARTED, Phone.playerState(1));
		int frames = GameCanvas.frameCount;
		Phone.sleep(300);
		assertEquals("the loop rests while hidden", frames, GameCanvas.frameCount);

		// Making the game's canvas current again restarts the loop and the stage's track.
		GameCanvas.display.setCurrent(Device.instance);
		Phone.waitFor("the music to resume", () -> Phone.playerState(1) == Player.STARTED);
		assertFalse(GameCanvas.paused);
		assertTrue(GameCanvas.frameCount > frames);
	}

	/**
	 * From the main menu, moves up to the row and confirms it.
	 */
	private static void open(int row, int state) {
		// Up to four UP presses reach any of the four rows from any row, wrapping as needed. If
		// the row is never reached, FIRE confirms whatever row is selected, and the wait for the
		// state then times out.
		Phone.waitForState(4);
		for (int i = 0; i < 4 && OptionMenu.selectedRow != row; i++)
			Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.waitForState(state);
	}

	/**
	 * The text that scrolls in the main menu's bottom bar for the selected row.
	 */
	private static String helpLine() {
		try {
			// activeHelpIds maps each main menu row to an index into primaryStrings.
			java.lang.reflect.Field ids = MainMenu.class.getDeclaredField("activeHelpIds");
			ids.setAccessible(true);
			return GameCanvas.primaryStrings[((byte[]) ids.get(null))[OptionMenu.selectedRow]];
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Which pixels of the rectangle are text (white, the colour of all text here) in the next
	 * whole frame that the emulator's screen shows.
	 */
	private static boolean[] text(final int x, final int y, final int w, final int h) {
		// Repaints arrive on the emulator's thread. compareAndSet keeps only the first frame seen,
		// and the AtomicReference makes that frame visible to the waiting test thread.
		final AtomicReference<int[]> frame = new AtomicReference<int[]>();
		DisplayComponent screen = DeviceImpl.getEmulatorContext().getDisplayComponent();
		DisplayRepaintListener listener = image -> frame.compareAndSet(null,
				((BufferedImage) ((J2SEMutableImage) image).getImage()).getRGB(x, y, w, h, null, 0, w));
		screen.addDisplayRepaintListener(listener);
		Phone.waitFor("a frame", () -> frame.get() != null);
		// The listener is removed after the first frame, so later repaints cost nothing.
		screen.removeDisplayRepaintListener(listener);
		boolean[] white = new boolean[w * h];
		for (int i = 0; i < white.length; i++)
			white[i] = (frame.get()[i] & 0xFFFFFF) == 0xFFFFFF;
		return white;
	}

	/**
	 * Returns the number of white pixels in a mask from text.
	 */
	private static int count(boolean[] pixels) {
		int n = 0;
		for (boolean pixel : pixels)
			if (pixel)
				n++;
		return n;
	}
}
