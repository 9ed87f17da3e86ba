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
	 * Starts the game; rms is "memory" for a fresh phone or "file" to keep records between runs.
	 */
	static void start(String rms) {
		Headless.main(new String[] { "--appclassloader", "system", "--device", "VibratingDevice", "--propertiesjad",
				"target/MisterHachi.jad", "--rms", rms, "MisterHachi" });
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
	 * Waits until the loop has entered the state and run a few frames of it.
	 */
	static void waitForState(final int state) {
		waitFor("state " + state, new Condition() {
			public boolean holds() {
				return GameCanvas.state == state && !GameCanvas.initializing && GameCanvas.stateFrames > 3;
			}
		});
	}

	static void press(int keyCode) {
		Device.instance.keyPressed(keyCode);
		sleep(150);
		Device.instance.keyReleased(keyCode);
		sleep(100);
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
