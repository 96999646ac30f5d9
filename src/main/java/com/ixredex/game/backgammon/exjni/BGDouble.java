/*
 * Five constants: no double, offer, accept, reject, concede.
 */
package com.ixredex.game.backgammon.exjni;

enum BGDouble {
	BGDoubleNoDouble,
	BGDoubleOffer,
	BGDoubleAccept,
	BGDoubleReject,
	BGConcede,
}
