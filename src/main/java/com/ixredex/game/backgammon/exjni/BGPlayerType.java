/*
 * Says whether a player is controlled by a person or by the AI.
 */
package com.ixredex.game.backgammon.exjni;

enum BGPlayerType
{
	BGPlayerTypeHuman,
	BGPlayerTypeAI,
	
}
