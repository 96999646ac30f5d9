package com.ixredex.game.backgammon.exjni;

/**
 * Enum defining the type of a point.
 *
 */
enum BGPointType
{
	BGGreenPointType,
	BGRedPointType;
	
	/**
	 * Converts the point type to an int value.
	 * @return Returns the int value.
	 */
	public int toInt() {
		// Gives -1 for green and 1 for red; reordering the constants flips them.
		return this.ordinal() * 2 - 1;
	}
}
