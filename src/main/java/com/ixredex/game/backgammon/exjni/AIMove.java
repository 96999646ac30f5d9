/*
 * One AI move step: source and destination indices with equity.
 */
package com.ixredex.game.backgammon.exjni;

class AIMove {
    int from, to;
    double equity;

    AIMove() {}

    AIMove(int from, int to, double equity) {
        this.from = from; this.to = to; this.equity = equity;
    }
}
