/*
 * Full-screen canvas that turns platform events into static state the game loop polls. Key presses
 * set and releases clear bits in keyState, and pointer events record a position plus a state: 0
 * none, 1 pressed, 2 dragged. paint binds the Graphics to Renderer before GameCanvas draws a
 * frame, and visibility changes pause or resume GameCanvas. consumeKey, isPointerInRect and
 * isSoftKeyPressed can clear what they report, so one press is acted on once.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Device extends Canvas {
	public static Device instance = null;
	static int colorCount;
	static boolean vibrationEnabled = true;
	static boolean vibrateSupported = false;
	/**
	 * Seeded with 0, so every run draws the same sequence.
	 */
	public static Random random = new Random(0L);
	// one bit per key, indexed by the key numbers passed to consumeKey
	static int keyState;
	private static boolean pointerSupported = false;
	static float pointerX;
	static float pointerY;
	private static int pointerState = 0;

	static int randomInRange(int min, int max) {
		return min + (random.nextInt() % Math.abs((max + 1) - min));
	}

	static int randomBelow(int max) {
		if (max < 0)
			return random.nextInt() % -max;
		return Math.abs(random.nextInt()) % max;
	}

	public Device() {
		instance = this;
		// Pointer input counts only when both press and motion events are supported; otherwise
		// every pointer query returns false.
		pointerSupported = hasPointerEvents() && hasPointerMotionEvents();
		setFullScreenMode(true);
	}

	public final void paint(Graphics g) {
		try {
			Renderer.bind(g);
			try {
				GameCanvas.drawFrame(g);
			} catch (Exception e) {
			}

			// After the frame, the clip is widened to 260x340 and black strips cover everything
			// below y 320 and right of x 240. This masks drawing outside the 240x320 play area,
			// even when drawFrame threw.
			g.setClip(0, 0, 260, 340);
			Renderer.setColor(0);
			Renderer.fillRect(0, 320, 245, 20);
			Renderer.fillRect(240, 0, 20, 325);
			return;
		} catch (Exception e) {
		}
	}

	static void clearKeys() {
		keyState = 0;
	}

	public final void keyPressed(int keyCode) {
		// getGameAction may throw for an unmapped code; gameAction then stays 0, which matches no
		// action below.
		int gameAction = 0;
		try {
			gameAction = getGameAction(keyCode);
		} catch (Exception e) {
		}

		// Soft keys, '#', '*' and digits are tested before game actions, so a digit that also maps
		// to an action sets only its own bit. For example, keyCode 50 ('2') sets 0x800, bit 11.
		// Game actions use bits 0 to 4: UP, DOWN, LEFT, RIGHT, FIRE.
		if (keyCode == -6) {
			keyState |= 0x20;
			return;
		}
		if (keyCode == -7) {
			keyState |= 0x40;
			return;
		}
		if (keyCode == 35) {
			keyState |= 0x80;
			return;
		}
		if (keyCode == 42) {
			keyState |= 0x100;
			return;
		}
		if (keyCode == 48) {
			keyState |= 0x200;
			return;
		}
		if (keyCode == 49) {
			keyState |= 0x400;
			return;
		}
		if (keyCode == 50) {
			keyState |= 0x800;
			return;
		}
		if (keyCode == 51) {
			keyState |= 0x1000;
			return;
		}
		if (keyCode == 52) {
			keyState |= 0x2000;
			return;
		}
		if (keyCode == 53) {
			keyState |= 0x4000;
			return;
		}
		if (keyCode == 54) {
			keyState |= 0x8000;
			return;
		}
		if (keyCode == 55) {
			keyState |= 0x10000;
			return;
		}
		if (keyCode == 56) {
			keyState |= 0x20000;
			return;
		}
		if (keyCode == 57) {
			keyState |= 0x40000;
			return;
		}

		if (keyCode > 53) {
			if (keyCode < 57)
				return;
		}

		if (gameAction == 1) {
			keyState |= 1;
			return;
		}
		if (gameAction == 6) {
			keyState |= 2;
			return;
		}
		if (gameAction == 2) {
			keyState |= 4;
			return;
		}
		if (gameAction == 5) {
			keyState |= 8;
			return;
		}
		if (gameAction == 8)
			keyState |= 0x10;
	}

	/**
	 * Mirrors keyPressed, except no release branch exists for '0' (48). Its bit 0x200 is cleared
	 * only by consumeKey or clearKeys.
	 */
	public final void keyReleased(int keyCode) {
		int gameAction = getGameAction(keyCode);

		if (keyCode == -6) {
			keyState &= ~0x20;
			return;
		}
		if (keyCode == -7) {
			keyState &= ~0x40;
			return;
		}
		if (keyCode == 35) {
			keyState &= ~0x80;
			return;
		}
		if (keyCode == 42) {
			keyState &= ~0x100;
			return;
		}
		if (keyCode == 49) {
			keyState &= ~0x400;
			return;
		}
		if (keyCode == 50) {
			keyState &= ~0x800;
			return;
		}
		if (keyCode == 51) {
			keyState &= ~0x1000;
			return;
		}
		if (keyCode == 52) {
			keyState &= ~0x2000;
			return;
		}
		if (keyCode == 53) {
			keyState &= ~0x4000;
			return;
		}
		if (keyCode == 54) {
			keyState &= ~0x8000;
			return;
		}
		if (keyCode == 55) {
			keyState &= ~0x10000;
			return;
		}
		if (keyCode == 56) {
			keyState &= ~0x20000;
			return;
		}
		if (keyCode == 57) {
			keyState &= ~0x40000;
			return;
		}
		if (gameAction == 1) {
			keyState &= ~1;
			return;
		}
		if (gameAction == 6) {
			keyState &= ~2;
			return;
		}
		if (gameAction == 2) {
			keyState &= ~4;
			return;
		}
		if (gameAction == 5) {
			keyState &= ~8;
			return;
		}
		if (gameAction == 8)
			keyState &= ~0x10;
	}

	/**
	 * key is a bit number: 4 tests FIRE (0x10), 5 the left soft key (0x20). With consume set, a
	 * found bit is cleared by the XOR, so the next call returns false until the key is pressed
	 * again.
	 */
	static boolean consumeKey(byte key, boolean consume) {
		boolean pressed;
		if ((pressed = (keyState & (1 << key)) != 0) && consume)
			keyState ^= 1 << key;
		return pressed;
	}

	protected final void hideNotify() {
		GameCanvas.pause();
	}

	protected final void showNotify() {
		GameCanvas.resume();
	}

	protected final void pointerPressed(int x, int y) {
		pointerState = 1;
		pointerX = x;
		pointerY = y;
	}

	protected final void pointerDragged(int x, int y) {
		pointerState = 2;
		pointerX = x;
		pointerY = y;
	}

	protected final void pointerReleased(int x, int y) {
		pointerState = 0;
		pointerX = -1F;
		pointerY = -1F;
	}

	/**
	 * Reports a held press, or a drag when allowDrag is set, and clears nothing.
	 */
	static boolean isPointerHeld(boolean down, boolean allowDrag) {
		return (pointerState == 1 || pointerState == 2 && allowDrag)
				&& pointerSupported;
	}

	static boolean isPointerInRect(int left, int top, int right, int bottom,
			boolean down, boolean allowDrag) {
		// Only a fresh press (state 1) counts, with exclusive bounds. A hit resets the state to 0,
		// so a second query during the same press fails.
		boolean result = pointerState == 1 && pointerSupported ? pointerX > (float) left
				&& pointerX < (float) right
				&& pointerY > (float) top && pointerY < (float) bottom
				: false;
		if (result)
			pointerState = 0;
		return result;
	}

	static boolean isSoftKeyPressed(int keyIndex, boolean down) {
		boolean result = false;

		// Key 0 is the box at the bottom-left, key 1 the box at the bottom-right ending at x 240.
		// Each is softKeyWidth wide and rises softKeyHeight from y 320. A press or a drag both
		// count.
		if (pointerSupported && pointerState != 0) {
			if (keyIndex == 0 && pointerX > 1.0F
					&& pointerX < (float) GameCanvas.softKeyWidth
					&& pointerY > (float) (320 - GameCanvas.softKeyHeight)
					&& pointerY < 320F)
				result = true;

			if (keyIndex == 1 && pointerX > (float) (240 - GameCanvas.softKeyWidth)
					&& pointerX < 240F
					&& pointerY > (float) (320 - GameCanvas.softKeyHeight)
					&& pointerY < 320F)
				result = true;
		}

		if (result)
			pointerState = 0;
		return result;
	}

	static void initVibration() {
		// vibrate(0) vibrates nothing and returns whether the display supports vibration;
		// GameCanvas.display must already be set.
		vibrateSupported = GameCanvas.display.vibrate(0);
	}

	static void vibrate(int duration) {
		try {
			if (vibrateSupported && vibrationEnabled)
				GameCanvas.display.vibrate(duration);
		} catch (Exception e) {
		}
	}
}
