// Stand-in for a phone's vibrator: MicroEmulator's devices never vibrate, this one says it did.
import org.microemu.EmulatorContext;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;

/**
 * MicroEmulator's resizable device at 240x320 whose vibrate prints the duration and reports that
 * the phone vibrated.
 */
public class VibratingDevice extends J2SEDevice {
	public void init(EmulatorContext context) {
		super.init(context, "org/microemu/device/resizable/device.xml");
		((DeviceDisplayImpl) getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, 240, 320));
	}

	public boolean vibrate(int duration) {
		System.out.println("vibrate " + duration + " ms");
		return true;
	}
}
