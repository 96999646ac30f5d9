/*
 * Players coded -1, 0 and 1 (green, none, red) through an ordinal offset; opponent maps anything
 * that is not green to green.
 */
package com.ixredex.game.backgammon.exjni;

public enum BGPlayer {
	BGGreenPlayer,
	BGNoPlayer,
	BGRedPlayer;
	
	public static BGPlayer fromInt(int n)
	{
		return BGPlayer.values()[n + 1];
	}

	public int toInt() 
	{
		return ordinal() - 1;
	}
	
	public static BGPlayer opponent(BGPlayer player)
	{
		return (player == BGGreenPlayer) ? BGRedPlayer : BGGreenPlayer;
	}
}
