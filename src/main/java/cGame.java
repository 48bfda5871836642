/*
 * Runs the whole game on one Canvas as a numbered state machine: run calls updateAndDraw about
 * every 90 ms to draw into an off-screen buffer, and paint copies that buffer to the screen and
 * adds per-state overlays. Key presses become internal codes in a four-slot queue that each state
 * drains with popKey, while play also reads the held key through lastKey. Settings, bests for two
 * modes, saved progress and key bindings persist as decimal-text records whose ids follow
 * saveSection's write order. Levels are read in four sections over successive ticks of state 11,
 * and all game state lives in shared static fields.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Runnable supplies the game loop body; PlayerListener lets a music player report its end of media
 * so a locked track can release musicLock.
 */
public class cGame extends Canvas implements Runnable, PlayerListener
{
	/**
	 * Used only to call destroyApp once run leaves its loop.
	 */
	static Simbad app;
	/**
	 * Registered as the listener of every music Player that startMusic creates.
	 */
	static cGame instance;
	/**
	 * Current screen number. setState changes it, except in state 18, which writes -1 directly to
	 * stop run. In state 13 key presses also update lastKey, and the run loop counts elapsedTicks.
	 */
	static byte state;
	/**
	 * One level of history for goBack. setState overwrites it on every change, so going back from
	 * state 10 to 9 leaves previousState at 10.
	 */
	static byte previousState;
	static Random random = null;
	static RecordStore recordStore = null;
	/**
	 * Slot 0 is the sound-on flag checked by playTrack. Slot 1 selects the second mode, which
	 * switches the colours, the first level file and the alt score tables.
	 */
	static boolean[] options;
	/**
	 * Per-level bests for the normal mode, indexed by currentLevel - 1. A -1 in bestScores marks a
	 * level never finished, and state 6 uses that to lock its entry.
	 */
	static short[] bestScores;
	/**
	 * 999 means no time is recorded, so any real time is smaller.
	 */
	static short[] bestTimes;
	/**
	 * Counted from the loaded bestScores entries that are not -1, and reset to 0 when a new game
	 * is started.
	 */
	static byte scoredCount;
	/**
	 * Same layout as bestScores and bestTimes, used when options[1] is set.
	 */
	static short[] altBestScores;
	static short[] altBestTimes;
	static byte altScoredCount;
	/**
	 * Holds -10000 when there is no key. popKey stores each dequeued key here, and in state 13 it
	 * holds the last pressed key until keyReleased clears it.
	 */
	static int lastKey;
	/**
	 * Fixed four-slot queue. keyQueueSize is the index of the last filled slot, so -1 means empty
	 * and 3 means full.
	 */
	static int[] keyQueue;
	static int keyQueueSize;
	/**
	 * Raw device codes bound to the five actions. keyPressed rewrites a matching code to 1, 6, 2,
	 * 5 or 8 (up, down, left, right, fire), the same values as the Canvas game action constants.
	 */
	static int keyUp;
	static int keyDown;
	static int keyLeft;
	static int keyRight;
	static int keyFire;
	/**
	 * Texts for the current state, loaded with the state number as index. setState drops them so
	 * the next state loads its own.
	 */
	static Vector menuTexts;
	/**
	 * Loaded on the first level load and kept afterwards; states 14 and 16 read their labels from
	 * it.
	 */
	static Vector hudTexts = null;
	/**
	 * Slot n holds /res/im<n>.png once it is loaded. Every drawing method skips null slots.
	 */
	static Image[] images;
	/**
	 * World point shown at the screen centre, kept inside the world limits by clampCamera.
	 * cameraPrev holds its value from before the last clamp.
	 */
	static Point2D camera;
	static Point2D cameraPrev;
	static Graphics bufferGraphics = null;
	static Image bufferImage;
	static Graphics backGraphics = null;
	static Image backImage;
	/**
	 * Toggles between 0 and 1 each frame, so the goal marker and the pulse alternate between black
	 * and white.
	 */
	static byte blinkPhase = 0;
	/**
	 * When false, updateAndDraw is told not to redraw and run does not call repaint.
	 */
	static boolean renderEnabled = true;
	static Player music;
	static byte musicTrack = -1;
	/**
	 * A state redraws the buffer only while this is set, and clears it after drawing. setState
	 * sets it so each new state draws at once.
	 */
	static boolean repaintNeeded = true;
	/**
	 * Frames since the last setState. updateAndDraw raises it only up to 10, and states 1, 12, 14
	 * and 17 add their own increments to count beyond that.
	 */
	static short stateTicks = 0;
	/**
	 * Selected item of the current menu. State 12 reuses it as a flag: -1 before the level
	 * description, 1 to draw the description once, and 0 after.
	 */
	static byte menuIndex = 0;
	/**
	 * 1 when play follows the saved progress, 0 when a level is replayed from the records list in
	 * state 6. State 14 picks where to go next from it.
	 */
	static byte levelMode;
	/**
	 * Progress for the normal mode. The level field is -1 when there is no saved game, and the
	 * step field is the level number to resume at. The B pair serves options[1].
	 */
	static byte savedLevelA;
	static byte savedStepA;
	static byte savedLevelB;
	static byte savedStepB;
	/**
	 * Copied into savedLevelA or savedLevelB, and also used as a sprite frame on the
	 * level-complete screen.
	 */
	static byte pendingLevel;
	/**
	 * 1-based level number. It is used in resource file names and, minus 1, as the index into the
	 * best tables and level texts.
	 */
	static byte currentLevel;
	static String levelTitle = "";
	/**
	 * Whole seconds of play, counted by run each time msAccum passes 1000 ms while in state 13.
	 */
	static short elapsedTicks;
	static short score;
	/**
	 * Milliseconds the last frame took, work plus sleep.
	 */
	static long frameDelta;
	static cWorld world;
	static cObject player;
	static cObject boss;
	static cObject[] objects;
	static Point2D goal;
	/**
	 * Animation tables per object kind, indexed [kind][animation] and, for sizes and offsets,
	 * [frame][0 or 1]. loadAnimation fills them and unloadLevel drops them.
	 */
	static byte[][] frameCounts;
	static byte[][][][] frameSizes;
	static int[][][][] frameOffsets;
	static int screenWidth;
	static int screenHeight;
	/**
	 * Widths of the left/right bands and the top/bottom bands that drawBorder paints around the
	 * play area.
	 */
	static int offsetX;
	static int offsetY;
	/**
	 * Milliseconds gathered toward the next whole second; framesThisSecond counts the frames in
	 * that span.
	 */
	static int msAccum = 0;
	static byte framesThisSecond = 0;
	/**
	 * Softkey and title strings, decoded on first draw and cached.
	 */
	static String titleText = null;
	static String subtitleText = null;
	static String labelText = null;
	static byte labelWidth = 0;
	/**
	 * Set to 1 while track 9, 10 or 11 plays. playTrack then ignores every request until
	 * playerUpdate sees that track's end of media.
	 */
	static byte musicLock = 0;
	/**
	 * Loading bar state. A value of -1 in barStep and barWidth asks drawLoading to recompute them.
	 */
	static short barProgress = 0;
	static short barStep = -1;
	static short barWidth = -1;
	/**
	 * Open from section 1 to section 4 of loadLevel, which read it in turn.
	 */
	static InputStream levelStream = null;
	/**
	 * Next free slot in objects while a level loads.
	 */
	static byte objectIndex;

	/**
	 * Seeds the shared Random from the hash of the current time and records the MIDlet and this
	 * canvas for the static methods. Any failure is swallowed.
	 */
	public cGame(Simbad midlet)
	{
		try
		{
			Calendar calendar = Calendar.getInstance();
			random = new Random(calendar.getTime().hashCode());
			app = midlet;
			instance = this;
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Must run before any drawing. It sizes the key queue, creates the full-screen off-screen
	 * images from the canvas size, and derives the border widths used by drawBorder.
	 */
	final void initBuffers()
	{
		keyQueue = new int[4];
		keyQueueSize = -1;
		screenWidth = getWidth();
		screenHeight = getHeight();
		// The layout is centred on a 176x176 area. On a 240-wide screen marginX is 32; on screens
		// smaller than 176 the margin is clamped to 0.
		int marginX = (screenWidth - 176) / 2;
		int marginY = (screenHeight - 176) / 2;
		if (marginX < 0)
			marginX = 0;
		if (marginY < 0)
			marginY = 0;
		offsetX = marginX;
		// The top band is 20 pixels deeper than the centring margin; on a 176x208 screen this
		// gives offsetX 0 and offsetY 36.
		offsetY = 20 + marginY;
		// Every state draws into this image, and paint copies it to the screen.
		bufferImage = Image.createImage(screenWidth, screenHeight);
		bufferGraphics = bufferImage.getGraphics();
		backImage = Image.createImage(screenWidth, screenHeight);
		backGraphics = backImage.getGraphics();
	}

	/**
	 * Game loop: each pass runs one tick, repaints, then sleeps so the pass lasts about 90 ms.
	 * When state becomes -1 it unloads the level, frees image 10 and ends the MIDlet.
	 */
	public final void run()
	{
		initBuffers();
		while (state != -1)
		{
			long frameStart = System.currentTimeMillis();
			try
			{
				// Exceptions from a tick are dropped so one bad frame does not stop the loop.
				updateAndDraw(bufferGraphics, renderEnabled);
			}
			catch (Exception e)
			{
			}
			if (renderEnabled)
				repaint();
			blinkPhase += 1;
			if (blinkPhase > 1)
				blinkPhase = 0;
			long workEnd = System.currentTimeMillis();
			long sleepTime;
			// Pads each frame to 90 ms: 30 ms of work is followed by 60 ms of sleep, while 120 ms
			// of work gets no sleep.
			if ((sleepTime = workEnd - frameStart) < 90L)
				sleepTime = 90L - sleepTime;
			else
				sleepTime = 0L;
			try
			{
				if (sleepTime > 0L)
					Thread.sleep(sleepTime);
			}
			catch (Exception e)
			{
			}
			// With 30 ms of work and 60 ms of sleep, frameDelta is 90.
			frameDelta = sleepTime + workEnd - frameStart;
			msAccum = ((int)(msAccum + frameDelta));
			// At 90 ms per frame the sum passes 1000 on the twelfth frame (1080). The overflow is
			// dropped when msAccum resets, so each counted second spans about 1080 ms at that
			// rate.
			if (msAccum < 1000)
			{
				framesThisSecond = ((byte)(framesThisSecond + 1));
			}
			else
			{
				msAccum = 0;
				framesThisSecond = 0;
				if (state == 13)
					elapsedTicks = ((short)(elapsedTicks + 1));
			}
		}
		try
		{
			unloadLevel();
			unloadImage(10);
			app.destroyApp(false);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Shifting left then unsigned right clears the sign bit, so the result lies in 0..bound-1.
	 * bound must be positive.
	 */
	static final int randomInt(int bound)
	{
		return (random.nextInt() << 1 >>> 1) % bound;
	}

	/**
	 * Moves the camera to the given point after saving the old camera in cameraPrev. It then
	 * clamps each axis between the world's half-view size and its limit, so the view never shows
	 * past the world edge.
	 */
	static final void clampCamera(int worldX, int worldY)
	{
		cameraPrev.setPosition(camera);
		camera.setPosition(worldX, worldY);
		// The tests use the requested coordinates; a point left of halfWidth gets x equal to
		// halfWidth.
		if (worldX < world.halfWidth)
			camera.x = world.halfWidth;
		if (worldY < world.halfHeight)
		{
			camera.y = world.halfHeight;
		}
		if (worldX > world.limitX)
		{
			camera.x = world.limitX;
		}
		if (worldY > world.limitY)
		{
			camera.y = world.limitY;
		}
	}

	/**
	 * World to screen: subtract the camera and add half the screen. With the camera at (300, 200)
	 * on a 176x208 screen, (310, 190) maps to (98, 94). It returns a new point and leaves the
	 * argument unchanged.
	 */
	static final Point2D toScreen(Point2D worldPoint)
	{
		Point2D screenPoint = new Point2D(worldPoint);
		screenPoint.x -= camera.x;
		screenPoint.y -= camera.y;
		screenPoint.x += (screenWidth >> 1);
		screenPoint.y += (screenHeight >> 1);
		return screenPoint;
	}

	/**
	 * Same mapping as toScreen, for raw coordinates.
	 */
	static final Point2D toScreenXY(int worldX, int worldY)
	{
		Point2D screenPoint = new Point2D(worldX, worldY);
		screenPoint.x -= camera.x;
		screenPoint.y -= camera.y;
		screenPoint.x += (screenWidth >> 1);
		screenPoint.y += (screenHeight >> 1);
		return screenPoint;
	}

	/**
	 * Sets every saved value to its default, then overwrites them from the record store.
	 * loadRecords reads in record order, so when a record is missing or unreadable, the fields
	 * from that record on keep their defaults.
	 */
	static final void loadAll()
	{
		try
		{
			options = new boolean[2];
			int j;
			for (j = 0; j < 2; j += 1)
				options[j] = false;
			scoredCount = 0;
			bestScores = new short[10];
			bestTimes = new short[10];
			for (j = 0; j < 10; j += 1)
			{
				bestScores[j] = -1;
				// A -1 score and a 999 time are the empty entries: any finished score is larger
				// and any time smaller, so the first result always replaces them.
				bestTimes[j] = 999;
			}
			altScoredCount = 0;
			altBestScores = new short[10];
			altBestTimes = new short[10];
			for (j = 0; j < 10; j += 1)
			{
				altBestScores[j] = -1;
				altBestTimes[j] = 999;
			}
			savedLevelA = -1;
			savedStepA = 1;
			savedLevelB = -1;
			savedStepB = 1;
			// The default bindings are the keypad digits 2, 8, 4, 6 and 5.
			keyUp = KEY_NUM2;
			keyDown = KEY_NUM8;
			keyLeft = KEY_NUM4;
			keyRight = KEY_NUM6;
			keyFire = KEY_NUM5;
			// Opening creates the store if it does not exist.
			openStore();
			try
			{
				loadRecords();
			}
			catch (Exception e)
			{
			}
			closeStore();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Opens or creates the store. A failure is swallowed and leaves recordStore as it was.
	 */
	static final void openStore()
			throws Exception
	{
		try
		{
			recordStore = RecordStore.openRecordStore("SimbadO", true);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Any failure, including recordStore being null, is swallowed.
	 */
	static final void closeStore()
			throws Exception
	{
		try
		{
			recordStore.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Removes the whole store so the next writes start again from record id 1. listRecordStores
	 * returns null when this MIDlet has no stores.
	 */
	static final void deleteStore()
			throws Exception
	{
		try
		{
			if (RecordStore.listRecordStores() != null)
				RecordStore.deleteRecordStore("SimbadO");
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Writes the store in parts that must run in the order 1, 2, 3, 4. Part 1 deletes and reopens
	 * the store, parts 2 and 3 append, and part 4 appends and closes. Record ids then run 1-2 for
	 * options, 3-22 for normal scores and times, 23-42 for second-mode scores and times, and 43-51
	 * for progress and bindings, the ids loadRecords expects. Part 0 does nothing.
	 */
	static final void saveSection(int section)
			throws Exception
	{
		switch (section)
		{
			case 0:
				break;
			case 1:
				byte[] bytes;
				int j;
				// Recreating the store resets the record ids, so the two option records get ids 1
				// and 2.
				deleteStore();
				openStore();
				for (j = 0; j < 2; j += 1)
				{
					// Each value is stored as decimal text; true becomes "1".
					bytes = ("" + (options[j] ? 1 : 0)).getBytes();
					recordStore.addRecord(bytes, 0, bytes.length);
				}
				break;
			case 2:
				for (j = 0; j < 10; j += 1)
				{
					bytes = ("" + bestScores[j]).getBytes();
					recordStore.addRecord(bytes, 0, bytes.length);
				}
				for (j = 0; j < 10; j += 1)
				{
					bytes = ("" + bestTimes[j]).getBytes();
					recordStore.addRecord(bytes, 0, bytes.length);
				}
				break;
			case 3:
				for (j = 0; j < 10; j += 1)
				{
					bytes = ("" + altBestScores[j]).getBytes();
					recordStore.addRecord(bytes, 0, bytes.length);
				}
				for (j = 0; j < 10; j += 1)
				{
					bytes = ("" + altBestTimes[j]).getBytes();
					recordStore.addRecord(bytes, 0, bytes.length);
				}
				break;
			case 4:
				bytes = ("" + savedLevelA).getBytes();
				recordStore.addRecord(bytes, 0, bytes.length);
				bytes = ("" + savedStepA).getBytes();
				recordStore.addRecord(bytes, 0, bytes.length);
				bytes = ("" + savedLevelB).getBytes();
				recordStore.addRecord(bytes, 0, bytes.length);
				bytes = ("" + savedStepB).getBytes();
				recordStore.addRecord(bytes, 0, bytes.length);
				bytes = ("" + keyUp).getBytes();
				recordStore.addRecord(bytes, 0, bytes.length);
				bytes = ("" + keyDown).getBytes();
				recordStore.addRecord(bytes, 0, bytes.length);
				bytes = ("" + keyLeft).getBytes();
				recordStore.addRecord(bytes, 0, bytes.length);
				bytes = ("" + keyRight).getBytes();
				recordStore.addRecord(bytes, 0, bytes.length);
				bytes = ("" + keyFire).getBytes();
				recordStore.addRecord(bytes, 0, bytes.length);
				// Only part 4 closes the store, so parts 1-3 leave it open for the next part.
				closeStore();
				break;
		}
	}

	/**
	 * Reads records 1 to 51 into the fields, parsing each one as decimal text from a 400-byte
	 * buffer. A missing or non-numeric record throws and stops the load at that point.
	 */
	static final void loadRecords()
			throws Exception
	{
		byte[] buffer = new byte[400];
		for (int id = 1; id <= 2; id++)
		{
			int length = recordStore.getRecord(id, buffer, 0);
			// Any stored value other than 1 reads as false.
			if (Integer.parseInt(new String(buffer, 0, length)) == 1)
				options[(id - 1)] = true;
			else
				options[(id - 1)] = false;
		}
		for (int id = 3; id < 13; id++)
		{
			int length = recordStore.getRecord(id, buffer, 0);
			String text = new String(buffer, 0, length);
			bestScores[(id - 3)] = ((short)Integer.parseInt(text));
			// Counts the entries not marked -1.
			if (bestScores[(id - 3)] != -1)
				scoredCount = ((byte)(scoredCount + 1));
		}
		for (int id = 13; id < 23; id++)
		{
			int length = recordStore.getRecord(id, buffer, 0);
			String text = new String(buffer, 0, length);
			bestTimes[(id - 13)] = ((short)Integer.parseInt(text));
		}
		for (int id = 23; id < 33; id++)
		{
			int length = recordStore.getRecord(id, buffer, 0);
			String text = new String(buffer, 0, length);
			altBestScores[(id - 23)] = ((short)Integer.parseInt(text));
			if (altBestScores[(id - 23)] != -1)
				altScoredCount = ((byte)(altScoredCount + 1));
		}
		for (int id = 33; id < 43; id++)
		{
			int length = recordStore.getRecord(id, buffer, 0);
			String text = new String(buffer, 0, length);
			altBestTimes[(id - 33)] = ((short)Integer.parseInt(text));
		}
		int length = recordStore.getRecord(43, buffer, 0);
		savedLevelA = ((byte)Integer.parseInt(new String(buffer, 0, length)));
		length = recordStore.getRecord(44, buffer, 0);
		savedStepA = ((byte)Integer.parseInt(new String(buffer, 0, length)));
		length = recordStore.getRecord(45, buffer, 0);
		savedLevelB = ((byte)Integer.parseInt(new String(buffer, 0, length)));
		length = recordStore.getRecord(46, buffer, 0);
		savedStepB = ((byte)Integer.parseInt(new String(buffer, 0, length)));
		length = recordStore.getRecord(47, buffer, 0);
		keyUp = ((byte)Integer.parseInt(new String(buffer, 0, length)));
		length = recordStore.getRecord(48, buffer, 0);
		keyDown = ((byte)Integer.parseInt(new String(buffer, 0, length)));
		length = recordStore.getRecord(49, buffer, 0);
		keyLeft = ((byte)Integer.parseInt(new String(buffer, 0, length)));
		length = recordStore.getRecord(50, buffer, 0);
		keyRight = ((byte)Integer.parseInt(new String(buffer, 0, length)));
		length = recordStore.getRecord(51, buffer, 0);
		keyFire = ((byte)Integer.parseInt(new String(buffer, 0, length)));
	}

	/**
	 * -10000 is the "no key" sentinel. This returns slot 0 and shifts the rest of the queue up,
	 * so keys come back in the order they were pressed.
	 */
	public static final synchronized int popKey()
	{
		if (keyQueueSize < 0)
			return -10000;
		// Also records the key in lastKey.
		lastKey = keyQueue[0];
		// Shifts slots 1-3 down. Slot 3 keeps its old value but lies beyond keyQueueSize.
		System.arraycopy(keyQueue, 1, keyQueue, 0, 3);
		keyQueueSize -= 1;
		return lastKey;
	}

	/**
	 * Fills the slots with -1 and sets keyQueueSize to 0, so slot 0 counts as one entry: the next
	 * popKey returns -1, and only the one after returns -10000.
	 */
	public static final synchronized void clearKeys()
	{
		for (int i = 0; i < 4; i++)
			keyQueue[i] = -1;
		lastKey = -10000;
		keyQueueSize = 0;
	}

	/**
	 * Normalises a key code. Codes below KEY_NUM0 become the soft keys -6/-7 or a game action, and
	 * outside state 10 a code that matches a binding becomes 1, 6, 2, 5 or 8. The result is queued
	 * if there is room, and in state 13 it also becomes lastKey.
	 */
	public final void keyPressed(int keyCode)
	{
		try
		{
			// Keypad digits and other codes from KEY_NUM0 up skip the game action step and are
			// only checked against the bindings.
			if (keyCode < KEY_NUM0)
				switch (keyCode)
				{
					// Codes 21 and 22 of either sign become the left (-6) and right (-7) soft keys
					// unless the device maps them to a game action.
					case 21:
					case -21:
						if (getGameAction(keyCode) == 0)
							keyCode = -6;
						else
							keyCode = getGameAction(keyCode);
						break;
					case 22:
					case -22:
						if (getGameAction(keyCode) == 0)
							keyCode = -7;
						else
							keyCode = getGameAction(keyCode);
						break;
					case -1:
						// Codes -1 and -4 become soft keys only when the device reports game
						// action FIRE for them; otherwise the game action is used.
						if (getGameAction(keyCode) == FIRE)
							keyCode = -6;
						else
							keyCode = getGameAction(keyCode);
						break;
					case -4:
						if (getGameAction(keyCode) == FIRE)
							keyCode = -7;
						else
							keyCode = getGameAction(keyCode);
						break;
					// These are already soft-key codes and are kept as they are.
					case -6:
					case -7:
						break;
					case -2:
					case -3:
					case -5:
					default:
						// Other codes become their game action, which is 0 for a key that has
						// none.
						keyCode = getGameAction(keyCode);
				}
			// In state 10 the raw code is queued so it can be captured as a new binding.
			if (state != 10)
				if (keyCode == keyLeft)
					keyCode = 2;
				else if (keyCode == keyRight)
					keyCode = 5;
				else if (keyCode == keyFire)
					keyCode = 8;
				else if (keyCode == keyUp)
					keyCode = 1;
				else if (keyCode == keyDown)
					keyCode = 6;
			synchronized (cGame.class)
			{
				// A press that arrives while all four slots are full is dropped.
				if (keyQueueSize < 3)
				{
					keyQueueSize += 1;
					keyQueue[keyQueueSize] = keyCode;
				}
			}
			// Stores the converted code, so state 13 compares lastKey against -6 or the internal
			// codes.
			if (state == 13)
				lastKey = keyCode;
		}
		catch (Exception e)
		{
		}
	}

	public final void keyReleased(int keyCode)
	{
		// Releasing any key clears the held key, but only during play.
		if (state == 13)
			lastKey = -10000;
	}

	/**
	 * Reads a big-endian 32-bit int: the bytes 00 00 01 2C give 300. At end of stream every read
	 * gives -1, and so does the result.
	 */
	static final int readInt(InputStream stream)
			throws IOException
	{
		return
		(stream.read() << 24
				| stream.read() << 16
				| stream.read() << 8
				| stream.read());
	}

	/**
	 * Decodes the UTF-8 byte arrays of Texts.screenTexts[whatTexts] into a Vector of Strings;
	 * callers pass the state number as the index.
	 */
	static final Vector loadTexts(int whatTexts)
			throws Exception
	{
		Vector texts = new Vector();
		int j;
		for (j = 0; j < Texts.screenTexts[whatTexts].length; j += 1)
			texts.addElement(new String(Texts.screenTexts[whatTexts][j], "UTF-8"));
		return texts;
	}

	/**
	 * Sums the character widths of the small plain system font.
	 */
	static final int textWidth(String theString, int spacing)
	{
		int width = 0;
		int length = theString.length();
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		for (int i = 0; i < length; i++)
			width += font.charWidth(theString.charAt(i));
		return width;
	}

	/**
	 * Adds spacing pixels after every character: "abc" with spacing 3 measures the font width plus
	 * 9.
	 */
	static final int textWidthSpaced(String theString, int spacing)
	{
		int width = 0;
		int length = theString.length();
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		for (int i = 0; i < length; i++)
			width += font.charWidth(theString.charAt(i)) + spacing;
		return width;
	}

	/**
	 * Anchor 0 treats x as the right edge, 1 as the centre, and anything else as the left edge.
	 * The text is lifted 2 pixels. Outside play it gets a black outline from four copies offset by
	 * 1 pixel under a white copy; during play it is plain white.
	 */
	static final void drawText(Graphics graphics, String theString, int x, int y, int style, int anchor)
	{
		int width = textWidthSpaced(theString, 0);
		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		switch (anchor)
		{
			case 0:
				x -= width;
				break;
			case 1:
				x -= (width >> 1);
				break;
			case 2:
				break;
		}
		y -= 2;
		if (state != 13)
		{
			graphics.setColor(0);
			graphics.drawString(theString, x - 1, y, Graphics.TOP | Graphics.LEFT);
			graphics.drawString(theString, x + 1, y, Graphics.TOP | Graphics.LEFT);
			graphics.drawString(theString, x, y - 1, Graphics.TOP | Graphics.LEFT);
			graphics.drawString(theString, x, y + 1, Graphics.TOP | Graphics.LEFT);
			graphics.setColor(16777215);
			graphics.drawString(theString, x, y, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			graphics.setColor(16777215);
			graphics.drawString(theString, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	// Word-wraps the text around the screen centre; the x argument is not used.
	static final void drawWrappedText(Graphics graphics, String theString, int x, int y, int maxWidth, int style, int anchor)
	{
		char[] ch = new char[1];
		String line = "";
		String lastFit = "";
		// Keeps two pixels free inside maxWidth.
		int limit = maxWidth - 2;
		int centerX = screenWidth >> 1;
		int pos = 0;
		int lineWidth = 0;
		do
		{
			// Width of the line before the new character, used only when the last character
			// arrives.
			lineWidth = textWidthSpaced(line, 0);
			ch[0] = theString.charAt(pos++);
			// At the last character, a line that is already too wide is split at lastFit, with the
			// rest drawn 17 pixels lower; otherwise the whole line is drawn. The input must be
			// non-empty, since charAt(0) is read before any check.
			if (pos >= theString.length())
			{
				if (lineWidth > limit)
				{
					drawText(graphics, lastFit, centerX, y, style, anchor);
					drawText(graphics, line.substring(lastFit.length() + 1) + ch[0] + " ", centerX, y + 17, style, anchor);
				}
				else
				{
					drawText(graphics, line + ch[0], centerX, y, style, anchor);
				}
				break;
			}
			if (ch[0] == ' ')
			{
				if (textWidthSpaced(line, 3) > limit)
				{
					drawText(graphics, lastFit, centerX, y, style, anchor);
					y += 17;
					line = line.substring(lastFit.length() + 1) + " ";
					lastFit = "";
				}
				else
				{
					// The line still fits, so it becomes the last break point.
					lastFit = line;
					line = line + " ";
				}
			}
			else
				line = line + ch[0];
		}
		while (true);
	}

	/**
	 * Creates the 34 empty image slots. This must run before any image is loaded or drawn.
	 */
	static final void initImages()
			throws Exception
	{
		images = new Image[34];
		for (int j = 0; j < 34; j += 1)
			images[j] = null;
	}

	/**
	 * A missing or unreadable PNG leaves the slot null, and every draw method skips null slots.
	 */
	static final void loadImage(int imageNumber)
			throws Exception
	{
		try
		{
			images[imageNumber] = Image.createImage("/res/im" + imageNumber + ".png");
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Loads an image only if its slot is empty. Slots 3, 4 and 30 are never loaded through here.
	 */
	static final void ensureImage(int imageNum)
			throws Exception
	{
		if ((imageNum == 3) || (imageNum == 4))
			return;
		if (imageNum == 30)
			return;
		if (images[imageNum] == null)
			loadImage(imageNum);
	}

	/**
	 * Frees the slot and asks for collection only if an image was held.
	 */
	static final void unloadImage(int imageNum)
	{
		if (images[imageNum] != null)
		{
			images[imageNum] = null;
			System.gc();
		}
	}

	/**
	 * Draws one image according to its slot group. Slots 0 and 29-33 are centred on screen, slots
	 * 1 and 23-27 are centred across the screen at yOffset, and slots 2 and 5-9 draw one 32x32
	 * cell of a sheet with its top-left corner at (xOffset, yOffset). Other slots draw nothing.
	 * The clip is reset to the full screen on exit.
	 */
	static final void drawSprite(Graphics graphics, int spriteNumber, int xOffset, int yOffset, int frameIndex)
	{
		if (images[spriteNumber] == null)
			return;
		switch (spriteNumber)
		{
			case 0:
			case 29:
			case 30:
			case 31:
			case 32:
			case 33:
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.drawImage(images[spriteNumber], screenWidth / 2 - images[spriteNumber].getWidth() / 2, screenHeight / 2 - images[spriteNumber].getHeight() / 2, 0);
				break;
			case 1:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.drawImage(images[spriteNumber], screenWidth / 2 - images[spriteNumber].getWidth() / 2, yOffset, 0);
				break;
			case 2:
			{
				int clipX = xOffset;
				int clipWidth = 32;
				int clipY = yOffset;
				int clipHeight = 32;
				// Trims the 32x32 clip to the screen, so cells at negative offsets or near an edge
				// are cut off.
				if (xOffset < 0)
				{
					clipX = 0;
					clipWidth += xOffset;
				}
				if (yOffset < 0)
				{
					clipY = 0;
					clipHeight += yOffset;
				}
				if (clipX + clipWidth > screenWidth)
					clipWidth = screenWidth - clipX;
				if (clipY + clipHeight > screenHeight)
					clipHeight = screenHeight - clipY;
				graphics.setClip(clipX, clipY, clipWidth, clipHeight);
				// Cells are laid out four to a column. Frame 6 is column 1, row 2, so the sheet is
				// drawn 32 pixels left of and 64 pixels above the cell.
				int column = frameIndex >> 2;
				int row = frameIndex % 4;
				graphics.drawImage(images[spriteNumber], xOffset - column * 32, yOffset - row * 32, 0);
				break;
			}
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			{
				int clipX = xOffset;
				int clipWidth = 32;
				int clipY = yOffset;
				int clipHeight = 32;
				if (xOffset < 0)
				{
					clipX = 0;
					clipWidth += xOffset;
				}
				if (yOffset < 0)
				{
					clipY = 0;
					clipHeight += yOffset;
				}
				if (clipX + clipWidth > screenWidth)
					clipWidth = screenWidth - clipX;
				if (clipY + clipHeight > screenHeight)
					clipHeight = screenHeight - clipY;
				graphics.setClip(clipX, clipY, clipWidth, clipHeight);
				int column = frameIndex >> 2;
				int row = frameIndex % 4;
				graphics.drawImage(images[spriteNumber], xOffset - column * 32, yOffset - row * 32, 0);
				break;
			}
			case 3:
			case 4:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 28:
				break;
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	static final void drawSpriteAt(Graphics graphics, int spriteNumber, Point2D position, Point2D size, Point2D offset)
	{
		if (images[spriteNumber] == null)
			return;
		// position is the bottom-centre of a frame of the given size. The clip covers that frame,
		// and offset shifts the sheet so the wanted frame lands inside it. Frames wholly
		// off-screen are skipped. The clip is left set, so callers reset it after drawing.
		int clipX = position.x - (size.x >> 1);
		int clipWidth = size.x;
		int clipY = position.y - size.y;
		int clipHeight = size.y;
		if ((clipX + clipWidth < 0) || (clipX > screenWidth) || (clipY + clipHeight < 0) || (clipY > screenHeight))
			return;
		if (clipX < 0)
		{
			clipWidth = size.x + clipX;
			clipX = 0;
		}
		if (clipY < 0)
		{
			clipHeight = size.y + clipY;
			clipY = 0;
		}
		if (clipX + clipWidth > screenWidth)
			clipWidth = screenWidth - clipX;
		if (clipY + clipHeight > screenHeight)
			clipHeight = screenHeight - clipY;
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		graphics.drawImage(images[spriteNumber], position.x - (size.x >> 1) - offset.x, position.y - size.y - offset.y, 0);
	}

	static final void drawBackground(Graphics graphics)
	{
		// The background colour depends on hard mode, options[1]. The null check lets it be drawn
		// before loadAll runs, during the first boot ticks.
		if (options == null)
			graphics.setColor(136);
		else if (!options[1])
			graphics.setColor(136);
		else
			graphics.setColor(12321913);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Paints the four bands outside the play area. With left set to 32 on a 240-wide screen, the
	 * side bands cover x 0-31 and 208-239.
	 */
	static final void drawBorder(Graphics graphics, int left, int top)
	{
		// Unlike drawBackground, this assumes options is already loaded.
		if (!options[1])
			graphics.setColor(136);
		else
			graphics.setColor(12321913);
		graphics.fillRect(0, 0, left, screenHeight);
		graphics.fillRect(0, 0, screenWidth, top);
		graphics.fillRect(screenWidth - left, 0, left, screenHeight);
		graphics.fillRect(0, screenHeight - top, screenWidth, top);
	}

	/**
	 * Draws a filled circle centred on center whose diameter follows stateTicks. It grows from 32
	 * to 64 over ticks 0-32, shrinks back to 33 by tick 63, then shrinks from 32 to 1 over ticks
	 * 64-95, and is not drawn after that. At tick 16 it is 48 wide, starting 24 pixels left of and
	 * above the centre.
	 */
	final void drawPulse(Graphics graphics, Point2D center)
	{
		Point2D pointSS = toScreen(center);
		if (blinkPhase == 0)
			graphics.setColor(0);
		else
			graphics.setColor(16777215);
		if (stateTicks <= 32)
			graphics.fillArc(pointSS.x - 16 - (stateTicks >> 1), pointSS.y - 16 - (stateTicks >> 1), 32 + stateTicks, 32 + stateTicks, 0, 360);
		if ((stateTicks > 32) && (stateTicks < 64))
			graphics.fillArc(pointSS.x - 32 + (stateTicks - 32) / 2, pointSS.y - 32 + (stateTicks - 32) / 2, 64 - (stateTicks - 32), 64 - (stateTicks - 32), 0, 360);
		if ((stateTicks >= 64) && (stateTicks < 96))
			graphics.fillArc(pointSS.x - 16 + (stateTicks - 64) / 2, pointSS.y - 16 + (stateTicks - 64) / 2, 32 - (stateTicks - 64), 32 - (stateTicks - 64), 0, 360);
	}

	/**
	 * Draws the Texts.hudText string at the left edge, 16 pixels above the bottom of the centred
	 * 176-pixel area. On a 208-high screen that bottom is 192, so the text sits at y 176. The
	 * string is decoded once and cached.
	 */
	static final void drawTitle(Graphics graphics)
	{
		try
		{
			int bottom = screenHeight - ((screenHeight - 176) >> 1);
			if (titleText == null)
			{
				titleText = new String(Texts.hudText, "UTF-8");
				textWidth(titleText, 4);
			}
			drawText(graphics, titleText, 1, bottom - 16, 2, -1);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Draws the left softkey label from Texts.softkeyLabels[0], placed like drawTitle.
	 */
	static final void drawSubtitle(Graphics graphics)
	{
		try
		{
			int bottom = screenHeight - ((screenHeight - 176) >> 1);
			graphics.setColor(0);
			if (subtitleText == null)
			{
				subtitleText = new String(Texts.softkeyLabels[0], "UTF-8");
				textWidth(subtitleText, 4);
			}
			drawText(graphics, subtitleText, 1, bottom - 16, 2, -1);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Draws the right softkey label. Its width is measured once, and the text is placed so it ends
	 * 3 pixels from the right edge.
	 */
	static final void drawLabel(Graphics graphics)
	{
		try
		{
			int bottom = screenHeight - ((screenHeight - 176) >> 1);
			graphics.setColor(0);
			if (labelText == null)
			{
				labelText = new String(Texts.softkeyLabels[1], "UTF-8");
				labelWidth = ((byte)textWidth(labelText, 4));
			}
			drawText(graphics, labelText, screenWidth - labelWidth - 3, bottom - 16, 2, -1);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * When the canvas is hidden during play, switches to the pause menu (state 16) and empties the
	 * key queue. In any other state nothing changes.
	 */
	public final void hideNotify()
	{
		try
		{
			if (state != 13)
				return;
			repaintNeeded = true;
			setState((byte)16);
			clearKeys();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Copies the off-screen buffer to the screen, then adds the overlays for the current state. An
	 * exception prints its stack trace instead of escaping.
	 */
	public final void paint(Graphics graphics)
	{
		try
		{
			if (bufferImage != null)
				graphics.drawImage(bufferImage, 0, 0, 0);
			switch (state)
			{
				case 13:
					// While the world has a redraw pending, nothing is overlaid this frame.
					if (world.redrawPending == 1)
						return;
					// With no boss left, the goal is marked by a flashing 32-pixel circle whenever
					// it lies within 32 pixels of the screen.
					if ((boss == null))
					{
						Point2D pointSS = toScreen(goal);
						if ((pointSS.x + 32 >= 0) && (pointSS.x - 32 <= screenWidth) && (pointSS.y + 32 >= 0) && (pointSS.y - 32 <= screenHeight))
						{
							if (blinkPhase == 0)
								graphics.setColor(0);
							else
								graphics.setColor(16777215);
							graphics.fillArc(pointSS.x - 16, pointSS.y - 16, 32, 32, 0, 360);
						}
					}
					// Objects are drawn from the last slot down, so the player in slot 0 ends up
					// on top.
					for (int j = objects.length - 1; j >= 0; j--)
					{
						if (objects[j] != null)
							objects[j].draw(graphics);
					}
					graphics.setClip(0, 0, screenWidth, screenHeight);
					drawBorder(graphics, offsetX, offsetY);
					drawTitle(graphics);
					// Draws one copy of image 18 per hp point, at x 10, 30 and 50, up to three.
					if (player.hp > 0)
					{
						graphics.setClip(10, 2, 16, 16);
						graphics.drawImage(images[18], 10, 2, 0);
						if (player.hp > 1)
						{
							graphics.setClip(30, 2, 16, 16);
							graphics.drawImage(images[18], 30, 2, 0);
							if (player.hp > 2)
							{
								graphics.setClip(50, 2, 16, 16);
								graphics.drawImage(images[18], 50, 2, 0);
							}
						}
					}
					break;
				case 14:
					if (world.redrawPending == 1)
						break;
					// The pulse plays at the goal only after a win, and the player disappears once
					// the pulse passes tick 32.
					if (levelResult() == 1)
						drawPulse(graphics, goal);
					if (stateTicks <= 32)
						player.draw(graphics);
					break;
				case 12:
					if (world.redrawPending == 1)
						return;
					// menuIndex 0 means the description panel is showing, so the intro overlay is
					// skipped.
					if (menuIndex != 0)
					{
						drawPulse(graphics, player.pos);
						// The player, in slot 0, appears once the pulse reaches full size at tick
						// 32.
						if (stateTicks > 32)
							objects[0].draw(graphics);
						for (int j = objects.length - 1; j >= 1; j--)
						{
							if (objects[j] != null)
								objects[j].draw(graphics);
						}
						graphics.setClip(0, 0, screenWidth, screenHeight);
						drawBorder(graphics, offsetX, offsetY);
					}
					break;
				case 0:
					if (stateTicks > 7)
						drawSubtitle(graphics);
					break;
				case 11:
					break;
				case 15:
					if (stateTicks > 4)
						drawSubtitle(graphics);
					break;
				case 16:
					drawSubtitle(graphics);
					break;
				// Menus show both softkey labels.
				default:
					drawSubtitle(graphics);
					drawLabel(graphics);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Creates and prefetches a MIDI player for /res/s<track>.mid, set to play once, and registers
	 * the canvas for its events. The player is not started here.
	 */
	static final void startMusic(int track)
			throws Exception
	{
		InputStream stream = "m".getClass().getResourceAsStream("/res/s" + track + ".mid");
		music = Manager.createPlayer(stream, "audio/midi");
		music.setLoopCount(1);
		music.prefetch();
		music.addPlayerListener(instance);
	}

	/**
	 * Stops and closes the current player and drops it, so the next track builds a new one.
	 */
	static final void stopMusic(int track)
			throws Exception
	{
		if (music != null)
		{
			// A player that reached its end of media may already be closed, and stop() would throw.
			if (music.getState() != Player.CLOSED)
				music.stop();
			music.close();
			music = null;
			System.gc();
		}
	}

	/**
	 * Plays a track when sound is on and no locked track is running. A new player is built only
	 * when the track changes or the old player is closed.
	 */
	static final void playTrack(int trackNum, int loops)
	{
		try
		{
			// options[0] acts as the sound-on flag; with it off, no track ever plays.
			if (!options[0])
				return;
			if (musicLock == 1)
				return;
			// Replaying the same track restarts it without recreating the player, unless that player
			// was closed at its end of media. This assumes music is not null whenever musicTrack is set.
			if ((musicTrack != trackNum) || (music.getState() == Player.CLOSED))
			{
				stopMusic(-1);
				startMusic(trackNum);
			}
			else
			{
				music.stop();
			}
			music.start();
			musicTrack = (byte)trackNum;
			// Tracks 9-11 play at level start and lock the music until they end, so later calls
			// cannot replace them.
			if ((musicTrack == 9) || (musicTrack == 10) || (musicTrack == 11))
				musicLock = 1;
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * The end of a locked track (9-11) releases musicLock; other events are ignored.
	 */
	public final void playerUpdate(Player source, String event, Object eventData)
	{
		if ((event == "endOfMedia") && ((musicTrack == 9) || (musicTrack == 10) || (musicTrack == 11)))
			musicLock = 0;
	}

	/**
	 * Switches state: marks a redraw, keeps one step of history, restarts stateTicks at 0, drops
	 * the old menu texts and resets menuIndex. Each state then loads its own texts when stateTicks
	 * reaches 1.
	 */
	static final void setState(byte newState)
	{
		repaintNeeded = true;
		previousState = state;
		state = newState;
		stateTicks = 0;
		if (menuTexts != null)
		{
			menuTexts.removeAllElements();
			menuTexts = null;
		}
		menuIndex = 0;
	}

	/**
	 * Returns to previousState through setState, so the state being left becomes the new
	 * previousState.
	 */
	static final void goBack()
	{
		setState(previousState);
	}

	/**
	 * Makes the next drawLoading call start the bar again.
	 */
	static final void resetBar()
	{
		barProgress = 0;
		barStep = -1;
		barWidth = -1;
	}

	/**
	 * Draws the loading caption and a bar that grows by barStep on every call, where barStep =
	 * (screenWidth - 20) / stepCount. On a 176-wide screen with 4 steps the step is 39, and after
	 * four calls barProgress is 156 and the filled width is 153.
	 */
	static final void drawLoading(Graphics graphics, int stepCount, int reserved, boolean clearBackground)
			throws Exception
	{
		if (((barWidth == -1) && (barStep == -1)) || (barWidth < 0))
		{
			barProgress = 0;
			barWidth = (short)(screenWidth - 20);
			barStep = (short)(barWidth / stepCount);
		}
		if (clearBackground)
			drawBackground(graphics);
		// On the first boot tick the caption is drawn directly with the default font at a fixed
		// offset, instead of through drawText.
		if ((state == 0) && (stateTicks == 1))
		{
			graphics.setColor(16777215);
			graphics.drawString(new String(Texts.loadingText, "UTF-8"), screenWidth / 2 - 20, screenHeight - 40, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			drawText(graphics, new String(Texts.loadingText, "UTF-8"), screenWidth / 2, screenHeight - 40, 0, 1);
		}
		graphics.setColor(9207412);
		graphics.drawRect(10, screenHeight - 20, screenWidth - 20, 10);
		barProgress = (short)(barProgress + barStep);
		graphics.fillRect(12, screenHeight - 17, barProgress - 3, 5);
	}

	/**
	 * Draws a full-width band at y, either from image 26 or as a plain fallback. It then adds
	 * optional arrows at both ends, from cells 2 and 1 of sheet 2 or as text, and finally draws
	 * the text.
	 */
	static final void drawPanel(Graphics graphics, String text, int x, int y, int style, int anchor, boolean withArrows)
	{
		if (images[26] != null)
			drawSprite(graphics, 26, 0, y - 6, 0);
		else
		{
			graphics.setColor(9207412);
			graphics.fillRect(0, y - 5, screenWidth, 14);
			graphics.setColor(16777215);
			graphics.drawRect(0, y - 5, screenWidth - 1, 14);
		}
		if (withArrows)
		{
			if (images[2] != null)
			{
				drawSprite(graphics, 2, 0, y - 10, 2);
				drawSprite(graphics, 2, screenWidth - 32, y - 10, 1);
			}
			else
			{
				drawText(graphics, "<", 4, y, style, -1);
				drawText(graphics, ">", screenWidth - 10, y, style, -1);
			}
		}
		drawText(graphics, text, x, y, style, anchor);
	}

	/**
	 * Reads one level file in four sections, which must be called in order 1 to 4 on the same
	 * stream. Section 1 opens it, sizes objects and builds the player; 2 and 3 add groups of
	 * patrolling objects; 4 adds bosses and the goal and closes it. Each group is a count followed
	 * by that many records of four ints (x1, y1, x2, y2), and a kind's animations and images load
	 * only when its count is positive.
	 */
	static final void loadLevel(String path, int section)
			throws IOException
	{
		int y1 = 0;
		int x1 = 0;
		int x2 = 0;
		int y2 = 0;
		switch (section)
		{
			case 1:
				levelStream = path.getClass().getResourceAsStream(path);
				// Room for kinds 0 to 13; kinds that are never loaded stay null.
				frameCounts = new byte[14][];
				frameSizes = new byte[14][][][];
				frameOffsets = new int[14][][][];
				boss = null;
				// The object count in the file sets the array size. Slots left unfilled stay null
				// and are skipped by the draw and update loops.
				objects = new cObject[readInt(levelStream)];
				objectIndex = 0;
				x1 = readInt(levelStream);
				y1 = readInt(levelStream);
				x2 = readInt(levelStream);
				y2 = readInt(levelStream);
				frameCounts[0] = new byte[21];
				frameSizes[0] = new byte[21][10][2];
				frameOffsets[0] = new int[21][10][2];
				loadAnimation("/res/a0.bin", 0, 21);
				// The player is built with a different fourth argument in hard mode (options[1]); this
				// is the only difference between the two modes here.
				if (!options[1])
					objects[objectIndex] = new cObject((byte)0, x1, y1, Point2D.directionTo(new Point2D(x1, x2), new Point2D(y1, y2)), (byte)3, (byte)3, -1, (byte)6);
				else
					objects[objectIndex] = new cObject((byte)0, x1, y1, Point2D.directionTo(new Point2D(x1, x2), new Point2D(y1, y2)), (byte)2, (byte)3, -1, (byte)6);
				// The player is always slot 0, which paint and the intro rely on.
				player = objects[objectIndex];
				camera = new Point2D(objects[objectIndex].pos);
				cameraPrev = new Point2D(camera);
				// Clamped twice so that cameraPrev, which each call sets from the camera, also
				// ends up clamped instead of holding the raw start point.
				clampCamera(camera.x, camera.y);
				clampCamera(camera.x, camera.y);
				objectIndex = (byte)(objectIndex + 1);
				try
				{
					ensureImage(10);
					ensureImage(18);
				}
				catch (Exception e)
				{
				}
				break;
			case 2:
				int i6 = readInt(levelStream);
				// Animation data and images for a kind are loaded only when the level has at least one
				// object of it.
				if (i6 > 0)
				{
					frameCounts[1] = new byte[9];
					frameSizes[1] = new byte[9][10][2];
					frameOffsets[1] = new int[9][10][2];
					loadAnimation("/res/a1.bin", 1, 9);
					try
					{
						ensureImage(11);
					}
					catch (Exception e)
					{
					}
				}
				int i8 = 0;
				while (i8 < i6)
				{
					x1 = readInt(levelStream);
					y1 = readInt(levelStream);
					x2 = readInt(levelStream);
					y2 = readInt(levelStream);
					objects[objectIndex] = new cObject((byte)1, x1, y1, Point2D.directionTo(new Point2D(x1, x2), new Point2D(y1, y2)), (byte)3, (byte)1, 320, (byte)4);
					objects[objectIndex].initPatrol((short)128, x1, y1, x2, y2);
					// The loop body is empty, so all the work is in moveStep, repeated until it
					// returns a non-zero value.
					while (objects[objectIndex].moveStep((byte)2, (byte)1, true, (byte)4) == 0)
					{
					}
					objectIndex = (byte)(objectIndex + 1);
					i8 += 1;
				}
				int i7;
				// Same pattern for kind 2, with 96 instead of 128 as the first patrol argument.
				if ((i7 = readInt(levelStream)) > 0)
				{
					frameCounts[2] = new byte[9];
					frameSizes[2] = new byte[9][10][2];
					frameOffsets[2] = new int[9][10][2];
					loadAnimation("/res/a2.bin", 2, 9);
					try
					{
						ensureImage(12);
					}
					catch (Exception e)
					{
					}
				}
				i8 = 0;
				while (i8 < i7)
				{
					x1 = readInt(levelStream);
					y1 = readInt(levelStream);
					x2 = readInt(levelStream);
					y2 = readInt(levelStream);
					objects[objectIndex] = new cObject((byte)2, x1, y1, Point2D.directionTo(new Point2D(x1, x2), new Point2D(y1, y2)), (byte)3, (byte)1, 320, (byte)4);
					objects[objectIndex].initPatrol((short)96, x1, y1, x2, y2);
					while (objects[objectIndex].moveStep((byte)2, (byte)1, true, (byte)4) == 0)
					{
					}
					objectIndex = (byte)(objectIndex + 1);
					i8 += 1;
				}
				break;
			case 3:
				i6 = readInt(levelStream);
				if (i6 > 0)
				{
					frameCounts[3] = new byte[9];
					frameSizes[3] = new byte[9][10][2];
					frameOffsets[3] = new int[9][10][2];
					loadAnimation("/res/a3.bin", 3, 9);
					try
					{
						ensureImage(13);
					}
					catch (Exception e)
					{
					}
				}
				i8 = 0;
				while (i8 < i6)
				{
					x1 = readInt(levelStream);
					y1 = readInt(levelStream);
					x2 = readInt(levelStream);
					y2 = readInt(levelStream);
					objects[objectIndex] = new cObject((byte)3, x1, y1, Point2D.directionTo(new Point2D(x1, x2), new Point2D(y1, y2)), (byte)3, (byte)1, 320, (byte)4);
					objects[objectIndex].initPatrol((short)96, x1, y1, x2, y2);
					while (objects[objectIndex].moveStep((byte)2, (byte)1, true, (byte)4) == 0)
					{
					}
					objectIndex = (byte)(objectIndex + 1);
					i8 += 1;
				}
				i6 = readInt(levelStream);
				if (i6 > 0)
				{
					frameCounts[4] = new byte[9];
					frameSizes[4] = new byte[9][10][2];
					frameOffsets[4] = new int[9][10][2];
					loadAnimation("/res/a4.bin", 4, 9);
					try
					{
						ensureImage(14);
					}
					catch (Exception e)
					{
					}
				}
				i8 = 0;
				while (i8 < i6)
				{
					x1 = readInt(levelStream);
					y1 = readInt(levelStream);
					x2 = readInt(levelStream);
					y2 = readInt(levelStream);
					objects[objectIndex] = new cObject((byte)4, x1, y1, Point2D.directionTo(new Point2D(x1, x2), new Point2D(y1, y2)), (byte)3, (byte)1, 320, (byte)4);
					objects[objectIndex].initPatrol((short)96, x1, y1, x2, y2);
					while (objects[objectIndex].moveStep((byte)2, (byte)1, true, (byte)4) == 0)
					{
					}
					objectIndex = (byte)(objectIndex + 1);
					i8 += 1;
				}
				// entries of this block are read and skipped
				i6 = readInt(levelStream);
				i8 = 0;
				while (i8 < i6)
				{
					readInt(levelStream);
					readInt(levelStream);
					readInt(levelStream);
					readInt(levelStream);
					i8 += 1;
				}
				if ((i7 = readInt(levelStream)) > 0)
				{
					frameCounts[11] = new byte[2];
					frameSizes[11] = new byte[2][10][2];
					frameOffsets[11] = new int[2][10][2];
					loadAnimation("/res/a11.bin", 11, 2);
					try
					{
						ensureImage(21);
					}
					catch (Exception e)
					{
					}
				}
				i8 = 0;
				while (i8 < i7)
				{
					x1 = readInt(levelStream);
					y1 = readInt(levelStream);
					x2 = readInt(levelStream);
					y2 = readInt(levelStream);
					// Kinds 11, 12, 8, 9 and 10 start facing direction 4 and get 0 as the first
					// patrol argument, instead of a direction taken from their points.
					objects[objectIndex] = new cObject((byte)11, x1, y1, (byte)4, (byte)3, (byte)1, 320, (byte)4);
					objects[objectIndex].initPatrol((short)0, x1, y1, x2, y2);
					while (objects[objectIndex].moveStep((byte)2, (byte)1, true, (byte)4) == 0)
					{
					}
					objectIndex = (byte)(objectIndex + 1);
					i8 += 1;
				}
				if ((i7 = readInt(levelStream)) > 0)
				{
					frameCounts[12] = new byte[2];
					frameSizes[12] = new byte[2][10][2];
					frameOffsets[12] = new int[2][10][2];
					loadAnimation("/res/a12.bin", 12, 2);
					try
					{
						ensureImage(22);
					}
					catch (Exception e)
					{
					}
				}
				i8 = 0;
				while (i8 < i7)
				{
					x1 = readInt(levelStream);
					y1 = readInt(levelStream);
					x2 = readInt(levelStream);
					y2 = readInt(levelStream);
					objects[objectIndex] = new cObject((byte)12, x1, y1, (byte)4, (byte)3, (byte)1, 320, (byte)4);
					objects[objectIndex].initPatrol((short)0, x1, y1, x2, y2);
					while (objects[objectIndex].moveStep((byte)2, (byte)1, true, (byte)4) == 0)
					{
					}
					objectIndex = (byte)(objectIndex + 1);
					i8 += 1;
				}
				// Kind 8 loads animation data but no image here.
				if ((i7 = readInt(levelStream)) > 0)
				{
					frameCounts[8] = new byte[2];
					frameSizes[8] = new byte[2][10][2];
					frameOffsets[8] = new int[2][10][2];
					loadAnimation("/res/a8.bin", 8, 2);
				}
				i8 = 0;
				while (i8 < i7)
				{
					x1 = readInt(levelStream);
					y1 = readInt(levelStream);
					x2 = readInt(levelStream);
					y2 = readInt(levelStream);
					objects[objectIndex] = new cObject((byte)8, x1, y1, (byte)4, (byte)3, (byte)1, 320, (byte)4);
					objects[objectIndex].initPatrol((short)0, x1, y1, x2, y2);
					while (objects[objectIndex].moveStep((byte)2, (byte)1, true, (byte)4) == 0)
					{
					}
					objectIndex = (byte)(objectIndex + 1);
					i8 += 1;
				}
				if ((i7 = readInt(levelStream)) > 0)
				{
					frameCounts[9] = new byte[2];
					frameSizes[9] = new byte[2][10][2];
					frameOffsets[9] = new int[2][10][2];
					loadAnimation("/res/a9.bin", 9, 2);
					try
					{
						ensureImage(19);
					}
					catch (Exception e)
					{
					}
				}
				i8 = 0;
				while (i8 < i7)
				{
					x1 = readInt(levelStream);
					y1 = readInt(levelStream);
					x2 = readInt(levelStream);
					y2 = readInt(levelStream);
					objects[objectIndex] = new cObject((byte)9, x1, y1, (byte)4, (byte)3, (byte)1, 320, (byte)4);
					objects[objectIndex].initPatrol((short)0, x1, y1, x2, y2);
					while (objects[objectIndex].moveStep((byte)2, (byte)1, true, (byte)4) == 0)
					{
					}
					objectIndex = (byte)(objectIndex + 1);
					i8 += 1;
				}
				if ((i7 = readInt(levelStream)) > 0)
				{
					frameCounts[10] = new byte[2];
					frameSizes[10] = new byte[2][10][2];
					frameOffsets[10] = new int[2][10][2];
					loadAnimation("/res/a10.bin", 10, 2);
					try
					{
						ensureImage(20);
					}
					catch (Exception e)
					{
					}
				}
				i8 = 0;
				while (i8 < i7)
				{
					x1 = readInt(levelStream);
					y1 = readInt(levelStream);
					x2 = readInt(levelStream);
					y2 = readInt(levelStream);
					objects[objectIndex] = new cObject((byte)10, x1, y1, (byte)4, (byte)3, (byte)1, 320, (byte)4);
					objects[objectIndex].initPatrol((short)0, x1, y1, x2, y2);
					while (objects[objectIndex].moveStep((byte)2, (byte)1, true, (byte)4) == 0)
					{
					}
					objectIndex = (byte)(objectIndex + 1);
					i8 += 1;
				}
				break;
			case 4:
				// For kinds 6 and 7, a positive count reads exactly one record, whatever its
				// value.
				if ((i6 = readInt(levelStream)) > 0)
				{
					frameCounts[6] = new byte[14];
					frameSizes[6] = new byte[14][10][2];
					frameOffsets[6] = new int[14][10][2];
					loadAnimation("/res/a6.bin", 6, 14);
					try
					{
						ensureImage(16);
					}
					catch (Exception e)
					{
					}
				}
				if (i6 > 0)
				{
					x1 = readInt(levelStream);
					y1 = readInt(levelStream);
					x2 = readInt(levelStream);
					y2 = readInt(levelStream);
					objects[objectIndex] = new cObject((byte)6, x1, y1, (byte)4, (byte)8, (byte)1, 10240, (byte)6);
					objects[objectIndex].initPatrol((short)1024, x1, y1, x2, y2);
					while (objects[objectIndex].moveStep((byte)2, (byte)1, true, (byte)4) == 0)
					{
					}
					// The last boss read wins: if the file has both kinds, boss ends up as the
					// kind 7 object.
					boss = objects[objectIndex];
					objectIndex = (byte)(objectIndex + 1);
				}
				int i5;
				if ((i5 = readInt(levelStream)) > 0)
				{
					frameCounts[7] = new byte[14];
					frameSizes[7] = new byte[14][10][2];
					frameOffsets[7] = new int[14][10][2];
					loadAnimation("/res/a7.bin", 7, 14);
					try
					{
						ensureImage(17);
					}
					catch (Exception e)
					{
					}
				}
				if (i5 > 0)
				{
					x1 = readInt(levelStream);
					y1 = readInt(levelStream);
					x2 = readInt(levelStream);
					y2 = readInt(levelStream);
					objects[objectIndex] = new cObject((byte)7, x1, y1, (byte)4, (byte)11, (byte)1, 10240, (byte)8);
					objects[objectIndex].initPatrol((short)1024, x1, y1, x2, y2);
					while (objects[objectIndex].moveStep((byte)2, (byte)1, true, (byte)4) == 0)
					{
					}
					boss = objects[objectIndex];
					objectIndex = (byte)(objectIndex + 1);
				}
				// The goal closes the file as two ints.
				x1 = readInt(levelStream);
				y1 = readInt(levelStream);
				goal = new Point2D(x1, y1);
				try
				{
					levelStream.close();
					levelStream = null;
					System.gc();
				}
				catch (Exception e)
				{
				}
		}
	}

	/**
	 * Reads the animation data for one kind. One leading byte is skipped, then one frame count per
	 * animation, then for each frame two big-endian ints of offset and two bytes of size. Each
	 * animation may have at most 10 frames, the size of the arrays loadLevel allocates.
	 */
	static final void loadAnimation(String path, int kind, int count)
			throws IOException
	{
		InputStream stream;
		(stream = path.getClass().getResourceAsStream(path)).read();
		int j;
		for (j = 0; j < count; j++)
			frameCounts[kind][j] = ((byte)(stream.read() & 0xFF));
		for (j = 0; j < count; j++)
			for (int k = 0; k < frameCounts[kind][j]; k++)
			{
				frameOffsets[kind][j][k][0] = readInt(stream);
				frameOffsets[kind][j][k][1] = readInt(stream);
				// Sizes must be 0-127 to keep their value once stored in the byte array.
				frameSizes[kind][j][k][0] = ((byte)(stream.read() & 0xFF));
				frameSizes[kind][j][k][1] = ((byte)(stream.read() & 0xFF));
			}
		stream.close();
	}

	/**
	 * Drops everything a level owns: its images (image 10 and the menu images stay), the world,
	 * the animation tables and every object, then asks for collection. The objects array itself is
	 * kept, with every slot set to null.
	 */
	static final void unloadLevel()
	{
		unloadImage(5);
		unloadImage(6);
		unloadImage(7);
		unloadImage(8);
		unloadImage(9);
		unloadImage(11);
		unloadImage(12);
		unloadImage(13);
		unloadImage(14);
		unloadImage(15);
		unloadImage(16);
		unloadImage(17);
		unloadImage(18);
		unloadImage(19);
		unloadImage(20);
		unloadImage(21);
		unloadImage(22);
		unloadImage(23);
		unloadImage(24);
		unloadImage(25);
		unloadImage(28);
		// The world releases its own resources before the reference is dropped.
		if (world != null)
			world.release();
		try
		{
			world = null;
		}
		catch (Exception e)
		{
		}
		try
		{
			frameCounts = null;
		}
		catch (Exception e)
		{
		}
		try
		{
			frameSizes = null;
		}
		catch (Exception e)
		{
		}
		try
		{
			frameOffsets = null;
		}
		catch (Exception e)
		{
		}
		if (objects != null)
		{
			for (int j = 0; j < objects.length; j++)
				if (objects[j] != null)
					try
					{
						objects[j].release();
						objects[j] = null;
					}
					catch (Exception e)
					{
					}
		}
		System.gc();
	}

	// 0: player lost, 1: goal reached, -1: still playing
	static final byte levelResult()
	{
		// The checks run in order: player dead first, then the boss, then the goal.
		if (player.state == -1)
			return 0;
		if (boss != null)
		{
			// A dead boss is cleared here, so the goal only counts from the next call on; the call
			// that clears the boss returns -1.
			if (boss.state == -1)
				boss = null;
		}
		else if (goal.manhattanDistance(player.pos.x, player.pos.y) < 32)
			return 1;
		return -1;
	}

	/**
	 * Runs one tick of the current state. stateTicks rises by one up to 10 here, each state
	 * handles its scheduled work and at most one queued key, and when redraw and repaintNeeded are
	 * both set it redraws the off-screen buffer. States 1, 12, 14 and 17 add one more when
	 * stateTicks is 10 or over, so their counter keeps climbing by one a frame.
	 */
	public static final void updateAndDraw(Graphics graphics, boolean redraw)
			throws Exception
	{
		if (stateTicks < 10)
			stateTicks = ((short)(stateTicks + 1));
		switch (state)
		{
			// Boot sequence, one step per tick: images, logo screens with blocking sleeps, texts,
			// saved data, then a sound on/off question from tick 8 on.
			case 0:
				switch (stateTicks)
				{
					case 2:
						repaintNeeded = true;
						break;
					case 1:
						// Must come first, because every later image call uses the slots.
						initImages();
						ensureImage(4);
						repaintNeeded = true;
						break;
					case 3:
						ensureImage(31);
						repaintNeeded = true;
						break;
					case 4:
						try
						{
							// Sleeping inside the tick stalls the whole loop and holds the logo on
							// screen; frameDelta includes the pause.
							Thread.sleep(2500L);
						}
						catch (Exception e)
						{
						}
						unloadImage(31);
						ensureImage(0);
						repaintNeeded = true;
						break;
					case 5:
						try
						{
							Thread.sleep(2000L);
						}
						catch (Exception e)
						{
						}
						menuTexts = loadTexts(state);
						unloadImage(0);
						ensureImage(1);
						ensureImage(2);
						ensureImage(26);
						ensureImage(27);
						repaintNeeded = true;
						break;
					case 6:
						// Loads settings, bests, progress and bindings from the store.
						loadAll();
						repaintNeeded = true;
						break;
					case 7:
						try
						{
							Thread.sleep(2000L);
						}
						catch (Exception e)
						{
						}
						// Preselects the second answer of the sound question.
						menuIndex = 1;
						repaintNeeded = true;
						break;
					case 8:
					case 9:
					default:
						// The left soft key or fire accepts the answer: answer 0 turns sound on
						// and answer 1 turns it off. Left and right move the choice.
						switch (popKey())
						{
							case -6:
								if (menuIndex == 0)
									options[0] = true;
								else
									options[0] = false;
								setState((byte)1);
								return;
							case -22:
							case -4:
							case -2:
							case -1:
							case 0:
							case 1:
							case 3:
							case 4:
							default:
								break;
							case 8:
								if (menuIndex == 0)
									options[0] = true;
								else
									options[0] = false;
								setState((byte)1);
								return;
							case 2:
								menuIndex = 0;
								repaintNeeded = true;
								break;
							case 5:
								menuIndex = 1;
								repaintNeeded = true;
						}
				}
				if ((redraw) && (repaintNeeded))
				{
					repaintNeeded = false;
					// Each boot step draws its own screen. From tick 7 the default branch shows
					// the question with a box behind the chosen answer.
					switch (stateTicks)
					{
						case 0:
						default:
							drawBackground(graphics);
							drawPanel(graphics, (String)menuTexts.elementAt(0), screenWidth / 2, screenHeight / 2 - 15, 2, 1, true);
							if (menuIndex == 0)
							{
								graphics.setColor(9207412);
								graphics.fillRect(screenWidth / 2 - 25, screenHeight / 2 + 14, 23, 20);
								drawText(graphics, (String)menuTexts.elementAt(1), screenWidth / 2 - 20, screenHeight / 2 + 20, menuIndex == 0 ? 0 : 2, -1);
							}
							else
							{
								drawText(graphics, (String)menuTexts.elementAt(1), screenWidth / 2 - 20, screenHeight / 2 + 20, menuIndex == 0 ? 0 : 2, -1);
							}
							if (menuIndex == 1)
							{
								graphics.setColor(9207412);
								graphics.fillRect(screenWidth / 2 + 15, screenHeight / 2 + 14, 23, 20);
								drawText(graphics, (String)menuTexts.elementAt(2), screenWidth / 2 + 20, screenHeight / 2 + 20, menuIndex == 1 ? 0 : 2, -1);
								break;
							}
							drawText(graphics, (String)menuTexts.elementAt(2), screenWidth / 2 + 20, screenHeight / 2 + 20, menuIndex == 1 ? 0 : 2, -1);
							break;
						case 1:
							drawLoading(graphics, 4, 0, true);
							break;
						case 2:
							drawLoading(graphics, 4, 0, true);
							break;
						case 3:
							graphics.setClip(0, 0, screenWidth, screenHeight);
							graphics.setColor(16777215);
							graphics.fillRect(0, 0, screenWidth, screenHeight);
							drawSprite(graphics, 31, 0, 0, 0);
							break;
						case 4:
							graphics.setClip(0, 0, screenWidth, screenHeight);
							graphics.setColor(16777215);
							graphics.fillRect(0, 0, screenWidth, screenHeight);
							drawSprite(graphics, 0, 0, 0, 0);
							break;
						case 5:
						case 6:
							graphics.setClip(0, 0, screenWidth, screenHeight);
							graphics.setColor(0);
							graphics.fillRect(0, 0, screenWidth, screenHeight);
							drawSprite(graphics, 1, 0, 0, 0);
					}
				}
				break;
			case 1:
				// Tick 1 starts track 0 and loads the menu items.
				if (stateTicks == 1)
				{
					if (menuTexts == null)
					{
						playTrack(0, 1);
						ensureImage(1);
						menuTexts = loadTexts(state);
						menuIndex = 0;
						repaintNeeded = true;
					}
				}
				else
				{
					// Idle timer. The panel is hidden once stateTicks reaches 80 and track 0
					// restarts at 160. Any key then sets the counter back to 10 and shows the menu
					// again without acting on that key.
					if (stateTicks >= 10)
						stateTicks = ((short)(stateTicks + 1));
					if (stateTicks >= 80)
					{
						repaintNeeded = true;
						if (stateTicks == 160)
							playTrack(0, 1);
						if (popKey() != -10000)
							stateTicks = 10;
					}
					else
					{
						switch (popKey())
						{
							case -7:
								setState((byte)18);
								return;
							case 2:
								playTrack(1, 1);
								// Left moves up the list and wraps from the first item to the
								// last; right wraps the other way.
								menuIndex = ((byte)(menuIndex - 1));
								if (menuIndex < 0)
									menuIndex = ((byte)(menuTexts.size() - 1));
								repaintNeeded = true;
								break;
							case -6:
							case 8:
								playTrack(2, 1);
								// Items 0-4 lead to states 2, 9, 7, 8 and 18; the right soft key
								// also leads to 18.
								switch (menuIndex)
								{
									case 0:
										setState((byte)2);
										return;
									case 1:
										setState((byte)9);
										return;
									case 2:
										setState((byte)7);
										return;
									case 3:
										setState((byte)8);
										return;
									case 4:
										setState((byte)18);
										return;
								}
								break;
							case 5:
								playTrack(1, 1);
								menuIndex = ((byte)(menuIndex + 1));
								if (menuIndex >= menuTexts.size())
									menuIndex = 0;
								repaintNeeded = true;
								break;
						}
					}
				}
				if ((redraw) && (repaintNeeded))
				{
					repaintNeeded = false;
					drawBackground(graphics);
					drawSprite(graphics, 1, 0, 0, 0);
					// The item panel is hidden while idle.
					if (stateTicks < 80)
						drawPanel(graphics, (String)menuTexts.elementAt(menuIndex), screenWidth / 2, 7 * (screenHeight / 10) + 3, 0, 1, true);
				}
				break;
			// Play menu. Item 1 opens the records list in replay mode. Item 0 starts
			// saved-progress play: it asks whether to continue (state 3) if the current mode has a
			// saved level, and otherwise shows the intro pages (state 4).
			case 2:
				if (stateTicks == 1)
				{
					if (menuTexts == null)
					{
						menuTexts = loadTexts(state);
						menuIndex = 0;
						repaintNeeded = true;
					}
				}
				else
				{
					switch (popKey())
					{
						case -7:
							setState((byte)1);
							return;
						case 2:
							playTrack(1, 1);
							menuIndex = ((byte)(menuIndex - 1));
							if (menuIndex < 0)
								menuIndex = ((byte)(menuTexts.size() - 1));
							repaintNeeded = true;
							break;
						case -6:
						case 8:
							playTrack(2, 1);
							switch (menuIndex)
							{
								case 1:
									levelMode = 0;
									setState((byte)6);
									return;
								case 0:
									levelMode = 1;
									if (!options[1])
									{
										if (savedLevelA != -1)
											setState((byte)3);
										else
											setState((byte)4);
									}
									else if (savedLevelB != -1)
										setState((byte)3);
									else
										setState((byte)4);
									return;
							}
							break;
						case 5:
							playTrack(1, 1);
							menuIndex = ((byte)(menuIndex + 1));
							if (menuIndex >= menuTexts.size())
								menuIndex = 0;
							repaintNeeded = true;
							break;
					}
				}
				if ((redraw) && (repaintNeeded))
				{
					repaintNeeded = false;
					graphics.setColor(136);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					drawSprite(graphics, 1, -1, -1, 0);
					drawPanel(graphics, (String)menuTexts.elementAt(menuIndex), screenWidth / 2, 7 * (screenHeight / 10) + 3, 0, 1, true);
				}
				break;
			// Continue prompt, with item 1 preselected.
			case 3:
				if (stateTicks == 1)
				{
					if (menuTexts == null)
					{
						menuTexts = loadTexts(state);
						menuIndex = 1;
						repaintNeeded = true;
					}
				}
				else
				{
					switch (popKey())
					{
						case -7:
							goBack();
							return;
						case 2:
						case 1:
							playTrack(1, 1);
							menuIndex = 0;
							repaintNeeded = true;
							break;
						case 5:
						case 6:
							playTrack(1, 1);
							menuIndex = 1;
							repaintNeeded = true;
							break;
						case -6:
						case 8:
							playTrack(2, 1);
							// Item 0 starts over: it clears the current mode's saved level and
							// count, then shows the intro pages.
							if (menuIndex == 0)
							{
								if (!options[1])
								{
									scoredCount = 0;
									savedLevelA = -1;
									savedStepA = 1;
								}
								else
								{
									altScoredCount = 0;
									savedLevelB = -1;
									savedStepB = 1;
								}
								setState((byte)4);
							}
							else
							{
								if (!options[1])
								{
									// Item 1 resumes at the saved step, capped at 10, and then
									// loads that level in state 11.
									pendingLevel = savedLevelA;
									if (savedStepA > 10)
										savedStepA = 10;
									currentLevel = savedStepA;
								}
								else
								{
									pendingLevel = savedLevelB;
									if (savedStepB > 10)
										savedStepB = 10;
									currentLevel = savedStepB;
								}
								setState((byte)11);
							}
							return;
					}
				}
				if ((redraw) && (repaintNeeded))
				{
					repaintNeeded = false;
					drawBackground(graphics);
					drawPanel(graphics, (String)menuTexts.elementAt(0), screenWidth / 2, 2 * (screenHeight / 10), 2, 1, true);
					if (menuIndex == 0)
						drawPanel(graphics, (String)menuTexts.elementAt(1), screenWidth / 2, 5 * (screenHeight / 10), menuIndex == 0 ? 0 : 2, 1, false);
					else
						drawText(graphics, (String)menuTexts.elementAt(1), screenWidth / 2, 5 * (screenHeight / 10), menuIndex == 0 ? 0 : 2, 1);
					if (menuIndex == 1)
						drawPanel(graphics, (String)menuTexts.elementAt(2), screenWidth / 2, 7 * (screenHeight / 10), menuIndex == 1 ? 0 : 2, 1, false);
					else
						drawText(graphics, (String)menuTexts.elementAt(2), screenWidth / 2, 7 * (screenHeight / 10), menuIndex == 1 ? 0 : 2, 1);
				}
				break;
			// Intro pages: each fire shows the next text, and after the last one play continues to
			// state 5 in levelMode 1. With four texts, items 1-3 show in turn and the third fire
			// leaves.
			case 4:
				if (stateTicks == 1)
				{
					menuTexts = loadTexts(state);
					repaintNeeded = true;
				}
				else
				{
					switch (popKey())
					{
						case -7:
							setState((byte)1);
							return;
						case -6:
						case 8:
							playTrack(2, 1);
							menuIndex = ((byte)(menuIndex + 1));
							if (menuIndex >= menuTexts.size() - 1)
							{
								levelMode = 1;
								setState((byte)5);
								return;
							}
							repaintNeeded = true;
							break;
					}
				}
				if ((redraw) && (repaintNeeded))
				{
					repaintNeeded = false;
					drawBackground(graphics);
					drawPanel(graphics, (String)menuTexts.elementAt(0), screenWidth / 2, screenHeight / 10, 0, 1, false);
					if (images[27] == null)
					{
						graphics.setColor(9207412);
						graphics.fillRect(0, 2 * (screenHeight / 10) + 4, screenWidth, screenHeight);
					}
					else
					{
						drawSprite(graphics, 27, 0, 2 * (screenHeight / 10) + 4, 0);
					}
					drawWrappedText(graphics, (String)menuTexts.elementAt(menuIndex + 1), 20, 3 * (screenHeight / 10), screenWidth, 2, 1);
				}
				break;
			// Level entry screen shown before loading. menuIndex can only be 0, since right wraps
			// at 1 and left clamps at 0.
			case 5:
				if (stateTicks == 1)
				{
					menuTexts = loadTexts(state);
					repaintNeeded = true;
				}
				else
				{
					switch (popKey())
					{
						case -7:
							goBack();
							return;
						case -6:
						case 8:
							playTrack(2, 1);
							// In levelMode 1 this starts progress at level 1 for the current mode.
							// In replay mode currentLevel keeps the value chosen in state 6.
							pendingLevel = menuIndex;
							if (levelMode == 1)
							{
								if (!options[1])
								{
									savedLevelA = pendingLevel;
									savedStepA = 1;
									currentLevel = savedStepA;
								}
								else
								{
									savedLevelB = pendingLevel;
									savedStepB = 1;
									currentLevel = savedStepB;
								}
							}
							setState((byte)11);
							return;
						case 2:
							playTrack(1, 1);
							menuIndex = ((byte)(menuIndex - 1));
							if (menuIndex < 0)
								menuIndex = 0;
							repaintNeeded = true;
							break;
						case 5:
							playTrack(1, 1);
							menuIndex = ((byte)(menuIndex + 1));
							if (menuIndex >= 1)
								menuIndex = 0;
							repaintNeeded = true;
					}
				}
				if ((redraw) && (repaintNeeded))
				{
					repaintNeeded = false;
					drawBackground(graphics);
					if (images[27] == null)
					{
						graphics.setColor(9207412);
						graphics.fillRect(0, 2 * (screenHeight / 10) + 4, screenWidth, screenHeight);
					}
					else
					{
						drawSprite(graphics, 27, 0, 2 * (screenHeight / 10) + 4, 0);
					}
					String text = (String)menuTexts.elementAt(1);
					// The first 7 characters of text 1 form the heading and the rest is the
					// wrapped body, so the text must be at least 7 characters long.
					String heading = text.substring(0, 7);
					String rest = text.substring(7, text.length());
					String body = rest.substring(0, rest.length());
					drawPanel(graphics, (String)menuTexts.elementAt(0), screenWidth / 2, screenHeight / 10 + 3, 0, 1, false);
					drawText(graphics, heading, 10, 4 * (screenHeight / 10), 0, -1);
					drawSprite(graphics, 2, screenWidth - 36, 4 * (screenHeight / 10) - 16, 0);
					drawWrappedText(graphics, body, 20, 6 * (screenHeight / 10), screenWidth, 2, 1);
				}
				break;
			// Records list of 10 levels; left and right wrap between 0 and 9.
			case 6:
				if (stateTicks == 1)
				{
					menuTexts = loadTexts(state);
					repaintNeeded = true;
				}
				else
				{
					switch (popKey())
					{
						case -7:
							setState((byte)1);
							return;
						case -6:
						case 8:
							// Only levels with a recorded score can be replayed. They go to state
							// 5 with currentLevel set to index + 1 and levelMode 0.
							if (!options[1])
							{
								if (bestScores[menuIndex] != -1)
								{
									playTrack(2, 1);
									currentLevel = ((byte)(menuIndex + 1));
									levelMode = 0;
									setState((byte)5);
									return;
								}
							}
							else if (altBestScores[menuIndex] != -1)
							{
								playTrack(2, 1);
								currentLevel = ((byte)(menuIndex + 1));
								levelMode = 0;
								setState((byte)5);
								return;
							}
							break;
						case 2:
							playTrack(1, 1);
							menuIndex = ((byte)(menuIndex - 1));
							if (menuIndex < 0)
								menuIndex = 9;
							repaintNeeded = true;
							break;
						case 5:
							playTrack(1, 1);
							menuIndex = ((byte)(menuIndex + 1));
							if (menuIndex >= 10)
								menuIndex = 0;
							repaintNeeded = true;
					}
				}
				if ((redraw) && (repaintNeeded))
				{
					repaintNeeded = false;
					drawBackground(graphics);
					if (images[27] == null)
					{
						graphics.setColor(9207412);
						graphics.fillRect(0, 2 * (screenHeight / 10) + 4, screenWidth, screenHeight);
					}
					else
					{
						drawSprite(graphics, 27, 0, 2 * (screenHeight / 10) + 4, 0);
					}
					drawPanel(graphics, (String)menuTexts.elementAt(0), screenWidth / 2, screenHeight / 10 + 3, 0, 1, true);
					drawText(graphics, new String(Texts.levelNames[menuIndex], "UTF-8"), 2, 4 * (screenHeight / 10), 0, -1);
					// The sheet 2 frame for level n is 0 for the first level and n + 1 for the
					// others, matching the loading screen.
					if (menuIndex == 0)
						drawSprite(graphics, 2, screenWidth - 36, 4 * (screenHeight / 10) - 16, 0);
					else
						drawSprite(graphics, 2, screenWidth - 36, 4 * (screenHeight / 10) - 16, menuIndex + 2);
					// The description and bests show only for levels already finished in the
					// current mode.
					if (!options[1])
					{
						if (bestScores[menuIndex] != -1)
						{
							drawWrappedText(graphics, new String(Texts.levelDescriptions[menuIndex], "UTF-8"), 20, 5 * (screenHeight / 10), screenWidth, 2, 1);
							drawText(graphics, (String)menuTexts.elementAt(1) + " " + bestScores[menuIndex], screenWidth / 2, 8 * (screenHeight / 10) + 4, 0, 1);
							drawText(graphics, (String)menuTexts.elementAt(2) + " " + bestTimes[menuIndex], screenWidth / 2, 9 * (screenHeight / 10) + 4, 0, 1);
						}
						else
						{
							drawText(graphics, new String(Texts.noRecordText, "UTF-8"), screenWidth / 2, 6 * (screenHeight / 10), 0, 1);
						}
					}
					else if (altBestScores[menuIndex] != -1)
					{
						drawWrappedText(graphics, new String(Texts.levelDescriptions[menuIndex], "UTF-8"), 20, 5 * (screenHeight / 10), screenWidth, 2, 1);
						drawText(graphics, (String)menuTexts.elementAt(1) + " " + altBestScores[menuIndex], screenWidth / 2, 8 * (screenHeight / 10) + 4, 0, 1);
						drawText(graphics, (String)menuTexts.elementAt(2) + " " + altBestTimes[menuIndex], screenWidth / 2, 9 * (screenHeight / 10) + 4, 0, 1);
					}
					else
					{
						drawText(graphics, new String(Texts.noRecordText, "UTF-8"), screenWidth / 2, 6 * (screenHeight / 10), 0, 1);
					}
				}
				break;
			// Help pages: like state 4, but the last page returns to the previous state, so it
			// works from both the main menu and the pause menu.
			case 7:
				if (stateTicks == 1)
				{
					menuTexts = loadTexts(state);
					repaintNeeded = true;
				}
				else
				{
					switch (popKey())
					{
						case -7:
							goBack();
							return;
						case -6:
						case 8:
							playTrack(2, 1);
							menuIndex = ((byte)(menuIndex + 1));
							if (menuIndex >= menuTexts.size() - 1)
							{
								goBack();
								return;
							}
							repaintNeeded = true;
							break;
					}
				}
				if ((redraw) && (repaintNeeded))
				{
					repaintNeeded = false;
					drawBackground(graphics);
					drawPanel(graphics, (String)menuTexts.elementAt(0), screenWidth / 2, screenHeight / 10, 0, 1, false);
					if (images[27] == null)
					{
						graphics.setColor(9207412);
						graphics.fillRect(0, 2 * (screenHeight / 10) + 4, screenWidth, screenHeight);
					}
					else
					{
						drawSprite(graphics, 27, 0, 2 * (screenHeight / 10) + 4, 0);
					}
					drawWrappedText(graphics, (String)menuTexts.elementAt(menuIndex + 1), 20, 3 * (screenHeight / 10), screenWidth, 2, 1);
				}
				break;
			// Text pages reached from main menu item 3 and after state 17; the last page returns
			// to the main menu.
			case 8:
				if (stateTicks == 1)
				{
					menuTexts = loadTexts(state);
					repaintNeeded = true;
				}
				else
				{
					switch (popKey())
					{
						case -7:
							setState((byte)1);
							return;
						case -6:
						case 8:
							playTrack(2, 1);
							menuIndex = ((byte)(menuIndex + 1));
							if (menuIndex >= menuTexts.size() - 1)
							{
								setState((byte)1);
								return;
							}
							repaintNeeded = true;
							break;
					}
				}
				if ((redraw) && (repaintNeeded))
				{
					repaintNeeded = false;
					graphics.setColor(136);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					drawPanel(graphics, (String)menuTexts.elementAt(0), screenWidth / 2, screenHeight / 10, 0, 1, false);
					graphics.setColor(9207412);
					graphics.fillRect(0, 2 * (screenHeight / 10) + 4, screenWidth, screenHeight);
					drawWrappedText(graphics, (String)menuTexts.elementAt(menuIndex + 1), 20, 3 * (screenHeight / 10), screenWidth, 2, 1);
				}
				break;
			// Options menu with four items. While a level is loaded (world not null), item 1,
			// which flips options[1], is skipped in both directions and cannot be changed, and
			// leaving returns to the pause menu instead of the main menu.
			case 9:
				if (stateTicks == 1)
				{
					menuTexts = loadTexts(state);
					repaintNeeded = true;
				}
				else
				{
					switch (popKey())
					{
						case -7:
							if (world != null)
							{
								setState((byte)16);
								return;
							}
							setState((byte)1);
							return;
						case 5:
						case 6:
							playTrack(1, 1);
							menuIndex = ((byte)(menuIndex + 1));
							if (menuIndex > 3)
								menuIndex = 0;
							if ((world != null) && (menuIndex == 1))
								menuIndex = 2;
							repaintNeeded = true;
							break;
						case 2:
						case 1:
							playTrack(1, 1);
							menuIndex = ((byte)(menuIndex - 1));
							if (menuIndex < 0)
								menuIndex = 3;
							if ((world != null) && (menuIndex == 1))
								menuIndex = 0;
							repaintNeeded = true;
							break;
						case 8:
						case -6:
							playTrack(2, 1);
							repaintNeeded = true;
							switch (menuIndex)
							{
								case 0:
									// Changes made here reach the store only when saveSection(1)
									// next runs, at a level load or in state 17.
									options[0] = !options[0];
									break;
								case 1:
									if (world == null)
									{
										options[1] = !options[1];
									}
									break;
								case 2:
									setState((byte)10);
									break;
								case 3:
									if (world != null)
										setState((byte)16);
									else
										setState((byte)1);
									break;
							}
							return;
					}
				}
				if ((redraw) && (repaintNeeded))
				{
					repaintNeeded = false;
					drawBackground(graphics);
					if (images[27] == null)
					{
						graphics.setColor(9207412);
						graphics.fillRect(2, 2 * (screenHeight / 10) + 4, screenWidth - 4, screenHeight - (2 * (screenHeight / 10) + 16));
					}
					else
					{
						drawSprite(graphics, 27, 0, 2 * (screenHeight / 10) + 4, 0);
					}
					drawPanel(graphics, (String)menuTexts.elementAt(0), screenWidth / 2, screenHeight / 10, 0, 1, true);
					if (menuIndex == 0)
					{
						drawPanel(graphics, "", 10, 5 * screenHeight / 14, 0, 1, false);
						drawText(graphics, (String)menuTexts.elementAt(3), 10, 5 * screenHeight / 14, menuIndex == 0 ? 0 : 2, -1);
						drawText(graphics, (String)menuTexts.elementAt(options[0] ? 1 : 2), screenWidth - 65, 5 * screenHeight / 14, menuIndex == 0 ? 0 : 2, -1);
					}
					else
					{
						drawText(graphics, (String)menuTexts.elementAt(3), 10, 5 * screenHeight / 14, menuIndex == 0 ? 0 : 2, -1);
						drawText(graphics, (String)menuTexts.elementAt(options[0] ? 1 : 2), screenWidth - 65, 5 * screenHeight / 14, menuIndex == 0 ? 0 : 2, -1);
					}
					if (menuIndex == 1)
					{
						drawPanel(graphics, "", 10, 7 * screenHeight / 14, 0, 1, false);
						drawText(graphics, (String)menuTexts.elementAt(6), 10, 7 * screenHeight / 14, menuIndex == 1 ? 0 : 2, -1);
						drawText(graphics, (String)menuTexts.elementAt(options[1] ? 5 : 4), screenWidth - 65, 7 * screenHeight / 14, menuIndex == 1 ? 0 : 2, -1);
					}
					else
					{
						drawText(graphics, (String)menuTexts.elementAt(6), 10, 7 * screenHeight / 14, menuIndex == 1 ? 0 : 2, -1);
						drawText(graphics, (String)menuTexts.elementAt(options[1] ? 5 : 4), screenWidth - 65, 7 * screenHeight / 14, menuIndex == 1 ? 0 : 2, -1);
					}
					if (menuIndex == 2)
					{
						drawPanel(graphics, "", 10, 9 * screenHeight / 14, 0, 1, false);
						drawText(graphics, (String)menuTexts.elementAt(7), 10, 9 * screenHeight / 14, menuIndex == 2 ? 0 : 2, -1);
					}
					else
					{
						drawText(graphics, (String)menuTexts.elementAt(7), 10, 9 * screenHeight / 14, menuIndex == 2 ? 0 : 2, -1);
					}
					if (menuIndex == 3)
					{
						drawPanel(graphics, "", 10, 11 * screenHeight / 14, 0, 1, false);
						drawText(graphics, (String)menuTexts.elementAt(8), 10, 11 * screenHeight / 14, menuIndex == 3 ? 0 : 2, -1);
					}
					else
					{
						drawText(graphics, (String)menuTexts.elementAt(8), 10, 11 * screenHeight / 14, menuIndex == 3 ? 0 : 2, -1);
					}
				}
				break;
			// Key binding: the next raw key is bound to up, then down, left, right and fire in
			// turn. A key already bound earlier in this pass is rejected, and the same action is
			// asked for again. After fire, goBack returns to the options.
			case 10:
				if (stateTicks == 1)
				{
					menuTexts = loadTexts(state);
					repaintNeeded = true;
				}
				else
				{
					int key;
					if ((key = popKey()) != -10000)
					{
						switch (menuIndex)
						{
							case 0:
								keyUp = key;
								break;
							// Up takes any key; each later action checks only the actions bound
							// before it.
							case 1:
								if (keyUp != key)
									keyDown = key;
								else
									key = -10000;
								break;
							case 2:
								if ((keyUp != key) && (keyDown != key))
									keyLeft = key;
								else
									key = -10000;
								break;
							case 3:
								if ((keyUp != key) && (keyDown != key) && (keyLeft != key))
									keyRight = key;
								else
									key = -10000;
								break;
							case 4:
								if ((keyUp != key) && (keyDown != key) && (keyLeft != key) && (keyRight != key))
									keyFire = key;
								else
									key = -10000;
						}
						if (key != -10000)
						{
							menuIndex = ((byte)(menuIndex + 1));
							repaintNeeded = true;
							if (menuIndex > 4)
							{
								goBack();
								return;
							}
						}
					}
				}
				if ((!redraw) || (!repaintNeeded))
					break;
				repaintNeeded = false;
				drawBackground(graphics);
				if (images[27] == null)
				{
					graphics.setColor(9207412);
					graphics.fillRect(2, 2 * (screenHeight / 10) + 4, screenWidth - 4, screenHeight - (2 * (screenHeight / 10) + 16));
				}
				else
				{
					drawSprite(graphics, 27, 0, 2 * (screenHeight / 10) + 4, 0);
				}
				drawPanel(graphics, (String)menuTexts.elementAt(0), screenWidth / 2, screenHeight / 10, 0, 1, true);
				drawText(graphics, (String)menuTexts.elementAt(menuIndex + 1), screenWidth / 2, 4 * (screenHeight / 10), 0, 1);
				break;
			// Level loading is spread over ticks so the bar can redraw between steps. Tick 1
			// resets the bar, 2 frees the menu images and names the level, 3 builds and loads the
			// world, and 4-7 read the four level sections and write store parts 1-4 in order
			// before the intro starts.
			case 11:
				switch (stateTicks)
				{
					case 2:
						unloadImage(2);
						unloadImage(26);
						unloadImage(27);
						unloadImage(1);
						if (hudTexts == null)
							hudTexts = loadTexts(state);
						// Only levels 1 to 10 have a world choice below.
						levelTitle = new String(Texts.levelNames[(currentLevel - 1)], "UTF-8");
						break;
					case 1:
						resetBar();
						repaintNeeded = true;
						break;
					case 3:
						switch (currentLevel)
						{
							case 3:
							case 4:
								world = new cWorld(6, 3, 3, 4, 4);
								break;
							case 5:
								world = new cWorld(6, 3, 3, 0, 4);
								break;
							case 6:
								world = new cWorld(7, 3, 3, 3, 1);
								break;
							case 7:
								world = new cWorld(7, 1, 1, 3, 1);
								break;
							case 8:
								world = new cWorld(8, 8, 8, 11, 1);
								break;
							case 9:
								world = new cWorld(8, 8, 8, 11, 9);
								break;
							case 10:
								world = new cWorld(8, 8, 8, 11, 9);
								break;
							case 1:
							case 2:
								world = new cWorld(5, 0, 0, 0, 0);
						}
						world.load("/res/l" + currentLevel + ".bin");
						break;
					case 4:
						if (!options[1])
							loadLevel("/res/m" + currentLevel + ".bin", 1);
						else
							loadLevel("/res/mh" + currentLevel + ".bin", 1);
						// Store part 1 deletes the store, so parts 2-4 must follow on the next
						// ticks for loadRecords to find all 51 records.
						saveSection(1);
						repaintNeeded = true;
						break;
					case 5:
						loadLevel("/res/m" + currentLevel + ".bin", 2);
						saveSection(2);
						break;
					case 6:
						loadLevel("/res/m" + currentLevel + ".bin", 3);
						saveSection(3);
						repaintNeeded = true;
						break;
					case 7:
					default:
						// Unlike tick 4, ticks 5-7 always read the normal level file, even in
						// hard mode (options[1]).
						loadLevel("/res/m" + currentLevel + ".bin", 4);
						saveSection(4);
						ensureImage(world.image);
						// Flags the world for a full redraw, which paint checks before adding
						// overlays.
						world.redrawPending = 1;
						setState((byte)12);
				}
				// The bar is redrawn only on ticks that set repaintNeeded: 1, 4, 6, and tick 7,
				// whose setState sets it. Its four steps therefore fill over four draws.
				if ((redraw) && (repaintNeeded))
				{
					repaintNeeded = false;
					drawLoading(graphics, 4, 0, true);
					if (stateTicks > 1)
					{
						// Shows the level number and title with the level's frame of sheet 2.
						drawPanel(graphics, currentLevel + ":" + levelTitle, screenWidth / 2 - 5, 4 * (screenHeight / 10), 2, 1, false);
						if (currentLevel == 1)
							drawSprite(graphics, 2, screenWidth / 2 - 16, screenHeight / 10, 0);
						else
							drawSprite(graphics, 2, screenWidth / 2 - 16, screenHeight / 10, currentLevel + 1);
					}
				}
				break;
			// Level intro. Tick 1 resets the view; a pulse then marks the player until tick 96,
			// which fire skips ahead to. After that, objects update until the player reaches state
			// 0 or 1, when the level description shows and fire starts play.
			case 12:
				if (stateTicks >= 10)
					stateTicks = ((short)(stateTicks + 1));
				switch (stateTicks)
				{
					case 2:
					default:
						if (stateTicks < 96)
						{
							repaintNeeded = true;
							clampCamera(player.pos.x, player.pos.y);
							if (popKey() == 8)
								stateTicks = 96;
						}
						else if ((player.state == 0) || (player.state == 1))
						{
							if (menuIndex == -1)
							{
								menuIndex = 1;
								repaintNeeded = true;
							}
							if (popKey() == 8)
							{
								world.resetView = 1;
								clearKeys();
								score = 0;
								elapsedTicks = 0;
								// Level music: track 9 for levels 1-5, 10 for levels 6-7 and 11
								// for levels 8-10. These tracks lock the music until they end.
								if (currentLevel < 6)
									playTrack(9, 1);
								else if (currentLevel < 8)
									playTrack(10, 1);
								else if (currentLevel < 11)
									playTrack(11, 1);
								world.redrawPending = 1;
								repaintNeeded = true;
								setState((byte)13);
							}
						}
						else
						{
							repaintNeeded = true;
							for (int j = 0; j < objects.length; j++)
							{
								if (objects[j] != null)
									objects[j].update();
							}
							clampCamera(player.pos.x, player.pos.y);
						}
						break;
					case 1:
						world.resetView = 1;
						clearKeys();
						repaintNeeded = true;
						menuIndex = -1;
				}
				if ((redraw) && (repaintNeeded))
				{
					repaintNeeded = false;
					if (stateTicks == 1)
					{
						graphics.setColor(136);
						graphics.fillRect(0, 0, screenWidth, screenHeight);
						world.draw();
					}
					else
					{
						// menuIndex 1 draws the description once and drops to 0, so later frames
						// redraw only the world.
						switch (menuIndex)
						{
							case -1:
								world.draw();
								return;
							case 0:
								break;
							case 1:
								menuIndex = 0;
								world.draw();
								for (int j = objects.length - 1; j >= 0; j--)
								{
									if (objects[j] != null)
										objects[j].draw(graphics);
								}
								graphics.setClip(0, 0, screenWidth, screenHeight);
								drawBorder(graphics, offsetX, offsetY);
								graphics.setColor(9207412);
								graphics.fillRect(0, 1 * (screenHeight / 10) + 4, screenWidth, screenHeight);
								drawWrappedText(graphics, new String(Texts.levelDescriptions[(currentLevel - 1)], "UTF-8"), 20, 2 * (screenHeight / 10), screenWidth, 2, 1);
						}
						world.draw();
					}
				}
				break;
			// Play. The left soft key, seen through lastKey, pauses the game. Otherwise every
			// object updates, the camera follows the player, and the result is checked once per
			// tick.
			case 13:
				if (lastKey == -6)
				{
					repaintNeeded = true;
					graphics.setColor(136);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					setState((byte)16);
					clearKeys();
				}
				else
				{
					for (int j = 0; j < objects.length; j++)
					{
						if (objects[j] != null)
							objects[j].update();
					}
					clampCamera(player.pos.x, player.pos.y);
					byte result;
					if ((result = levelResult()) != -1)
					{
						// Track 4 plays for a loss, track 3 for a win.
						if (result == 0)
							playTrack(4, 1);
						else
							playTrack(3, 1);
						world.redrawPending = 1;
						world.draw();
						graphics.setClip(0, 0, screenWidth, screenHeight);
						drawBorder(graphics, offsetX, offsetY);
						setState((byte)14);
					}
					else
					{
						world.draw();
					}
				}
				break;
			// Result screen, where fire moves on. Outside replay, a loss reloads the level and a
			// win records the bests and goes to the level-complete screen.
			case 14:
				// Hard mode (options[1]) keeps its bests in its own tables.
				short[] modeBestTimes = options[1] ? altBestTimes : bestTimes;
				short[] modeBestScores = options[1] ? altBestScores : bestScores;
				if (stateTicks >= 10)
					stateTicks = ((short)(stateTicks + 1));
				switch (stateTicks)
				{
					case 1:
						repaintNeeded = true;
						break;
					default:
						switch (popKey())
						{
							case 0:
							case 1:
							case 2:
							case 3:
							case 4:
							case 5:
							case 6:
							case 7:
							case 9:
							default:
								break;
							case -6:
							case 8:
								playTrack(2, 1);
								// In replay mode (levelMode 0) a won level updates the best time
								// and score, and play returns to the records list.
								if (levelMode == 0)
								{
									// The best time keeps the smaller value and the best score the
									// larger.
									if (levelResult() != 0)
									{
										if (elapsedTicks < modeBestTimes[(currentLevel - 1)])
											modeBestTimes[(currentLevel - 1)] = elapsedTicks;
										if (score > modeBestScores[(currentLevel - 1)])
											modeBestScores[(currentLevel - 1)] = score;
									}
									// Replay ends by freeing the level and reloading the images
									// the records list needs.
									unloadLevel();
									unloadImage(10);
									ensureImage(2);
									ensureImage(26);
									ensureImage(27);
									setState((byte)6);
									return;
								}
								// A loss reloads the same level through state 11; a win records
								// the bests and goes to state 15.
								switch (levelResult())
								{
									case 0:
										setState((byte)11);
										return;
									case 1:
									case 2:
										if (elapsedTicks < modeBestTimes[(currentLevel - 1)])
											modeBestTimes[(currentLevel - 1)] = elapsedTicks;
										if (score > modeBestScores[(currentLevel - 1)])
											modeBestScores[(currentLevel - 1)] = score;
										setState((byte)15);
								}
								return;
						}
				}
				clampCamera(player.pos.x, player.pos.y);
				if (!repaintNeeded)
					break;
				repaintNeeded = false;
				world.draw();
				for (int j = objects.length - 1; j >= 1; j--)
				{
					if (objects[j] != null)
						objects[j].draw(graphics);
				}
				graphics.setClip(0, 0, screenWidth, screenHeight);
				drawBorder(graphics, offsetX, offsetY);
				if (levelResult() != 0)
				{
					drawPanel(graphics, (String)hudTexts.elementAt(1), screenWidth / 2, screenHeight / 10, 0, 1, false);
					// The time line shows only while the time beats the stored best, before fire
					// writes it, so it marks a new record.
					if (elapsedTicks < modeBestTimes[(currentLevel - 1)])
					{
						graphics.setColor(136);
						graphics.fillRect(0, screenHeight - 20, screenWidth, 20);
						drawText(graphics, (String)hudTexts.elementAt(10) + " " + elapsedTicks + " S", screenWidth / 2, screenHeight - 15, 0, 1);
					}
				}
				else
				{
					drawPanel(graphics, (String)hudTexts.elementAt(2), screenWidth / 2, screenHeight / 10, 0, 1, false);
				}
				break;
			// Level complete. Ticks 1-3 show the loading bar, and tick 4 frees the level and loads
			// its picture. Fire then saves progress and moves to the next level, or to the ending
			// after level 10.
			case 15:
				switch (stateTicks)
				{
					case 1:
						// Falls through, so tick 1 also asks for a redraw.
						resetBar();
					case 2:
					case 3:
						repaintNeeded = true;
						break;
					case 4:
						unloadLevel();
						menuTexts = loadTexts(state);
						if (currentLevel < 6)
							ensureImage(23);
						else
							ensureImage(24);
						repaintNeeded = true;
						break;
					default:
						switch (popKey())
						{
							case -6:
							case 8:
								playTrack(2, 1);
								if (!options[1])
								{
									savedLevelA = pendingLevel;
									// The saved step is the next level, so a resumed game starts
									// after the level just finished.
									currentLevel = ((byte)(currentLevel + 1));
									savedStepA = currentLevel;
								}
								else
								{
									savedLevelB = pendingLevel;
									currentLevel = ((byte)(currentLevel + 1));
									savedStepB = currentLevel;
								}
								if (currentLevel > 10)
								{
									unloadImage(10);
									unloadImage(23);
									unloadImage(24);
									System.gc();
									setState((byte)17);
									return;
								}
								unloadImage(23);
								unloadImage(24);
								System.gc();
								setState((byte)11);
								return;
						}
						break;
				}
				if ((!redraw) || (!repaintNeeded))
					break;
				repaintNeeded = false;
				switch (stateTicks)
				{
					default:
						drawBackground(graphics);
						graphics.setColor(9207412);
						graphics.fillRect(0, 2 * (screenHeight / 10) + 4, screenWidth, screenHeight);
						if (currentLevel < 6)
							drawSprite(graphics, 23, 0, 2 * (screenHeight / 10) + 4, 0);
						else
							drawSprite(graphics, 24, 0, 2 * (screenHeight / 10) + 4, 0);
						if (stateTicks > 1)
						{
							drawPanel(graphics, (String)menuTexts.elementAt(0), screenWidth / 2, screenHeight / 10, 0, 1, false);
							// The bests shown are for currentLevel, the level just finished, since
							// currentLevel advances only on fire.
							drawSprite(graphics, 2, screenWidth / 2 - 16, 4 * (screenHeight / 10), pendingLevel);
							if (!options[1])
							{
								drawText(graphics, (String)menuTexts.elementAt(1) + " " + bestScores[(currentLevel - 1)], screenWidth / 2, 6 * (screenHeight / 10), 2, 1);
								drawText(graphics, (String)menuTexts.elementAt(2) + " " + bestTimes[(currentLevel - 1)], screenWidth / 2, 7 * (screenHeight / 10), 2, 1);
							}
							else
							{
								drawText(graphics, (String)menuTexts.elementAt(1) + " " + altBestScores[(currentLevel - 1)], screenWidth / 2, 6 * (screenHeight / 10), 2, 1);
								drawText(graphics, (String)menuTexts.elementAt(2) + " " + altBestTimes[(currentLevel - 1)], screenWidth / 2, 7 * (screenHeight / 10), 2, 1);
							}
						}
						break;
					case 1:
					case 2:
					case 3:
						// Ticks 1-3 draw a five-step bar, so it stops at three fifths.
						drawLoading(graphics, 5, 0, true);
				}
				break;
			// Pause menu of six items that wraps both ways; its labels come from hudTexts 4-9.
			case 16:
				switch (popKey())
				{
					case 2:
						repaintNeeded = true;
						menuIndex = ((byte)(menuIndex - 1));
						if (menuIndex < 0)
							menuIndex = 5;
						playTrack(1, 1);
						break;
					case 5:
						repaintNeeded = true;
						menuIndex = ((byte)(menuIndex + 1));
						if (menuIndex >= 6)
							menuIndex = 0;
						playTrack(1, 1);
						break;
					case 8:
					case -6:
						playTrack(2, 1);
						switch (menuIndex)
						{
							// Resume forces a full world redraw and empties keys pressed while
							// paused.
							case 0:
								repaintNeeded = true;
								world.resetView = 1;
								world.redrawPending = 1;
								clearKeys();
								setState((byte)13);
								return;
							case 1:
								// Restart reloads the same level, since currentLevel is unchanged.
								unloadLevel();
								setState((byte)11);
								return;
							// Help and options keep the level loaded, and both come back here:
							// help through goBack, and options because world is not null.
							case 2:
								setState((byte)7);
								return;
							case 3:
								setState((byte)9);
								return;
							case 4:
								// Quit to the main menu: frees the level and reloads the menu
								// images.
								unloadLevel();
								unloadImage(10);
								ensureImage(2);
								ensureImage(26);
								ensureImage(27);
								setState((byte)1);
								return;
							case 5:
								setState((byte)18);
								return;
						}
						break;
				}
				if ((redraw) && (repaintNeeded))
				{
					repaintNeeded = false;
					drawBackground(graphics);
					drawPanel(graphics, (String)hudTexts.elementAt(menuIndex + 4), screenWidth / 2, 5 * (screenHeight / 10) + 3, 0, 1, true);
				}
				break;
			// Ending. Ticks 3 and 4 write the whole store, parts 1-2 then parts 3-4, and fire then
			// shows the closing pages of state 8.
			case 17:
				if (stateTicks >= 10)
					stateTicks = ((short)(stateTicks + 1));
				switch (stateTicks)
				{
					case 2:
						menuTexts = loadTexts(state);
						repaintNeeded = true;
						break;
					case 1:
						resetBar();
						repaintNeeded = true;
						break;
					case 3:
						// Part 1 recreates the store and part 4 closes it, so both ticks must run
						// in this order.
						saveSection(1);
						saveSection(2);
						ensureImage(25);
						repaintNeeded = true;
						break;
					case 4:
						saveSection(3);
						saveSection(4);
						repaintNeeded = true;
						break;
					default:
						switch (popKey())
						{
							case -6:
							case 8:
								unloadImage(25);
								ensureImage(2);
								ensureImage(26);
								ensureImage(27);
								setState((byte)8);
								return;
						}
						break;
				}
				if ((!redraw) || (!repaintNeeded))
					break;
				repaintNeeded = false;
				switch (stateTicks)
				{
					case 1:
					case 2:
					case 3:
						drawLoading(graphics, 4, 0, true);
						break;
					default:
						drawBackground(graphics);
						drawPanel(graphics, (String)menuTexts.elementAt(0), screenWidth / 2, screenHeight / 10, 0, 1, false);
						graphics.setColor(9207412);
						graphics.fillRect(0, 2 * (screenHeight / 10) + 4, screenWidth, screenHeight);
						drawSprite(graphics, 25, 0, 2 * (screenHeight / 10) + 4, 0);
						drawWrappedText(graphics, (String)menuTexts.elementAt(1), 20, 3 * (screenHeight / 10), screenWidth, 2, 1);
				}
				break;
			// Exit prompt. Answer 0 sets state to -1 directly, so the run loop stops after this
			// frame. Answer 1 or the right soft key returns to the previous state.
			case 18:
				if (stateTicks == 1)
				{
					menuTexts = loadTexts(state);
					repaintNeeded = true;
				}
				else
				{
					switch (popKey())
					{
						case -7:
							goBack();
							return;
						case 5:
							playTrack(1, 1);
							menuIndex = 1;
							repaintNeeded = true;
							break;
						case 2:
							playTrack(1, 1);
							menuIndex = 0;
							repaintNeeded = true;
							break;
						case 8:
						case -6:
							playTrack(2, 1);
							if (menuIndex == 0)
							{
								state = -1;
								repaintNeeded = true;
								break;
							}
							goBack();
							return;
					}
				}
				if ((!redraw) || (!repaintNeeded))
					break;
				repaintNeeded = false;
				// The exit text is the last frame drawn before the loop ends.
				if (state == -1)
				{
					drawBackground(graphics);
					drawText(graphics, new String(Texts.exitText, "UTF-8"), screenWidth / 2, screenHeight - 40, 0, 1);
				}
				else
				{
					drawBackground(graphics);
					drawPanel(graphics, (String)menuTexts.elementAt(0), screenWidth / 2, screenHeight / 2 - 20, 2, 1, true);
					if (menuIndex == 0)
					{
						graphics.setColor(9207412);
						graphics.fillRect(screenWidth / 2 - 25, screenHeight / 2 + 14, 23, 20);
						drawText(graphics, (String)menuTexts.elementAt(1), screenWidth / 2 - 20, screenHeight / 2 + 20, menuIndex == 0 ? 0 : 2, -1);
					}
					else
					{
						drawText(graphics, (String)menuTexts.elementAt(1), screenWidth / 2 - 20, screenHeight / 2 + 20, menuIndex == 0 ? 0 : 2, -1);
					}
					if (menuIndex == 1)
					{
						graphics.setColor(9207412);
						graphics.fillRect(screenWidth / 2 + 15, screenHeight / 2 + 14, 23, 20);
						drawText(graphics, (String)menuTexts.elementAt(2), screenWidth / 2 + 20, screenHeight / 2 + 20, menuIndex == 1 ? 0 : 2, -1);
						break;
					}
					drawText(graphics, (String)menuTexts.elementAt(2), screenWidth / 2 + 20, screenHeight / 2 + 20, menuIndex == 1 ? 0 : 2, -1);
				}
		}
	}
}
