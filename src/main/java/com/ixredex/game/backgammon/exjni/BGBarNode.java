/*
 * Point node for the bar: it shows a bar sprite and a matching hidden highlight sprite, and stacks
 * tokens along its length from its anchored edge.
 */
package com.ixredex.game.backgammon.exjni;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

import com.ixredex.game.backgammon.R;

class BGBarNode extends BGPointNode {

    public BGBarNode(Context context) {
        super(context);

        m_pPointSprite = new Sprite(getContext(), "bar.png");
        m_pPointSprite.setVisibility(INVISIBLE);
        addView(m_pPointSprite);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Width is the bar dimension in pixels divided by density and rounded; height is the game
        // layer's mid-Y.
        setContentSize(Math.round(getResources().getDimensionPixelOffset(R.dimen.game_bar_width) / metrics.density), BGGameLayer.m_iMidY);
        m_pPointSprite.setAnchorPoint(0.5f, 0.5f);
        m_pPointSprite.setPosition(getContentWidth() / 2, getContentHeight() / 2);

        m_pHighlightSprite = new Sprite(getContext(), "barHi.png");
        m_pHighlightSprite.setAnchorPoint(0.5f, 0.5f);
        m_pHighlightSprite.setPosition(m_pPointSprite.getPositionX(), m_pPointSprite.getPositionY());
        m_pHighlightSprite.setRotation(m_pPointSprite.getRotation());
        m_pHighlightSprite.setVisibility(INVISIBLE);
        addView(m_pHighlightSprite);
    }

    @Override
    public int getIndex(BGPlayer player) {
        return m_iIndex;
    }

    @Override
    public Point getFreePoint() {
        int x = Math.round(getPositionX() - getAnchorPointX() * getContentWidth());
        int y = getPositionY();
        // An anchor Y of 1 stacks tokens upward; otherwise they stack downward.
        int direction = getAnchorPointY() == 1 ? -1 : 1;
        int top = m_occupants.size();
        // The next token sits (occupants + 3) half-token-heights from y. For example, 2 occupants
        // with tokenHeight 40 gives an offset of 100.
        return new Point(x + getContentWidth() / 2, y + direction * (top + 3) * tokenHeight / 2);
    }
}
