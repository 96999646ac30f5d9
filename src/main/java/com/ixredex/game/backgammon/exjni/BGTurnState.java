package com.ixredex.game.backgammon.exjni;

/**
 * Enum defining the current turn state.
 */
enum BGTurnState {
    /**
     * The AI, start-roll and replay states follow the game-ended state, so ordinal order is not
     * play order.
     */
    BGTurnStateAwaitRoll,
    BGTurnStateAwaitMove,
    BGTurnStatePerformMove,
    BGTurnStateGameEnded,
    BGTurnStateAwaitAI,
    BGTurnStateAwaitStartRoll1,
    BGTurnStateAwaitStartRoll2,
    BGTurnStateReplay
}
