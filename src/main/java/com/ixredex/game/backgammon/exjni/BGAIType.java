/*
 * AI opponent levels, ordered from no AI up to expert.
 */
package com.ixredex.game.backgammon.exjni;

enum BGAIType {
    BGAITypeNoAI, BGAITypeEasy, BGAITypeMedium, BGAITypeHard, BGAITypeExpert;
}
