/*
 * Starts the phone, waits for state 1 once loading ends, presses fire, then checks state 2 arrives
 * within 100 frames on a 240x320 display.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void confirmSkipsTheSplashAfterTheLoadingBatch() {
		Phone.start();
		Phone.waitForState(1);
		assertTrue("the splash runs only after its banks are loaded", !Renderer.loading);
		// The fire press is what should move state 1 on to state 2.
		Phone.press(Phone.FIRE);
		Phone.waitForState(2);
		assertTrue("skipped, not timed out", GameCanvas.stateFrames < 100);
		assertEquals(240, Device.instance.getWidth());
		assertEquals(320, Device.instance.getHeight());
	}
}
