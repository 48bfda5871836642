import org.junit.After;

/** A test that runs the game on a phone, ending its game loop afterwards. */
abstract class OnPhone {
	Phone phone;

	@After
	public void close() throws Exception {
		if (phone != null && phone.state() != -1)
			phone.set("state", (byte) -1);
	}
}
