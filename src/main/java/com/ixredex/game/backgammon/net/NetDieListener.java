/*
 * NetDie.roll calls this when its buffer is empty and it rolls locally.
 */
package com.ixredex.game.backgammon.net;

public interface NetDieListener {

	void unavailable(NetDie die);

}
