/**
 * Holder of every text the game draws, as UTF-8 bytes that cGame reads with
 * new String(bytes, "UTF-8"). screenTexts is indexed by screen state (0..18).
 */
class Texts {
	/**
	 * One entry per screen state, so the state number is the index: 1 is the main menu, 7 help, 9
	 * options, 15 the score screen, 17 the ending and 18 the exit prompt. Entries 12, 13, 14 and
	 * 16 are empty arrays that keep the later screens at their state numbers.
	 */
	static final byte[][][] screenTexts = {
		utf8(new String[] { "Sound on?", "Yes", "No" }),
		utf8(new String[] { "Play", "Options", "Help", "About", "Exit" }),
		utf8(new String[] { "Campaign", "Records" }),
		utf8(new String[] { "Saved game found", "Start over", "Continue" }),
		utf8(new String[] { "Story",
			"A sailor sets out from the harbour to cross ten islands.",
			"Each island hides its guards, traps and a way out to the next one." }),
		utf8(new String[] { "Depart", "Onward! Reach the glowing goal of every island." }),
		utf8(new String[] { "Records", "Score", "Time" }),
		utf8(new String[] { "Help",
			"Left and right walk, up jumps or climbs, down crouches.",
			"Fire attacks. Jump at a wall to grab its ledge.",
			"Pick up hearts, shields and boots. The left soft key pauses." }),
		utf8(new String[] { "About",
			"A platform game for MIDP 2.0 phones.",
			"Thanks for playing!" }),
		utf8(new String[] { "Options", "On", "Off", "Sound", "Normal", "Hard", "Mode", "Keys", "Back" }),
		utf8(new String[] { "Keys", "Press up", "Press down", "Press left", "Press right", "Press fire" }),
		utf8(new String[] { "Level", "Level complete", "Level failed", "Paused",
			"Resume", "Restart", "Help", "Options", "Main menu", "Exit", "New best time" }),
		{}, {}, {},
		utf8(new String[] { "Well done", "Score", "Time" }),
		{},
		utf8(new String[] { "The end", "The last island is behind you. The voyage is over." }),
		utf8(new String[] { "Exit game?", "Yes", "No" }),
	};
	static final byte[] hudText = utf8("Voyage");
	static final byte[][] softkeyLabels = utf8(new String[] { "Select", "Back" });
	static final byte[] loadingText = utf8("Loading");
	/**
	 * Ten names, one per level, in the same order as levelDescriptions; a test expects level 1 to
	 * be titled "Harbour".
	 */
	static final byte[][] levelNames = utf8(new String[] { "Harbour", "Beach", "Jungle", "Caves", "Cliffs",
		"Ruins", "Temple", "Volcano", "Fortress", "Palace" });
	static final byte[][] levelDescriptions = utf8(new String[] {
		"Leave the harbour and find the goal.",
		"Walk the beach and mind the crabs.",
		"Climb the vines of the jungle.",
		"The caves are dark and full of traps.",
		"Jump from cliff to cliff.",
		"Old ruins guard a strong foe.",
		"The temple stairs are steep.",
		"Hot ground: keep moving.",
		"Guards fill the fortress walls.",
		"Beat the palace master." });
	static final byte[] noRecordText = utf8("No record yet");
	static final byte[] exitText = utf8("Goodbye!");

	/**
	 * Converts each string in order through utf8(String), so the result has the same length as the
	 * input and an empty input gives an empty outer array.
	 */
	static final byte[][] utf8(String[] texts) {
		byte[][] bytes = new byte[texts.length][];
		for (int i = 0; i < texts.length; i++)
			bytes[i] = utf8(texts[i]);
		return bytes;
	}

	/**
	 * getBytes("UTF-8") declares the checked UnsupportedEncodingException. The fallback uses the
	 * platform's default charset, which may encode non-ASCII characters differently.
	 */
	static final byte[] utf8(String text) {
		try {
			return text.getBytes("UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			return text.getBytes();
		}
	}
}
