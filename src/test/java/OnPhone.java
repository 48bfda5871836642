import org.junit.After;
import org.microemu.MIDletBridge;

/** A test that runs the game on a phone, ending its game loop and waiting for the MIDlet to close afterwards. */
abstract class OnPhone {
	Phone phone;

	@After
	public void close() throws Exception {
		if (phone == null)
			return;
		// State -1 ends the game loop. A test that already exited the game skips this step.
		if (phone.state() != -1)
			phone.set("state", (byte) -1);
		// The next test's boot would race with this MIDlet's notifyDestroyed.
		phone.await("the MIDlet to close", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
	}
}
