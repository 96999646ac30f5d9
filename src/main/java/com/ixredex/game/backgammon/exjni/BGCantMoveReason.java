/*
 * Legality check result: BGCanMove when allowed, otherwise the refusal reason.
 */
package com.ixredex.game.backgammon.exjni;

enum BGCantMoveReason {
    BGCanMove, BGMoveOutsideBoard, BGTokenOnBar, BGPointEmpty, BGBarEmpty, BGCantBearOff, BGWrongHome, BGBackwardsMove, BGOppBlock, BGViolatesMaxMoves;
}
