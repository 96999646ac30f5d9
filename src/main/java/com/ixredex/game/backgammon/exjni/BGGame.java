/*
 * Plain holder for a game's list of turns, its winner and its point value.
 */
package com.ixredex.game.backgammon.exjni;

import java.util.Vector;

class BGGame
{
	Vector<BGTurn> turns;
	BGPlayer winner;
	int pointValue;
	
	public BGGame() {}
	
	public BGGame(Vector<BGTurn> t, BGPlayer w, int v)
	{
		turns = t;
		winner = w;
		pointValue = v;
	}
}
