package com.ixredex.game.backgammon.exjni;

/**
 * Enum defining the row of a point.
 *
 */
enum BGPointRow
{
	/**
	 * toInt() maps the upper row to 1 and the lower row to 0; reordering the constants changes
	 * this.
	 */
	BGPointUpperRow,
	BGPointLowerRow;
	
	/**
	 * Converts the row to an int value.
	 * @return Returns the int value.
	 */
	public int toInt() {
		// 0 -> 1, 1 -> 0
		return this.ordinal() ^ 1;
	}
}
