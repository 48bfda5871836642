/*
 * Checks sound through two cGame fields: music, a javax.microedition.media.Player, and musicTrack,
 * the number of the track it plays. assertPlaying needs both the expected track and the STARTED
 * state. Effects and music share that one player, so a new track replaces the current one unless
 * musicLock holds it.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** Issue "Sound": music and effects through MicroEmulator's MIDI player while sound is on. */
public class SoundTest extends OnPhone {
	Player music() throws Exception {
		return (Player) phone.get("music");
	}

	void assertPlaying(int track) throws Exception {
		assertEquals(track, phone.num("musicTrack"));
		assertEquals(Player.STARTED, music().getState());
	}

	@Test
	public void soundOnPlaysTheTitleTrackAndMenuEffects() throws Exception {
		phone = Phone.menu(true);
		phone.await("the title track", () -> phone.num("musicTrack") == 0);
		// With sound on, the title track is 0, a menu move plays 1 and opening options plays 2.
		assertPlaying(0);
		phone.press(Phone.RIGHT);
		assertPlaying(1);
		phone.menuTo(9, Phone.FIRE);
		assertPlaying(2);
	}

	@Test
	public void soundOffPlaysNothingUntilOptionsTurnItOn() throws Exception {
		phone = Phone.menu(false);
		phone.menuTo(9, Phone.RIGHT, Phone.FIRE);
		// With sound off no player is ever created, and even the toggle that turns sound on plays
		// nothing; the next move plays 1.
		assertNull(music());
		phone.press(Phone.FIRE);
		assertTrue(phone.flag(0));
		assertNull("the toggle itself was silent", music());
		phone.press(Phone.DOWN);
		assertPlaying(1);
	}

	@Test
	public void levelMusicHoldsOffEffectsUntilItsEndThenWinPlays() throws Exception {
		phone = Phone.play(1, false);
		// Going back to state 12 with sound on replays the intro, so fire starts the level music,
		// track 9, with musicLock set to 1.
		phone.set("state", (byte) 12); // back to the start of play, now with sound on
		((boolean[]) phone.get("options"))[0] = true;
		phone.fireUntil(13);
		assertPlaying(9);
		assertEquals(1, phone.num("musicLock"));
		Phone.set(phone.player(), "dmg", (byte) 1);
		phone.await("the hurt", () -> Phone.num(phone.player(), "state") >= 18);
		// While the lock is set, the hurt effect does not replace track 9.
		assertEquals("the hurt effect waits", 9, phone.num("musicTrack"));
		phone.await("the end of the level music", () -> phone.num("musicLock") == 0, 15000);
		Phone.moveTo(phone.player(), 1200, 346);
		phone.awaitState(14);
		// After the level music ends, winning plays track 3.
		assertPlaying(3);
	}

	@Test
	public void sameTrackRestartsItsPlayerAndAnEndedOneIsRecreated() throws Exception {
		phone = Phone.menu(true);
		// The parked loop makes these direct playTrack calls the only source of sound.
		phone.set("state", (byte) 19); // park the loop
		phone.call("cGame", "playTrack", 1, 1);
		Player first = music();
		phone.call("cGame", "playTrack", 1, 1);
		// Asking for the playing track again reuses the same Player.
		assertSame(first, music());
		assertPlaying(1);
		phone.await("the end of the effect", () -> first.getState() == Player.CLOSED, 10000);
		phone.call("cGame", "playTrack", 1, 1);
		// Once the effect ends, its player is closed, and the same track gets a new Player.
		// Switching to track 4 leaves the old one closed.
		assertNotSame(first, music());
		assertPlaying(1);
		phone.call("cGame", "playTrack", 4, 1);
		assertPlaying(4);
		assertEquals(Player.CLOSED, first.getState());
	}
}
