/*
 * Checks what the game keeps in its record store: options, key bindings, best scores and times for
 * both modes, and the saved level and step. Two tests boot with MicroEmulator's file-backed store,
 * so data written by one boot is read by the next. Others park the loop in state 19 and call
 * saveSection, loadAll, openStore and closeStore directly. The rest check the resume prompt, the
 * records screen's replays, the separate hard-mode tables and the save made by the ending.
 */
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/** Issue "Progress": saving, resuming, records and replay, and the ending. */
public class ProgressTest extends OnPhone {
	/**
	 * Deletes everything below dir, depth first, but keeps dir itself. listFiles returns null for
	 * a missing folder or a plain file, which ends the recursion there. Failed deletes are
	 * ignored.
	 */
	static void deleteStores(File dir) {
		File[] files = dir.listFiles();
		if (files != null)
			for (File f : files) {
				deleteStores(f);
				f.delete();
			}
	}

	short[] shorts(String name) throws Exception {
		return (short[]) phone.get(name);
	}

	@Test
	public void levelLoadSavesAndTheNextStartLoadsIt() throws Exception {
		// Clears the emulator's store folder so the first boot finds no store.
		deleteStores(new File(System.getProperty("user.home"), ".microemulator"));
		phone = Phone.boot("--rms", "file");
		assertEquals("a missing store leaves the defaults", -1, phone.num("savedLevelA"));
		phone.menuTo(1, Phone.LEFT, Phone.FIRE);
		// Non-default values for the fire key and two record slots show after the second boot
		// whether they were saved and read back.
		phone.set("keyFire", (int) '0');
		shorts("bestScores")[3] = 120;
		shorts("altBestTimes")[5] = 77;
		// Starting the campaign runs through the story to level start (11) and intro (12); the
		// save is made on that level load.
		phone.menuTo(2, Phone.FIRE);
		phone.menuTo(4, Phone.FIRE);
		while (phone.state() != 11)
			phone.press(Phone.FIRE);
		phone.awaitState(12);

		phone = Phone.boot("--rms", "file");
		// stateTicks above 6 is taken as the point where the boot load has finished.
		phone.await("the boot load", () -> phone.get("bestScores") != null && phone.num("stateTicks") > 6);
		// Sound is on because the first boot answered Yes (LEFT, FIRE).
		assertTrue("sound on", phone.flag(0));
		assertFalse(phone.flag(1));
		assertEquals(0, phone.num("savedLevelA"));
		assertEquals(1, phone.num("savedStepA"));
		assertEquals(120, shorts("bestScores")[3]);
		assertEquals(77, shorts("altBestTimes")[5]);
		assertEquals('0', phone.num("keyFire"));
		// bestScores[3] is the only score raised above its default of -1.
		assertEquals(1, phone.num("scoredCount"));
	}

	@Test
	public void recordLayoutRoundTripsAndAShortStoreKeepsTheRestDefault() throws Exception {
		phone = Phone.boot();
		// Parking the loop keeps it from running while the store is written and read from this
		// thread.
		phone.set("state", (byte) 19); // park the loop
		phone.await("the boot load", () -> phone.get("bestScores") != null);
		((boolean[]) phone.get("options"))[1] = true;
		shorts("bestScores")[0] = 300;
		shorts("bestTimes")[9] = 12;
		shorts("altBestScores")[2] = 400;
		phone.set("savedLevelB", (byte) 0);
		phone.set("savedStepB", (byte) 7);
		phone.set("keyLeft", -3);
		for (int section = 1; section <= 4; section++)
			phone.call("cGame", "saveSection", section);
		phone.call("cGame", "loadAll");
		assertTrue(phone.flag(1));
		assertEquals(300, shorts("bestScores")[0]);
		assertEquals(12, shorts("bestTimes")[9]);
		assertEquals(400, shorts("altBestScores")[2]);
		assertEquals(7, phone.num("savedStepB"));
		assertEquals(-3, phone.num("keyLeft"));
		phone.call("cGame", "openStore");
		// Four saved sections make 51 records.
		assertEquals(51, ((Number) phone.call(phone.get("recordStore"), "getNumRecords")).intValue());
		phone.call("cGame", "closeStore");

		// Saving only sections 1 and 2 is expected to leave the store shorter. loadAll then reads
		// the new score from the early records and gives defaults for later fields: -1 for scores
		// and the saved level, and '4' for the left key.
		shorts("bestScores")[0] = 500;
		phone.call("cGame", "saveSection", 1);
		phone.call("cGame", "saveSection", 2);
		phone.call("cGame", "closeStore");
		phone.call("cGame", "loadAll");
		assertEquals("read before the store ran short", 500, shorts("bestScores")[0]);
		assertEquals("past the end: default", -1, shorts("altBestScores")[2]);
		assertEquals(-1, phone.num("savedLevelB"));
		assertEquals('4', phone.num("keyLeft"));
	}

	@Test
	public void campaignWithASavedGameAsksThenStartsOverOrContinues() throws Exception {
		phone = Phone.menu(false);
		phone.set("savedLevelA", (byte) 0);
		phone.set("savedStepA", (byte) 3);
		phone.menuTo(2, Phone.FIRE);
		phone.menuTo(3, Phone.FIRE);
		// The prompt lists Start over, then Continue. UP then fire starts over, which resets the
		// save to level -1, step 1, and shows the story.
		phone.menuTo(4, Phone.UP, Phone.FIRE);
		assertEquals(-1, phone.num("savedLevelA"));
		assertEquals(1, phone.num("savedStepA"));

		phone.menuTo(1, Phone.SOFT_RIGHT);
		phone.set("savedLevelA", (byte) 0);
		phone.set("savedStepA", (byte) 3);
		phone.menuTo(2, Phone.FIRE);
		phone.menuTo(3, Phone.FIRE);
		// Fire on the prompt's starting choice continues at the saved step, level 3.
		phone.menuTo(11, Phone.FIRE);
		assertEquals(3, phone.num("currentLevel"));
		phone.awaitState(12);
	}

	@Test
	public void recordsListLevelsAndAWonReplayUpdatesTheBest() throws Exception {
		phone = Phone.menu(false);
		// Index 1 is level 2's record; level 1 keeps no record.
		shorts("bestScores")[1] = 200;
		shorts("bestTimes")[1] = 400;
		phone.menuTo(2, Phone.FIRE);
		phone.menuTo(6, Phone.RIGHT, Phone.FIRE);
		// Fire on a level with no record does not start a replay.
		phone.press(Phone.FIRE);
		assertEquals("no record: no replay", 6, phone.state());
		phone.press(Phone.LEFT);
		// The ten-level list wraps from 0 to 9.
		assertEquals("the list wraps", 9, phone.num("menuIndex"));
		// Two RIGHT presses from 9 reach index 1, level 2, and fire opens the depart screen (5).
		phone.menuTo(5, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
		phone.fireUntil(11);
		assertEquals(2, phone.num("currentLevel"));
		phone.awaitState(12);
		phone.fireUntil(13);
		Phone.moveTo(phone.player(), 1200, 346);
		phone.awaitState(14);
		// After a replay, fire returns to the records screen (6). A win with 0 points keeps the
		// 200 record but lowers the 400 time.
		phone.fireUntil(6);
		assertEquals("the better score stays", 200, shorts("bestScores")[1]);
		assertTrue("the better time", shorts("bestTimes")[1] < 400);
		shorts("bestTimes")[1] = 400;
		phone.menuTo(5, Phone.RIGHT, Phone.FIRE);
		phone.fireUntil(11);
		phone.awaitState(12);
		phone.fireUntil(13);
		// A lost replay changes neither the time nor the score, even with a higher score.
		phone.set("score", (short) 500);
		Phone.set(phone.player(), "dmg", (byte) 3);
		phone.awaitState(14);
		phone.fireUntil(6);
		assertEquals("a lost replay keeps the time", 400, shorts("bestTimes")[1]);
		assertEquals("and the score", 200, shorts("bestScores")[1]);
	}

	@Test
	public void aHardWinKeepsItsBestInTheHardTablesOnly() throws Exception {
		phone = Phone.play(1, true);
		phone.set("score", (short) 30);
		Phone.moveTo(phone.player(), 1200, 346);
		phone.awaitState(14);
		phone.fireUntil(15);
		assertEquals(30, shorts("altBestScores")[0]);
		// The stored time is the level's elapsedTicks. The normal tables keep their defaults of -1
		// and 999.
		assertEquals(phone.num("elapsedTicks"), shorts("altBestTimes")[0]);
		assertEquals(-1, shorts("bestScores")[0]);
		assertEquals(999, shorts("bestTimes")[0]);
	}

	@Test
	public void finishingTheLastLevelShowsTheEndingSavesAndTheAboutPages() throws Exception {
		phone = Phone.play(10, false);
		// State -1 takes the level-10 boss out before the goal is reached.
		Phone.set(phone.get("boss"), "state", (byte) -1);
		Phone.moveTo(phone.player(), 1200, 346);
		phone.awaitState(14);
		phone.fireUntil(15);
		phone.await("the score screen", () -> phone.num("stateTicks") > 4);
		// After the last level, fire leads to the ending (17). The save then holds step 11, one
		// past the last level, and fire goes on through About (8) to the main menu.
		phone.fireUntil(17);
		phone.await("the save", () -> phone.num("stateTicks") > 4);
		assertEquals(11, phone.num("savedStepA"));
		phone.fireUntil(8);
		phone.fireUntil(1);
	}
}
