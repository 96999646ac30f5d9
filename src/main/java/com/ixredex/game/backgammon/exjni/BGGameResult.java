/*
 * Plain holder for a game's winner, its value and whether it was forfeited.
 */
package com.ixredex.game.backgammon.exjni;

class BGGameResult
{
	BGPlayer winner;
	int gameValue;
	boolean forfeited;
	BGGameResult() {}
	
	BGGameResult(BGPlayer w, int v, boolean f)
	{
		winner = w;
		gameValue = v;
		forfeited = f;
	}
}
