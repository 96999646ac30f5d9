/*
 * Plain holder for one move: the from and to indices and the moving player.
 */
package com.ixredex.game.backgammon.exjni;

class BGMove
{
	int from;
	int to;
	BGPlayer player;
	
	BGMove() {}
	
	BGMove(int f, int t, BGPlayer p)
	{
		from = f;
		to = t;
		player = p;
	}
}
