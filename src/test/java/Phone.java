import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's Headless runner, on the stand-in device that can
 * vibrate, and presses its keys as MicroEmulator's keypad does.
 */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	interface Condition {
		boolean holds();
	}

	/**
	 * Starts the game on a fresh phone: its records are kept in memory.
	 */
	static void start() {
		Headless.main(new String[] { "--appclassloader", "system", "--device", "VibratingDevice", "--propertiesjad",
				"target/MisterHachi.jad", "--rms", "memory", "MisterHachi" });
	}

	static void waitFor(String what, Condition condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + " (state " + GameCanvas.state + ")");
			sleep(20);
		}
	}

	/**
	 * Waits until the loop has entered the state and run a few frames of it, and the rows of its
	 * menu, if it shows one, have slid in: until then the menu reads no key.
	 */
	static void waitForState(final int state) {
		waitFor("state " + state, new Condition() {
			public boolean holds() {
				return GameCanvas.state == state && !GameCanvas.initializing && GameCanvas.stateFrames > 3
						&& menuAtRest();
			}
		});
	}

	private static boolean menuAtRest() {
		try {
			Field field = OptionMenu.class.getDeclaredField("slideOffsets");
			field.setAccessible(true);
			int[] offsets = (int[]) field.get(null);
			return offsets == null || offsets[offsets.length - 1] == 0;
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static void press(int keyCode) {
		Device.instance.keyPressed(keyCode);
		sleep(150);
		Device.instance.keyReleased(keyCode);
		sleep(100);
	}

	/**
	 * Taps the screen at x, y: the finger rests long enough for the loop to see it, then lifts.
	 */
	static void tap(int x, int y) {
		Device.instance.pointerPressed(x, y);
		sleep(150);
		Device.instance.pointerReleased(x, y);
		sleep(100);
	}

	/**
	 * The state of the player that Sound keeps for the track, -1 if it has none. Without a sound
	 * card MicroEmulator's MIDI player opens no sequencer, but its state still follows the calls
	 * made on it: REALIZED, STARTED after start, CLOSED after close.
	 */
	static int playerState(int track) {
		try {
			Field players = Sound.class.getDeclaredField("players");
			players.setAccessible(true);
			Player player = ((Player[]) players.get(null))[track];
			return player == null ? -1 : player.getState();
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Presses a key and holds it until the loop has read it (a key read once clears its bit), so a
	 * slow frame cannot miss it; gives up holding after two seconds.
	 */
	static void pressUntilRead(int keyCode) {
		int before = Device.keyState;
		Device.instance.keyPressed(keyCode);
		long end = System.currentTimeMillis() + 2000;
		while (Device.keyState != before && System.currentTimeMillis() < end)
			sleep(10);
		Device.instance.keyReleased(keyCode);
		sleep(100);
	}

	/**
	 * Starts the game on a fresh phone and plays into the first stage as a player does: skips the
	 * splash, English, sound on, PLAY, the first pilot.
	 */
	static void startPlay() {
		start();
		waitForState(1);
		pressUntilRead(FIRE);
		waitForState(2);
		pressUntilRead(FIRE);
		waitForState(3);
		pressUntilRead(FIRE);
		waitForState(4);
		pressUntilRead(FIRE);
		waitForState(11);
		// The character select reads no key while its opening transition runs.
		waitFor("the character select to open", new Condition() {
			public boolean holds() {
				return !GameCanvas.transitionOut;
			}
		});
		pressUntilRead(FIRE);
		waitForState(21);
	}

	/**
	 * Reads one of ShooterGame's private static fields.
	 */
	static Object game(String name) {
		try {
			Field field = ShooterGame.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static int gameInt(String name) {
		return ((Integer) game(name)).intValue();
	}

	static void setGameInt(String name, int value) {
		try {
			Field field = ShooterGame.class.getDeclaredField(name);
			field.setAccessible(true);
			field.setInt(null, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
