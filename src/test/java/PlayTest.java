/*
 * Plays levels started through Phone.play, which ends in play state 13. The tests place the player
 * or enemies by writing their pos fields, then poll states, hit points and score with Phone.await,
 * because the game loop runs on its own thread. Game states seen here are 11 (level start), 12
 * (intro), 13 (play), 14 (result), 15 (score screen) and 16 (pause). Player and object states are
 * compared as the raw numbers the game uses.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** Issue "Play": a level played from a new campaign, won, lost, paused, and in hard mode. */
public class PlayTest extends OnPhone {
	/**
	 * Teleports and landings use this y; GROUND - 32 is the height of the wall top and the top of
	 * the slope.
	 */
	static final int GROUND = 346; // feet of a player standing on the floor (floor top 352)

	int[] pos() throws Exception {
		return Phone.pos(phone.player());
	}

	int pstate() throws Exception {
		return Phone.num(phone.player(), "state");
	}

	/** Puts the player somewhere and waits for it to stand still there. */
	void standAt(int x, int y) throws Exception {
		// After a teleport the player may still be falling or sliding. Waiting for an idle state
		// at floor height keeps the next key from landing mid-fall.
		Phone.moveTo(phone.player(), x, y);
		phone.await("the player standing", () -> pstate() <= 1 && Phone.pos(phone.player())[1] == GROUND);
	}

	@Test
	public void newCampaignRunsStoryLevelStartLoadingAndIntro() throws Exception {
		phone = Phone.menu(false);
		// With no saved game, Campaign goes straight to the story (state 4). Its pages are read
		// with one fire each, then the depart screen (5) leads to level start (11).
		phone.menuTo(2, Phone.FIRE);
		phone.menuTo(4, Phone.FIRE);
		int pages = ((Vector<?>) phone.get("menuTexts")).size() - 1;
		for (int i = 0; i < pages; i++)
			phone.press(Phone.FIRE);
		phone.awaitState(5);
		phone.menuTo(11, Phone.FIRE);
		phone.await("the level's name", () -> "Harbour".equals(phone.get("levelTitle")));
		phone.awaitState(12);
		assertEquals(1, phone.num("currentLevel"));
		// Level 1 in normal mode holds four objects; the hard version holds five.
		assertEquals(4, ((Object[]) phone.get("objects")).length);
		// The intro runs at least 96 ticks before the description shows, which is why the wait is
		// 15 seconds.
		phone.await("the intro pulse to end", () -> phone.num("stateTicks") >= 96, 15000);
		phone.await("the description", () -> phone.num("menuIndex") == 0);
		phone.fireUntil(13);
		// A new campaign starts with a score of 0 and three hit points.
		assertEquals(0, phone.num("score"));
		assertEquals(3, Phone.num(phone.player(), "hp"));
	}

	@Test
	public void playerWalksTurnsJumpsGrabsALedgeAndTheCameraFollows() throws Exception {
		phone = Phone.play(2, false);
		standAt(120, GROUND);
		phone.hold(Phone.RIGHT, 700);
		assertTrue("walked right", pos()[0] > 140);
		Object camera = phone.get("camera");
		// The camera's x tracks the player's x exactly.
		assertEquals("the camera follows", pos()[0], Phone.num(camera, "x"));
		int x = pos()[0];
		// Pressing against the facing direction first turns the player (state 0) without moving
		// it.
		phone.display().keyPressed(Phone.LEFT);
		phone.await("the turn", () -> pstate() == 0);
		phone.display().keyReleased(Phone.LEFT);
		Thread.sleep(200);
		assertEquals("a turn does not move", x, pos()[0]);

		phone.tap(Phone.UP);
		int top = GROUND;
		// Samples y every 40 ms for about 1.2 s to catch the top of the jump, which must be more
		// than 10 pixels above the floor.
		for (int i = 0; i < 30; i++, Thread.sleep(40))
			top = Math.min(top, pos()[1]);
		assertTrue("the jump rises", top < GROUND - 10);
		phone.await("the landing", () -> pstate() <= 1 && pos()[1] == GROUND);

		standAt(236, GROUND);
		phone.display().keyPressed(Phone.RIGHT);
		// Waits for the RIGHT press to register (state 1 or 3) before jumping, so the jump is made
		// facing the wall.
		phone.await("facing the wall", () -> pstate() == 1 || pstate() == 3);
		phone.display().keyReleased(Phone.RIGHT);
		phone.tap(Phone.UP);
		// Up against the wall grabs the ledge (state 11) and then climbs. The player ends 32
		// pixels higher, past x 256.
		phone.await("the ledge grab", () -> pstate() == 11);
		phone.await("the climb", () -> pstate() == 1);
		assertEquals("on top of the wall", GROUND - 32, pos()[1]);
		assertTrue(pos()[0] > 256);
	}

	@Test
	public void playerClimbsTilesCrouchesCrawlsAndWalksUpSlopes() throws Exception {
		phone = Phone.play(2, false);
		// At x 464 the player stands on climbable tiles. Holding up climbs, and after release y
		// stays put because gravity is off there.
		standAt(464, GROUND);
		phone.display().keyPressed(Phone.UP);
		phone.await("the climb up", () -> pos()[1] < 180);
		phone.display().keyReleased(Phone.UP);
		int y = pos()[1];
		Thread.sleep(300);
		assertEquals("no gravity on climbable tiles", y, pos()[1]);
		phone.display().keyPressed(Phone.DOWN);
		phone.await("the climb down", () -> pos()[1] > y + 30);
		phone.display().keyReleased(Phone.DOWN);
		phone.display().keyPressed(Phone.UP);
		phone.await("the climb up", () -> pos()[1] < 180);
		phone.display().keyReleased(Phone.UP);
		phone.tap(Phone.RIGHT);
		// From the climb, RIGHT steps onto a platform whose standing height is y 186.
		phone.await("the platform", () -> pstate() <= 1 && pos()[0] > 480 && pos()[1] == 186);

		standAt(730, GROUND);
		// Down crouches (state 13). Holding right crawls past x 780 under a low ceiling, where up
		// cannot stand the player back up.
		phone.tap(Phone.DOWN);
		phone.await("the crouch", () -> pstate() == 13);
		phone.hold(Phone.RIGHT, 900);
		assertTrue("crawled under the low ceiling", pos()[0] > 780);
		phone.tap(Phone.UP);
		assertEquals("no room to stand", 13, pstate());

		standAt(900, GROUND);
		phone.display().keyPressed(Phone.RIGHT);
		// Walking right from x 900 climbs a slope to 32 pixels above the floor.
		phone.await("up the slope", () -> pos()[1] == GROUND - 32, 6000);
		phone.display().keyReleased(Phone.RIGHT);
	}

	@Test
	public void enemiesPatrolChaseAndHurtAndAHitKillsThemForScore() throws Exception {
		phone = Phone.play(1, false);
		// find(2) returns the first object of group 2, the patrolling walker.
		Object walker = phone.find(2);
		standAt(340, GROUND);
		int x = Phone.pos(walker)[0];
		phone.await("the patrol", () -> Phone.pos(walker)[0] != x);
		// States 2 to 5 are counted as chasing or attacking.
		phone.await("the chase or attack", () -> Phone.num(walker, "state") >= 2 && Phone.num(walker, "state") <= 5);
		phone.await("the player hurt", () -> Phone.num(phone.player(), "hp") < 3);
		// timer0 above 0 right after the hit marks the player's invulnerable spell.
		phone.await("invulnerable after a hit", () -> Phone.num(phone.player(), "timer0") > 0);

		phone.await("the player up again", () -> pstate() <= 3);
		int[] w = Phone.pos(walker);
		// The player is placed 24 pixels left of the walker and RIGHT is tapped until the player
		// faces it. The placement is repeated before fire because the walker keeps moving.
		Phone.moveTo(phone.player(), w[0] - 24, GROUND);
		phone.await("facing the enemy", () -> {
			phone.tap(Phone.RIGHT);
			return pstate() == 1 || pstate() == 3;
		});
		Phone.moveTo(phone.player(), Phone.pos(walker)[0] - 24, GROUND);
		phone.tap(Phone.FIRE);
		// State 6 or more is the hurt enemy; -1 means it is already gone.
		phone.await("the hurt enemy", () -> Phone.num(walker, "state") >= 6 || Phone.num(walker, "state") == -1);
		phone.await("the dead enemy", () -> Phone.num(walker, "state") == -1, 10000);
		// One kill from a score of 0 gives 100.
		assertEquals(100, phone.num("score"));
	}

	@Test
	public void aBossIsWorthFiveHundredAndTheShooterFires() throws Exception {
		phone = Phone.play(5, false);
		Object boss = phone.get("boss");
		// On level 5 the boss field and the first group-6 object are the same instance.
		assertSame(phone.find(6), boss);
		assertEquals("the boss waits first", 0, Phone.num(boss, "state"));
		// A pending dmg equal to the boss's hp is expected to take it through a hurt state (11 or
		// more) and then remove it, worth 500.
		Phone.set(boss, "hp", (byte) 3);
		Phone.set(boss, "dmg", (byte) 3);
		phone.await("the boss hurt", () -> Phone.num(boss, "state") >= 11);
		phone.await("the boss gone", () -> Phone.num(boss, "state") == -1, 10000);
		assertEquals(500, phone.num("score"));
		phone.await("the boss cleared", () -> phone.get("boss") == null);

		Object shooter = phone.find(1);
		standAt(340, GROUND);
		// The group-1 shooter's projectile field is filled once it fires.
		phone.await("a shot", () -> Phone.get(shooter, "projectile") != null);
		phone.await("the shot hurts", () -> Phone.num(phone.player(), "hp") < 3);
	}

	@Test
	public void pickupsHealShieldAndBoostAndHazardsAndFallsHurt() throws Exception {
		phone = Phone.play(9, false);
		Object player = phone.player();
		// hp is lowered to 2 so the heart at x 144 has room to heal it back to 3.
		Phone.set(player, "hp", (byte) 2);
		standAt(144, GROUND);
		phone.await("the heart", () -> Phone.num(player, "hp") == 3);
		standAt(208, GROUND);
		// The group-9 shield switches to state 1 once taken, and a pending dmg of 1 applied after
		// that leaves hp at 3.
		phone.await("the shield", () -> Phone.num(phone.find(9), "state") == 1);
		Thread.sleep(300);
		Phone.set(player, "dmg", (byte) 1);
		Thread.sleep(300);
		assertEquals("shielded", 3, Phone.num(player, "hp"));
		standAt(880, GROUND);
		// The boots set climbBoost to 4.
		phone.await("the boots", () -> Phone.num(player, "climbBoost") == 4);

		// The shield runs on timer0, which must run out before the hazard can hurt.
		phone.await("the shield ends", () -> Phone.num(player, "timer0") <= 0, 15000);
		standAt(656, GROUND);
		phone.await("the hazard hurts", () -> Phone.num(player, "hp") == 2);
		// After the hazard drops hp from 3 to 2, only two of the three life icons are drawn.
		assertArrayEquals("two life icons", new boolean[] { true, true, false }, lifeIcons());
		phone.await("the hurt ends", () -> pstate() <= 1);
		// Clearing timer0 removes the invulnerability left by the hazard hit, so the fall from y
		// 200 at x 690 (state 6 or 7) can cost a hit point on landing.
		Phone.set(player, "timer0", 0);
		Phone.moveTo(player, 690, 200);
		phone.await("the fall", () -> pstate() == 6 || pstate() == 7);
		phone.await("the landing hurts", () -> Phone.num(player, "hp") == 1);
	}

	/** Paints the play screen as the phone does and tells which of the three life icons show. */
	boolean[] lifeIcons() throws Exception {
		// Paints the play screen at the phone's 176x220 size. The colour at pixel (4, 4) of image
		// 18 is the reference, compared with the screen at x 14, 34 and 54, y 6.
		javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(176, 220);
		phone.call(phone.get("instance"), "paint", screen.getGraphics());
		int[] icon = new int[1];
		((javax.microedition.lcdui.Image[]) phone.get("images"))[18].getRGB(icon, 0, 1, 4, 4, 1, 1);
		boolean[] shown = new boolean[3];
		for (int i = 0; i < 3; i++) {
			int[] rgb = new int[1];
			screen.getRGB(rgb, 0, 1, 14 + 20 * i, 6, 1, 1);
			shown[i] = rgb[0] == icon[0];
		}
		return shown;
	}

	@Test
	public void reachingTheGoalWinsAndFireLoadsTheNextLevel() throws Exception {
		phone = Phone.play(1, false);
		// x 1200 is the goal on the level's floor. Reaching it gives state 14 with levelResult 1.
		Phone.moveTo(phone.player(), 1200, GROUND);
		phone.awaitState(14);
		assertEquals(1, ((Number) phone.call("cGame", "levelResult")).intValue());
		phone.fireUntil(15);
		phone.await("the score screen", () -> phone.num("stateTicks") > 4);
		// A win with no points stores 0 over the default, and the time stored is below 999.
		assertEquals(0, ((short[]) phone.get("bestScores"))[0]);
		assertTrue(((short[]) phone.get("bestTimes"))[0] < 999);
		// Fire on the score screen loads the next level, level 2.
		phone.fireUntil(11);
		assertEquals(2, phone.num("currentLevel"));
		phone.awaitState(12);
	}

	@Test
	public void losingAllHitPointsFailsAndFireRestartsTheLevel() throws Exception {
		phone = Phone.play(3, false);
		// A pending dmg of 3 against three hit points is fatal; state 20 is death and levelResult
		// is 0.
		Phone.set(phone.player(), "dmg", (byte) 3);
		phone.await("death", () -> pstate() == 20);
		phone.awaitState(14);
		assertEquals(0, ((Number) phone.call("cGame", "levelResult")).intValue());
		// After a loss, fire restarts the same level with full hit points.
		phone.fireUntil(11);
		assertEquals(3, phone.num("currentLevel"));
		phone.awaitState(12);
		assertEquals(3, Phone.num(phone.player(), "hp"));
	}

	@Test
	public void pauseMenuResumesRestartsShowsHelpAndOptionsAndLeaves() throws Exception {
		phone = Phone.play(1, false);
		// The left soft key pauses (16), and fire on the starting entry resumes play.
		phone.tap(Phone.SOFT_LEFT);
		phone.awaitState(16);
		phone.fireUntil(13);
		phone.awaitState(13);

		// Showing another screen, as an incoming call would, also pauses the game. The canvas is
		// then put back before the menu is used.
		phone.display().setCurrent(new javax.microedition.lcdui.Form("call"));
		phone.awaitState(16);
		phone.display().setCurrent((javax.microedition.lcdui.Displayable) phone.get("instance"));
		// Pause entries: 1 Restart, 2 Help, 3 Options, 4 Main menu, 5 Exit. Soft right on help,
		// options and the exit prompt returns to the pause menu.
		pick(2);
		phone.awaitState(7);
		phone.menuTo(16, Phone.SOFT_RIGHT);
		pick(3);
		phone.awaitState(9);
		phone.press(Phone.DOWN);
		// Mid-level, DOWN from the sound entry skips the mode entry and lands on index 2.
		assertEquals("no mode change mid-level", 2, phone.num("menuIndex"));
		phone.menuTo(16, Phone.SOFT_RIGHT);
		pick(5);
		phone.awaitState(18);
		phone.menuTo(16, Phone.SOFT_RIGHT);
		pick(1);
		phone.awaitState(11);
		phone.awaitState(12);
		phone.fireUntil(13);
		phone.tap(Phone.SOFT_LEFT);
		phone.awaitState(16);
		pick(4);
		phone.awaitState(1);
		// Leaving to the main menu drops the level's world.
		assertNull(phone.get("world"));
	}

	/**
	 * Steps the pause menu's cursor right one entry at a time, then fires on the chosen entry.
	 */
	void pick(int entry) throws Exception {
		while (phone.num("menuIndex") != entry)
			phone.press(Phone.RIGHT);
		phone.press(Phone.FIRE);
	}

	@Test
	public void hardModeLoadsTheHardLevelAndTwoHitPoints() throws Exception {
		phone = Phone.play(1, true);
		assertEquals(5, ((Object[]) phone.get("objects")).length);
		// Hard level 1 gives the player two hit points and puts two walkers among its five
		// objects.
		assertEquals(2, Phone.num(phone.player(), "hp"));
		int walkers = 0;
		for (Object o : (Object[]) phone.get("objects"))
			if (o != null && Phone.num(o, "grp") == 2)
				walkers++;
		assertEquals(2, walkers);
	}
}
