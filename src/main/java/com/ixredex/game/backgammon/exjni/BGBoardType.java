/*
 * Selectable board variants: classic, Nackgammon and Tavla layouts.
 */
package com.ixredex.game.backgammon.exjni;

enum BGBoardType {
    BGBoardTypeClassic, BGBoardTypeNackgammon, BGBoardTypeTavla;
}
