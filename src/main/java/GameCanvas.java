/*
 * Runs the game on its own thread as a fixed-rate loop that sends each frame to MainMenu for
 * states below 20 and to ShooterGame for states from 20 up. A state asked for through requestState
 * takes effect at the top of the next loop pass: initState resets the per-state counters and calls
 * the handler's entry hook. Only after that are update and repaint run. The loop measures how many
 * frame periods have passed (frameSkip, at most 5) and adds that to stateTicks. drawFrame shows a
 * loading bar while Renderer.loading is set, and otherwise paints the handler's screen under a
 * 12-frame wipe. pause and resume switch the flag that stops updates and repaints.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas implements Runnable {
	/**
	 * The current state number; it also picks which handler runs it, MainMenu below 20 and
	 * ShooterGame from 20 up.
	 */
	static int state;
	private static int requestedState;
	static int previousState;
	private static int stateTicks;
	static int stateFrames;
	/**
	 * Set by requestState so that asking for the state already running still makes initState run
	 * again.
	 */
	private static boolean stateChangePending;
	/**
	 * True until the first initState returns, and again while each initState runs; drawFrame
	 * paints nothing while it is set.
	 */
	static boolean initializing = true;
	public static int frameCount;
	private static int frameSkip;
	private static long frameStart;
	private static long nextFrameTime;
	private static int fps = 30;
	/**
	 * The frame period in milliseconds, from integer division: at 15 fps it is 66 ms, not 66.67.
	 */
	private static int frameMillis = 1000 / fps;
	static Display display;
	public static boolean paused;
	private static boolean started;
	static boolean exiting = false;
	static byte language = 0;
	private static int[] stringTableSizes;
	static String[] langPath;
	static String[] primaryStrings;
	static String[] secondaryStrings;
	static String[] languageNames;
	static final int softKeyWidth;
	static final int softKeyHeight;
	static boolean transitionOut;
	static boolean transitionIn;
	static boolean transitionDone;
	static int transitionFrame;
	private static int progressBarHeight;
	private static int progressBarY;

	public GameCanvas() {
		System.gc();
		paused = false;
		frameCount = 0;
		started = false;
		MisterHachi.app.getAppProperty("MIDlet-Info-URL");
		System.gc();
		new Device();
	}

	public static void startDisplay() {
		System.gc();
		if (!started) {
			started = true;
			display = Display.getDisplay(MisterHachi.app);
			display.setCurrent(Device.instance);
			Device.colorCount = display.numColors();

			System.getProperty("microedition.platform");

			System.gc();
			return;
		}
		resume();
	}

	static {
		// Entry counts of the two per-language string tables; the arrays below are sized from
		// them.
		stringTableSizes = (new int[] { 62, 24 });
		langPath = (new String[] { "/lng" });
		primaryStrings = (new String[stringTableSizes[0]]);
		secondaryStrings = (new String[stringTableSizes[1]]);
		languageNames = (new String[] { "English", "Espa\u00f1ol" });
		softKeyWidth = Renderer.spriteInfo[10][3];
		softKeyHeight = Renderer.spriteInfo[10][4];
		progressBarHeight = Renderer.lineHeights[1] - 2;
		// Puts the loading bar's centre on y = 160, the same line the percentage text is centred
		// on.
		progressBarY = 160 - (progressBarHeight >> 1);
	}

	/**
	 * Recomputes the period; an fps of 0 would throw ArithmeticException from the division.
	 */
	static void setFps(int fps) {
		GameCanvas.fps = fps;
		frameMillis = 1000 / GameCanvas.fps;
	}

	public final void run() {
		System.gc();
		Renderer.init();
		Renderer.load();
		Renderer.reset();
		frameSkip = 1;
		nextFrameTime = System.currentTimeMillis();
		setFps(15);
		Sound.createPlayers();
		// Only queues state 1; the first loop pass sees stateChangePending and runs initState(1)
		// before any update.
		requestState(1);

		while (!exiting) {
			if (!paused) {
				try {
					if (stateChangePending || state != requestedState) {
						initState(requestedState);
						// Restarts the schedule so that time spent in initState is not counted as
						// missed frames.
						nextFrameTime = System.currentTimeMillis();
					}

					// States below 20 belong to MainMenu and those from 20 up to ShooterGame.
					// initState, drawFrame and resume use the same split.
					if (state < 20)
						MainMenu.update();
					else
						ShooterGame.update();

					Sound.playPending();
					stateTicks += frameSkip;
					stateFrames++;
				} catch (Exception e) {
				}

				// An exception from update is swallowed, so the frame is still counted and
				// repainted.
				frameCount++;
				Device.instance.repaint();
				Device.instance.serviceRepaints();
			}

			// number of frames elapsed since the last tick, capped at 5
			frameStart = System.currentTimeMillis();
			// For example, 200 ms past nextFrameTime with frameMillis 66 gives frameSkip 3.
			frameSkip = (int) ((frameStart - nextFrameTime) / frameMillis);

			if (frameSkip > 5)
				frameSkip = 5;

			// The loop is on time, so it spins with yield until a full period has passed and
			// counts exactly one frame.
			if (frameSkip == 0) {
				frameSkip = 1;

				while (System.currentTimeMillis() - nextFrameTime < frameMillis)
					Thread.yield();
			}

			try {
				Thread.sleep(5L);
			} catch (InterruptedException e) {
			}

			// Moves the schedule forward by the periods used. A backlog of more than 5 periods is
			// worked off 5 at a time over the following passes.
			nextFrameTime += frameSkip * frameMillis;
		}

		// Reached once exiting is set: the music stops and the MIDlet is destroyed.
		try {
			Sound.stopMusic();
			MisterHachi.app.destroyApp(true);
			MisterHachi.app.notifyDestroyed();
			MisterHachi.gameLoop = null;
		} catch (Exception e) {
		}

		MisterHachi.gameLoop = null;
	}

	/**
	 * Polls every 150 ms, for at most 1500 ms, while Sound.updating is set, then stops the
	 * music.
	 */
	static void pause() {
		// Setting paused stops updates and painting in run, but the loop keeps running its timing.
		paused = true;
		long startTime = System.currentTimeMillis();
		// wait for the music player to finish, but at most 1.5 seconds
		while (Sound.updating
				&& System.currentTimeMillis() - startTime < 1500L)
			try {
				Thread.sleep(150L);
			} catch (Exception e) {
			}
		Sound.stopMusic();
	}

	static void resume() {
		// Game states restart track 1 + ShooterGame.level; menu states above 3 restart track 0;
		// states 0 to 3 start no music.
		if (state >= 20)
			Sound.scheduleTrack((byte) (1 + ShooterGame.level), true, 0);
		else if (state > 3)
			Sound.scheduleTrack((byte) 0, true, 0);
		paused = false;
	}

	static void requestState(int state) {
		requestedState = state;
		stateChangePending = true;
	}

	private static void initState(int state) {
		transitionFrame = 0;
		transitionIn = false;
		transitionDone = false;

		try {
			System.gc();
			(new StringBuffer()).append("** Initializing State ")
					.append(state).toString();
			initializing = true;
			// Saves the outgoing state before it is overwritten.
			previousState = GameCanvas.state;
			requestedState = state;
			GameCanvas.state = state;
			stateFrames = 0;
			stateTicks = 0;
			stateChangePending = false;
			System.gc();

			if (state < 20)
				MainMenu.enter();
			else
				ShooterGame.onStateChange();

			(new StringBuffer()).append("** State ").append(state).append(
					" initialized").toString();
		} catch (Exception e) {
		}

		initializing = false;
		// States 22, 23 and 24 keep any pending key input across the switch; every other state
		// starts with cleared keys.
		if (state != 22 && state != 23 && state != 24)
			Device.clearKeys();
	}

	static void drawSoftKeys(int leftIcon, int rightIcon) {
		// Soft-key icons are hidden while any transition flag is set; -1 means no icon on that
		// side.
		if (!transitionOut && !transitionIn && !transitionDone) {
			if (leftIcon != -1)
				Renderer.drawFrame(leftIcon, 2, 318, 0, 0);
			if (rightIcon != -1)
				Renderer.drawFrame(rightIcon, 238, 318, 0, 0);
		}
	}

	static void drawFrame(Graphics g) {
		if (Renderer.loading) {
			Renderer.loadTicks++;
			// In state 1 the whole 240x320 screen is blacked out behind the bar.
			if (state == 1) {
				Renderer.setColor(0);
				Renderer.fillRect(0, 0, 240, 320);
			}
			// The gradient band is drawn only on the first loading tick; later ticks redraw just
			// the bar and text.
			if (Renderer.loadTicks == 1)
				Renderer.drawGradient(g, 0, 140, 240, 40, 0, 200);
			Renderer.setColor(0xffffff);
			Renderer.fillRect(0, 140, 240, 1);
			Renderer.fillRect(0, 180, 240, 1);
			Renderer.drawRect(78, progressBarY - 2, 83, progressBarHeight + 3);
			Renderer.setColor(0);
			Renderer.fillRect(80, progressBarY, 80, progressBarHeight);
			Renderer.setColor(0xff8800);
			// Renderer.totalCount must be nonzero while loading.
			Renderer.fillRect(80, progressBarY, (80 * Renderer.loadedCount)
					/ Renderer.totalCount, progressBarHeight);
			// The percentage is progress * 100 / 360: with 5 of 20 loaded, progress is 90 and the
			// text reads 25%.
			int progress = 360 * Renderer.loadedCount / Renderer.totalCount;
			g.setFont(Font.getFont(0, 1, 8));
			Renderer.setColor(0xff8800);
			g.drawString((new StringBuffer()).append(progress * 100 / 360)
					.append("%").toString(), 160
					- g.getFont().stringWidth((new StringBuffer())
							.append(progress * 100 / 360).append("%")
							.toString()), (160 - (g.getFont()
					.getBaselinePosition() >> 1))
					- 1, 0);
			// redraw the percentage in black over the filled part of the bar
			g.setClip(80, progressBarY, (80 * Renderer.loadedCount) / Renderer.totalCount,
					progressBarHeight);
			// The second pass draws the same text in black, clipped to the filled part of the bar,
			// so text over orange turns black.
			Renderer.setColor(0);
			g.drawString((new StringBuffer()).append(progress * 100 / 360)
					.append("%").toString(), 160
					- g.getFont().stringWidth((new StringBuffer())
							.append(progress * 100 / 360).append("%")
							.toString()), (160 - (g.getFont()
					.getBaselinePosition() >> 1))
					- 1, 0);
			// Restores a clip wide enough to cover the whole screen.
			g.setClip(0, 0, 320, 320);
			return;
		}
		// Nothing is painted while initState is switching handlers.
		if (initializing)
			return;
		if (state < 20)
			MainMenu.paint(g);
		else
			ShooterGame.render(g);
		if (transitionOut) {
			// xOffset runs from 0 to 220 over the 12 frames. The two black halves with
			// arrow-shaped edges start closed and slide apart, uncovering the screen;
			// transitionOut then clears itself.
			int xOffset = (240 * transitionFrame) / 12;
			Renderer.setColor(0);
			Renderer.fillRect(120 + xOffset, 0, 120, 320);
			Renderer.fillTriangle(xOffset, 0, 120 + xOffset, 0, 120 + xOffset, 160);
			Renderer.fillTriangle(xOffset, 320, 120 + xOffset, 320, 120 + xOffset,
					160);
			Renderer.fillRect(-xOffset, 0, 120, 320);
			Renderer.fillTriangle(120 - xOffset, 0, 240 - xOffset, 0, 120 - xOffset,
					160);
			Renderer.fillTriangle(120 - xOffset, 320, 240 - xOffset, 320,
					120 - xOffset, 160);
			if (++transitionFrame >= 12) {
				transitionOut = false;
				transitionFrame = 0;
			}
		} else if (transitionIn) {
			// Two arrow-shaped black panels start off-screen at both sides and close toward the
			// centre. transitionDone is set after 12 frames; transitionIn is not cleared here, so
			// it stays set until initState clears it.
			int xOffset = (240 * transitionFrame) / 12;
			Renderer.setColor(0);
			Renderer.fillRect(xOffset - 240, 0, 120, 320);
			Renderer.fillTriangle(xOffset - 120, 0, xOffset - 120, 320, xOffset, 160);
			Renderer.fillRect(360 - xOffset, 0, 120, 320);
			Renderer.fillTriangle(360 - xOffset, 0, 360 - xOffset, 320,
					240 - xOffset, 160);
			if (++transitionFrame >= 12)
				transitionDone = true;
		}
	}
}
