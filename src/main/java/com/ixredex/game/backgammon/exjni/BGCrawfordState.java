/*
 * Match phase around the Crawford game: before, during, after.
 */
package com.ixredex.game.backgammon.exjni;

enum BGCrawfordState {
    BGCrawfordStatePre, BGCrawfordStateCrawfordGame, BGCrawfordStatePost;
}
