package com.ixredex.game.backgammon.exjni;

/**
 * A data class holding a single saved move of a turn.
 */
class BGSaveMove {
	/** Whether the single move captured a token. */
	boolean capture;

	/** The actual move. */
	BGMove move;
}
