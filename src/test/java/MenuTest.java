/*
 * Boots the game in the emulator, presses keys as a player would, then reads cGame's static fields
 * by reflection to check the menu index, screen state, option flags and key bindings. Each test
 * starts a fresh MIDlet through Phone.boot or Phone.menu, and OnPhone's after-hook stops it. State
 * numbers follow Texts.screenTexts: 0 is the sound prompt, 1 the main menu, 7 help, 8 about, 9
 * options, 10 key binding and 18 the exit prompt.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Issue "Build and start": boot, main menu, help, about, options, keys and exit, as a player runs them. */
public class MenuTest extends OnPhone {
	/**
	 * A thread counts once for every stack frame of cGame.run it holds. The count lets a test see
	 * that resuming adds no game loop and that exiting removes one.
	 */
	static int gameThreads() {
		int n = 0;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement frame : stack)
				if (frame.getClassName().equals("cGame") && frame.getMethodName().equals("run"))
					n++;
		return n;
	}

	@Test
	public void bootShowsSplashesAndSoundPromptThenMenuAndResumesTheSameGame() throws Exception {
		phone = Phone.boot();
		Object[] images = (Object[]) phone.get("images");
		assertNotNull("menu picture", images[1]);
		assertNotNull("icon sheet", images[2]);
		// The sound prompt lists Yes at index 0 and No at index 1, so the cursor starts on No and
		// LEFT moves it to Yes.
		assertEquals("No is picked first", 1, phone.num("menuIndex"));
		phone.press(Phone.LEFT);
		assertEquals(0, phone.num("menuIndex"));
		phone.menuTo(1, Phone.FIRE);
		assertTrue("Yes turns sound on", phone.flag(0));
		// Five entries: Play, Options, Help, About and Exit.
		assertEquals(5, ((Vector<?>) phone.get("menuTexts")).size());

		Object game = phone.get("instance");
		int threads = gameThreads();
		// Pausing and restarting the MIDlet, as an incoming interruption would, must keep the same
		// canvas on screen and must not start a second game loop.
		MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
		MIDletBridge.getMIDletAccess(phone.midlet).startApp();
		// Gives startApp time to take effect before the checks run.
		Thread.sleep(300);
		assertSame(game, phone.get("instance"));
		assertSame(game, phone.display().getCurrent());
		assertEquals("no second game thread", threads, gameThreads());
	}

	@Test
	public void softKeyConfirmsTheSoundPromptWithNo() throws Exception {
		phone = Phone.boot();
		phone.menuTo(1, Phone.SOFT_LEFT);
		assertFalse(phone.flag(0));
	}

	@Test
	public void mainMenuWrapsAndHidesWhenIdle() throws Exception {
		phone = Phone.menu(false);
		phone.press(Phone.LEFT);
		// With five entries, LEFT from 0 wraps to 4 and RIGHT from 4 wraps back to 0.
		assertEquals("left wraps to exit", 4, phone.num("menuIndex"));
		phone.press(Phone.RIGHT);
		assertEquals("right wraps to play", 0, phone.num("menuIndex"));
		// Starting at 75 means the idle limit of 80 ticks is reached after a few frames.
		phone.set("stateTicks", (short) 75);
		phone.await("the idle title picture", () -> phone.num("stateTicks") >= 80);
		phone.press(Phone.RIGHT);
		assertTrue("a key brings the menu back", phone.num("stateTicks") < 80);
		// The RIGHT press only restores the menu, so the index stays 0.
		assertEquals("the waking key only wakes", 0, phone.num("menuIndex"));
	}

	@Test
	public void helpAndAboutPagesAdvanceAndGoBack() throws Exception {
		phone = Phone.menu(false);
		// Help is entry 2, two RIGHT presses from Play.
		phone.menuTo(7, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
		// The first text is the title, so help has three pages. Fire advances menuIndex through 1
		// and 2, and fire on the last page returns to the main menu.
		int pages = ((Vector<?>) phone.get("menuTexts")).size() - 1;
		for (int i = 1; i < pages; i++) {
			phone.press(Phone.FIRE);
			assertEquals(7, phone.state());
			assertEquals(i, phone.num("menuIndex"));
		}
		phone.menuTo(1, Phone.FIRE);

		// About is entry 3; the soft right key leaves it.
		phone.menuTo(8, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
		phone.menuTo(1, Phone.SOFT_RIGHT);
	}

	@Test
	public void optionsToggleSoundAndModeAndOpenKeys() throws Exception {
		phone = Phone.menu(false);
		phone.menuTo(9, Phone.RIGHT, Phone.FIRE);
		phone.press(Phone.FIRE);
		assertTrue("sound on", phone.flag(0));
		phone.press(Phone.FIRE);
		assertFalse("sound off", phone.flag(0));
		// DOWN moves from the sound entry to the mode entry. The corner colour is the normal-mode
		// background, checked before hard mode is switched on.
		phone.press(Phone.DOWN);
		assertEquals(0x000088, corner());
		phone.press(Phone.FIRE);
		assertTrue("hard mode", phone.flag(1));
		// Gives the game a frame to repaint the buffer with the hard-mode background.
		Thread.sleep(200);
		assertEquals("hard mode background", 12321913, corner());
		phone.menuTo(10, Phone.DOWN, Phone.FIRE);
		phone.press(Phone.SOFT_RIGHT);
		// Soft right does not leave the key screen while it is still waiting for bindings.
		assertEquals("keys waits for five keys", 10, phone.state());
		// Jumps straight back to options with the cursor on index 3, and fire there returns to the
		// main menu.
		phone.set("state", (byte) 9);
		phone.set("menuIndex", (byte) 3);
		phone.menuTo(1, Phone.FIRE);
	}

	/**
	 * Reads the top-left pixel of the game's off-screen buffer through reflection. The mask drops
	 * the alpha byte so that only RGB is compared.
	 */
	int corner() throws Exception {
		int[] rgb = new int[1];
		phone.call(phone.get("bufferImage"), "getRGB", rgb, 0, 1, 0, 0, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void keysAreBoundInTurnRefusingDuplicatesAndDriveTheMenus() throws Exception {
		phone = Phone.menu(false);
		phone.menuTo(9, Phone.RIGHT, Phone.FIRE);
		phone.menuTo(10, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		// Keys are bound in the order up, down, left, right, fire, and menuIndex points at the
		// next prompt. The first '1' binds up, and the second is refused because it is already
		// bound.
		phone.press('1');
		phone.press('1');
		assertEquals("a bound key is refused", 1, phone.num("menuIndex"));
		// Binding the fifth key returns to options (state 9).
		phone.menuTo(9, '7', '4', '6', '0');
		assertArrayEquals(new int[] { '1', '7', '4', '6', '0' }, new int[] { phone.num("keyUp"),
				phone.num("keyDown"), phone.num("keyLeft"), phone.num("keyRight"), phone.num("keyFire") });
		// The new bindings drive the options menu at once: '6' (right) moves 0 to 1, and '1' (up)
		// moves back to 0.
		phone.press('6');
		assertEquals("the new right key moves", 1, phone.num("menuIndex"));
		phone.press('1');
		assertEquals("the new up key moves", 0, phone.num("menuIndex"));
		phone.set("menuIndex", (byte) 3);
		// '0' is now the fire key, and pressing it on index 3 returns to the main menu.
		phone.menuTo(1, '0');
	}

	@Test
	public void exitPromptNoReturnsAndYesEndsTheMidlet() throws Exception {
		phone = Phone.menu(false);
		// Soft right on the main menu opens the exit prompt, and soft right on the prompt goes
		// back.
		phone.menuTo(18, Phone.SOFT_RIGHT);
		phone.menuTo(1, Phone.SOFT_RIGHT);
		// LEFT wraps from Play to Exit (4), and fire on it opens the prompt. RIGHT then fire on
		// the prompt returns to the menu.
		phone.menuTo(18, Phone.LEFT, Phone.FIRE);
		phone.menuTo(1, Phone.RIGHT, Phone.FIRE);
		int threads = gameThreads();
		phone.menuTo(18, Phone.SOFT_RIGHT);
		// Fire on the prompt's starting choice ends the game, so its loop thread goes away and the
		// state becomes -1.
		phone.press(Phone.FIRE);
		phone.await("the game thread to end", () -> gameThreads() == threads - 1);
		assertEquals(-1, phone.state());
	}

	@Test
	public void keyPressedMapsDeviceCodesAndBindingsToActions() throws Exception {
		phone = Phone.boot();
		// State 19 parks the loop so queued keys stay in place for popKey to read.
		phone.set("state", (byte) 19);
		Object canvas = phone.get("instance");
		// Each pair is a device code and the action expected from popKey. Soft keys (-6, -7) come
		// back as they are; the emulator's arrow and fire codes and the default digits 2, 8, 4, 6
		// and 5 become actions 1, 6, 2, 5 and 8; the unbound '9' comes back unchanged.
		int[][] cases = { { -6, -6 }, { -7, -7 }, { -1, 1 }, { -2, 6 }, { -3, 2 }, { -4, 5 }, { -5, 8 },
				{ '2', 1 }, { '8', 6 }, { '4', 2 }, { '6', 5 }, { '5', 8 }, { '9', '9' } };
		for (int[] c : cases) {
			// A size of -1 means the queue is empty, so each popKey returns only the key just
			// pressed.
			phone.set("keyQueueSize", -1);
			phone.call(canvas, "keyPressed", c[0]);
			assertEquals("key " + c[0], c[1], ((Integer) phone.call("cGame", "popKey")).intValue());
		}
		for (int i = 0; i < 6; i++)
			phone.call(canvas, "keyPressed", -5);
		// The size counts from -1, so 3 means four keys are held even though six were pressed.
		assertEquals("the queue holds four keys", 3, phone.num("keyQueueSize"));
	}
}
