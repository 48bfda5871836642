import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import javax.microedition.midlet.MIDlet;

/** Runs the built MIDlet jar in MicroEmulator (headless) and reads the game through its class loader. */
class Phone {
	/**
	 * Key codes sent to the display. Digit keys are sent as their characters, for example '1'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	final MIDlet midlet;
	final ClassLoader loader;

	private Phone(MIDlet midlet) {
		this.midlet = midlet;
		// The game's classes are loaded by the MIDlet's loader, so cGame must be looked up through
		// it and not through the test's loader.
		this.loader = midlet.getClass().getClassLoader();
	}

	/** Starts a new MIDlet and waits for the boot sound prompt. */
	static Phone boot(String... options) throws Exception {
		// The MIDlet of the previous test can still be current, so the wait below ignores it.
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		// Options go first and the jar path last, as Headless.main receives them.
		String[] args = java.util.Arrays.copyOf(options, options.length + 1);
		args[options.length] = System.getProperty("midlet.jar", "target/simbad.jar");
		Headless.main(args);
		long end = System.currentTimeMillis() + 20000;
		while (MIDletBridge.getCurrentMIDlet() == null || MIDletBridge.getCurrentMIDlet() == before) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the MIDlet did not start");
			Thread.sleep(50);
		}
		Phone phone = new Phone(MIDletBridge.getCurrentMIDlet());
		// State 0 is the sound prompt. Keys are only sent once it has run at least 8 ticks.
		phone.await("the sound prompt", () -> phone.state() == 0 && phone.num("stateTicks") >= 8);
		return phone;
	}

	/** Boots and answers the sound prompt, ending on the main menu. */
	static Phone menu(boolean sound) throws Exception {
		Phone phone = boot();
		// The prompt opens on No: LEFT moves to Yes, and RIGHT ends on No.
		phone.menuTo(1, sound ? LEFT : RIGHT, FIRE);
		return phone;
	}

	/** Starts a level from the main menu the way a player does: Campaign, then the story for level 1,
	 * or the resume prompt's Continue for a saved level; then fire through the level's intro. */
	static Phone play(int level, boolean hard) throws Exception {
		Phone phone = menu(false);
		((boolean[]) phone.get("options"))[1] = hard;
		if (level > 1) {
			// A saved level of -1 means no saved game. A saved level of 0 with a step makes
			// Campaign ask, and Continue starts at that step's level.
			phone.set(hard ? "savedLevelB" : "savedLevelA", (byte) 0);
			phone.set(hard ? "savedStepB" : "savedStepA", (byte) level);
		}
		phone.menuTo(2, FIRE);
		phone.press(FIRE);
		phone.await("the story or resume prompt", () -> phone.state() == 3 || phone.state() == 4);
		// FIRE pages through the story, or picks Continue, which the resume prompt offers first.
		while (phone.state() != 11)
			phone.press(FIRE);
		phone.awaitState(12);
		// The first key after the level clears the queue is dropped, so one FIRE may not be
		// enough.
		phone.fireUntil(13);
		return phone;
	}

	Object player() throws Exception {
		return get("player");
	}

	/** The player's or another object's position: {x, y}. */
	static int[] pos(Object object) throws Exception {
		Object p = get(object, "pos");
		return new int[] { num(p, "x"), num(p, "y") };
	}

	static void moveTo(Object object, int x, int y) throws Exception {
		Object p = get(object, "pos");
		set(p, "x", x);
		set(p, "y", y);
	}

	/** The first object of the given kind, or null. */
	Object find(int kind) throws Exception {
		for (Object o : (Object[]) get("objects"))
			if (o != null && num(o, "grp") == kind)
				return o;
		return null;
	}

	Class<?> type(String name) throws ClassNotFoundException {
		return Class.forName(name, true, loader);
	}

	static Field field(Class<?> type, String name) throws NoSuchFieldException {
		// Game fields are private, so access must be opened before reading or writing them.
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	Object get(String name) throws Exception {
		// Game fields are read as static fields of cGame. Values are boxed, and num() unboxes any
		// Number.
		return field(type("cGame"), name).get(null);
	}

	void set(String name, Object value) throws Exception {
		field(type("cGame"), name).set(null, value);
	}

	static Object get(Object target, String name) throws Exception {
		return field(target.getClass(), name).get(target);
	}

	static void set(Object target, String name, Object value) throws Exception {
		field(target.getClass(), name).set(target, value);
	}

	int num(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	static int num(Object target, String name) throws Exception {
		return ((Number) get(target, name)).intValue();
	}

	int state() throws Exception {
		return num("state");
	}

	boolean flag(int index) throws Exception {
		return ((boolean[]) get("options"))[index];
	}

	/** Calls a method of the game (static when target is a class name) by name and argument count. */
	Object call(Object target, String name, Object... args) throws Exception {
		// Methods are matched only by name and argument count, and the first match is called.
		// Arguments are unboxed by reflection.
		Class<?> type = target instanceof String ? type((String) target) : target.getClass();
		for (Method m : type.getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				try {
					return m.invoke(target instanceof String ? null : target, args);
				} catch (java.lang.reflect.InvocationTargetException e) {
					// Passes on the game's own exception in place of the reflection wrapper.
					throw (Exception) e.getCause();
				}
			}
		throw new NoSuchMethodException(name);
	}

	Object point(int x, int y) throws Exception {
		java.lang.reflect.Constructor<?> c = type("Point2D").getDeclaredConstructor(int.class, int.class);
		c.setAccessible(true);
		return c.newInstance(x, y);
	}

	DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** A key pressed and released on the phone, with time for the game to take it. */
	void press(int key) throws Exception {
		display().keyPressed(key);
		display().keyReleased(key);
		// 250 ms gives the loop time to read the key before the next press.
		Thread.sleep(250);
	}

	/** Presses the keys in turn and waits for the screen they lead to. */
	void menuTo(int state, int... keys) throws Exception {
		for (int key : keys)
			press(key);
		awaitState(state);
	}

	/** A key held down for the given time (gameplay reads held keys). */
	void hold(int key, long millis) throws Exception {
		display().keyPressed(key);
		Thread.sleep(millis);
		display().keyReleased(key);
		// The wait after release stops the next hold or tap from running into this one.
		Thread.sleep(120);
	}

	/** Gameplay reads the held key once a frame: a short hold. */
	void tap(int key) throws Exception {
		hold(key, 200);
	}

	/** Presses fire until the game reaches the state (after a cleared queue the first key is dropped). */
	void fireUntil(int state) throws Exception {
		// The check itself presses FIRE, so keys keep coming about every 270 ms until the state is
		// reached or 20 s pass.
		await("state " + state, () -> {
			press(FIRE);
			return state() == state;
		});
	}

	interface Check {
		boolean ok() throws Exception;
	}

	void await(String what, Check check) throws Exception {
		await(what, check, 20000);
	}

	void await(String what, Check check, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// The check runs before any sleep, so a condition that already holds returns at once.
		while (!check.ok()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + " (state " + state() + ")");
			Thread.sleep(20);
		}
	}

	void awaitState(int state) throws Exception {
		await("state " + state, () -> state() == state);
		// The extra 150 ms lets the new screen settle before the next key is sent.
		Thread.sleep(150);
	}
}
