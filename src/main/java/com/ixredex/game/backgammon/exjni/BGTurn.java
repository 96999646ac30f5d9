package com.ixredex.game.backgammon.exjni;

import java.util.Vector;

/**
 * Holds information about a complete turn/move in a running Backgammon game.
 */
class BGTurn {
	/** Information about the dices. */
	BGRoll roll;

	/** Information about the single moves. */
	Vector<BGSaveMove> saveMoves;

	/** Information about the double move. */
	BGDouble doubleMove;

	/** The player who started this turn. */
	BGPlayer player;
	
	/**
	 * Empty constructor.
	 */
	public BGTurn() {
		
	}

	/**
	 * Constructor with parameters.
	 * @param _saveMoves
	 * @param _roll
	 * @param _doubleMove
	 * @param _player
	 */
	public BGTurn(Vector<BGSaveMove> _saveMoves, BGRoll _roll,
			BGDouble _doubleMove, BGPlayer _player) {
		// Keeps the references as passed, with no copy; the empty constructor leaves every field
		// null.
		saveMoves = _saveMoves;
		roll = _roll;
		doubleMove = _doubleMove;
		player = _player;
	}
	
}
