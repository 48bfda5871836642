/*
 * Checks level 2's world rules through the Phone helper, which loads the level and reaches private
 * fields, methods and constructors by reflection. All tests share the static phone and world
 * objects, which are set once before any test runs. The game state is parked at 19 meanwhile and
 * set to -1 after the last test. Tests that change the shared player set its state back to 1 so
 * that they can run in any order.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Constructor;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Rules that play rests on, checked on level 2 as the game loaded it (the game loop parked meanwhile). */
public class WorldRulesTest {
	static Phone phone;
	static Object world;

	@BeforeClass
	public static void load() throws Exception {
		phone = Phone.play(2, false);
		phone.set("state", (byte) 19); // a state with no screen: the loop leaves the level alone
		world = phone.get("world");
	}

	@AfterClass
	public static void close() throws Exception {
		phone.set("state", (byte) -1);
	}

	/**
	 * Takes pixel coordinates rather than cell indices and unboxes the collision code that tileAt
	 * returns.
	 */
	int tile(int x, int y) throws Exception {
		return ((Number) phone.call(world, "tileAt", x, y)).intValue();
	}

	/**
	 * Builds a fresh object through the private eight-argument cObject constructor, so movement is
	 * tested away from the level's own objects; only the position varies.
	 */
	Object walker(int x, int y) throws Exception {
		Constructor<?> c = phone.type("cObject").getDeclaredConstructor(byte.class, int.class, int.class, byte.class,
				byte.class, byte.class, int.class, byte.class);
		c.setAccessible(true);
		return c.newInstance((byte) 1, x, y, (byte) 4, (byte) 3, (byte) 1, 320, (byte) 4);
	}

	@Test
	public void mapReaderSkipsMetadataAndReadsColumnByColumn() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The map starts with a byte, then an int and three bytes that the reader must skip; the
		// second map below starts with 0 and no such bytes.
		out.writeByte(3);
		out.writeInt(99);
		out.writeBytes("abc");
		out.writeInt(2);
		out.writeInt(3);
		// The file's 16 is ignored, since tileSize stays 32.
		out.writeInt(16);
		// Each cell takes two bytes, written column by column: col 0 holds pairs (1,2), (0,1),
		// (6,3). tileAt returns a pair's first byte, and tiles[0][2] keeps row 2's second byte, 3.
		out.write(new byte[] { 1, 2, 0, 1, 6, 3, 0, 1, 1, 2, 1, 2 });
		Constructor<?> c = phone.type("cWorld").getDeclaredConstructor(int.class, int.class, int.class, int.class, int.class);
		c.setAccessible(true);
		Object small = c.newInstance(5, 0, 0, 0, 0);
		phone.call(small, "read", new ByteArrayInputStream(bytes.toByteArray()), true);
		assertEquals(2, Phone.num(small, "cols"));
		assertEquals(3, Phone.num(small, "rows"));
		assertEquals("the tile size is fixed", 32, Phone.num(small, "tileSize"));
		assertEquals(1, ((Number) phone.call(small, "tileAt", 5, 5)).intValue());
		assertEquals(6, ((Number) phone.call(small, "tileAt", 5, 70)).intValue());
		assertEquals("second column", 0, ((Number) phone.call(small, "tileAt", 40, 5)).intValue());
		assertEquals(3, ((byte[][]) Phone.get(small, "tiles"))[0][2]);
		bytes.reset();
		out.writeByte(0);
		// 130 columns is more than a signed byte holds. The file supplies 130 cells of two bytes
		// each, and the last cell's pair is (6,0).
		out.writeInt(130);
		out.writeInt(1);
		out.writeInt(32);
		out.write(new byte[258]);
		out.write(new byte[] { 6, 0 });
		phone.call(small, "read", new ByteArrayInputStream(bytes.toByteArray()), true);
		assertEquals("a wide map", 130, Phone.num(small, "cols"));
		assertEquals("its last column", 6, ((Number) phone.call(small, "tileAt", 129 * 32, 5)).intValue());
	}

	@Test
	public void collisionCodesSlopesAndOutsideTheGrid() throws Exception {
		assertEquals("floor", 1, tile(16, 360));
		assertEquals("air", 0, tile(16, 200));
		assertEquals("climbable", 6, tile(464, 300));
		assertEquals("left of the grid", 1, tile(-1, 100));
		assertEquals("right of the grid", 1, tile(1280, 100));
		assertEquals("above the grid", 1, tile(100, -1));
		assertEquals("below the grid", 1, tile(100, 384));
		assertEquals("rising slope, solid side", 5, tile(990, 350));
		assertEquals("rising slope, free side", 0, tile(962, 322));
		assertEquals("falling slope, solid side", 4, tile(1058, 350));
		assertEquals("falling slope, free side", 0, tile(1086, 322));
		assertEquals("ceiling slope, solid side", 2, tile(994, 2));
		assertEquals("ceiling slope, free side", 0, tile(1022, 30));
		assertEquals("ceiling corner, solid", 3, tile(1054, 2));
		assertEquals("ceiling corner, free corner", 0, tile(1026, 30));
	}

	@Test
	public void moveStepStopsAtWallsPassesClimbableTilesAndGravityLands() throws Exception {
		// With side effects on, each non-player object steps down 4 and must report a nonzero
		// tile, showing that it rests on ground.
		for (Object o : (Object[]) phone.get("objects"))
			if (o != null && o != phone.player())
				assertNotEquals("dropped onto the ground", 0, ((Number) phone.call(o, "moveStep", (byte) 2, Phone.get(o, "side"), false, (byte) 4)).intValue());
		Object w = walker(236, 348);
		// The blocked step leaves x unchanged, at 236.
		assertEquals("wall", 1, ((Number) phone.call(w, "moveStep", (byte) 3, (byte) 12, true, (byte) 2)).intValue());
		assertEquals(236, Phone.pos(w)[0]);
		Phone.moveTo(w, 436, 348);
		assertEquals("climbable", 6, ((Number) phone.call(w, "moveStep", (byte) 3, (byte) 16, true, (byte) 2)).intValue());
		// The whole 16-pixel step is taken through the climbable tile: 436 + 16 = 452.
		assertEquals(452, Phone.pos(w)[0]);
		Phone.moveTo(w, 680, 200);
		// Forty calls are enough to fall from y 200 to the floor, whose top is at 352.
		for (int i = 0; i < 40; i++)
			phone.call(w, "applyGravity", (byte) 4);
		assertEquals("lands bottomOffset above the floor", 352 - 1 - 3, Phone.pos(w)[1]);
		assertFalse((Boolean) Phone.get(w, "airborne"));
	}

	@Test
	public void damageIsDroppedWhileInvulnerableAndNoHitPointsKill() throws Exception {
		Object player = phone.player();
		// A large timer0 makes the player ignore damage, but the pending dmg is still cleared.
		Phone.set(player, "timer0", 3000);
		Phone.set(player, "dmg", (byte) 2);
		int hp = Phone.num(player, "hp");
		phone.call(player, "walkUpdate");
		assertEquals(hp, Phone.num(player, "hp"));
		assertEquals(0, Phone.num(player, "dmg"));

		Phone.set(player, "timer0", 0);
		Phone.set(player, "hp", (byte) 1);
		Phone.set(player, "dmg", (byte) 1);
		phone.call(player, "walkUpdate");
		assertEquals(0, Phone.num(player, "hp"));
		// The next three steps run in order: hurt (state 18 or more), then dead (20) once animDone
		// is set, then gone (-1) once timer0 is far negative.
		assertTrue("hurt", Phone.num(player, "state") >= 18);
		Phone.set(player, "animDone", (byte) 1);
		phone.call(player, "walkUpdate");
		assertEquals("dead", 20, Phone.num(player, "state"));
		Phone.set(player, "timer0", -4000);
		phone.call(player, "walkUpdate");
		assertEquals("gone", -1, Phone.num(player, "state"));
		Phone.moveTo(player, Phone.num(phone.get("goal"), "x"), Phone.num(phone.get("goal"), "y"));
		assertEquals("death on the goal is a loss", 0, ((Number) phone.call("cGame", "levelResult")).intValue());
		// Revives the player for the other tests.
		phone.call(player, "setState", (byte) 1);
	}

	@Test
	public void theGoalCountsOnlyOnceTheBossIsGone() throws Exception {
		Object player = phone.player();
		phone.call(player, "setState", (byte) 1);
		Object goal = phone.get("goal");
		// 20 pixels from the goal counts as reached, but 40 does not.
		Phone.moveTo(player, Phone.num(goal, "x") - 20, Phone.num(goal, "y"));
		Object boss = walker(900, 348);
		phone.set("boss", boss);
		assertEquals(-1, ((Number) phone.call("cGame", "levelResult")).intValue());
		// A boss in state -1 takes two calls: the first only clears the boss field and returns -1,
		// and the next one reports the win.
		Phone.set(boss, "state", (byte) -1);
		assertEquals("the dead boss is cleared first", -1, ((Number) phone.call("cGame", "levelResult")).intValue());
		assertNull(phone.get("boss"));
		assertEquals(1, ((Number) phone.call("cGame", "levelResult")).intValue());
		Phone.moveTo(player, Phone.num(goal, "x") - 40, Phone.num(goal, "y"));
		assertEquals("too far", -1, ((Number) phone.call("cGame", "levelResult")).intValue());
	}

	@Test
	public void theCameraStaysInsideTheWorldBounds() throws Exception {
		// The first call's x of 500 lies inside the bounds. The second call then clamps -50 up to
		// halfWidth and 9999 down to limitY, while cameraPrev keeps the first position.
		phone.call("cGame", "clampCamera", 500, 200);
		phone.call("cGame", "clampCamera", -50, 9999);
		Object camera = phone.get("camera");
		assertEquals(Phone.num(world, "halfWidth"), Phone.num(camera, "x"));
		assertEquals(Phone.num(world, "limitY"), Phone.num(camera, "y"));
		assertEquals(500, Phone.num(phone.get("cameraPrev"), "x"));
	}
}
