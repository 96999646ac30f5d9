package com.ixredex.game.backgammon.exjni;

/**
 * Holds the two die values of one roll; no range check is made.
 */
class BGRoll {
	/** The two rolled numbers. */
	int roll1, roll2;
	
	/**
	 * Create a new roll with two values.
	 * @param r1 Roll one.
	 * @param r2 Roll two
	 */
	BGRoll(int r1, int r2) {
		roll1 = r1;
		roll2 = r2;
	}

}
