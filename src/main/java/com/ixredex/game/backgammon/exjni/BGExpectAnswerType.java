/*
 * Kinds of answer the game may wait for: roll, move, double, accept or reject.
 */
package com.ixredex.game.backgammon.exjni;

enum BGExpectAnswerType
{
	BGExpectAnswerRoll,
	BGExpectAnswerMove,
	BGExpectAnswerDouble,
	BGExpectAnswerAccept,
	BGExpectAnswerReject,	
}
