package com.ixredex.game.backgammon.exjni;

import android.content.Context;

import com.ixredex.game.backgammon.App;

/**
 * A node class holding a single token of the Backgammon Board.
 * <p/>
 * Each tokens belongs to a player and hence has an owner.<br>
 * A token may also be grabbed or highlighted as well as moved to a parent
 * point.
 */
class BGTokenNode extends Node {

    private BGPlayer m_owner;
    private boolean m_bGrabbed;
    private BGPointNode m_pPoint;
    private Sprite m_pTokenSprite;
    private Sprite m_pHighlightSprite;

    public BGPlayer getOwner() {
        return m_owner;
    }

    public boolean getGrabbed() {
        return m_bGrabbed;
    }

    public void setGrabbed(boolean m_bGrabbed) {
        this.m_bGrabbed = m_bGrabbed;
    }

    /**
     * @return the m_pPoint
     */
    public BGPointNode getPoint() {
        return m_pPoint;
    }

    /**
     * @param m_pPoint the m_pPoint to set
     */
    public void setPoint(BGPointNode m_pPoint) {
        this.m_pPoint = m_pPoint;
    }

    /**
     * Initializes a BGTokenNode with a specific owner.
     *
     * @param owner
     */
    public BGTokenNode(Context context, BGPlayer owner) {
        super(context);

        m_owner = owner;

        // Green gets tile_2 and every other owner tile_1.
        if (owner == BGPlayer.BGGreenPlayer)
            m_pTokenSprite = new Sprite(getContext(), "tile_2.png");
        else
            m_pTokenSprite = new Sprite(getContext(), "tile_1.png");

        m_pTokenSprite.setAnchorPoint(0.5f, 0.5f);

        m_pHighlightSprite = new Sprite(getContext(), "tile_glow.png");

        m_pHighlightSprite.setAnchorPoint(.5f, .5f);

        m_pHighlightSprite.setVisibility(INVISIBLE);
        // The glow is added after the token, so it draws on top.
        addView(m_pTokenSprite);
        addView(m_pHighlightSprite);

    }

    /**
     * Sets a new token width.
     *
     * @param size A new width for this token.
     */
    public void setTokenWidth(float size) {
        // On theme value 2, only the token sprite shifts, not the glow.
        float shift = 0.0f;
        if (App.settings.getTheme() + 1 == 3) {
            shift = -1.5f;
        }

        int tokenSize = Math.round(size);
        m_pTokenSprite.setContentSize(tokenSize, tokenSize);

        // Node and glow are 1.25 times the token; for example, size 40 gives a token of 40 and a
        // node of 50, centred at 25 (23.5 for the shifted token).
        float dim = 1.25f * size;

        int nodeSize = Math.round(dim);

        setContentSize(nodeSize, nodeSize);
        m_pHighlightSprite.setContentSize(nodeSize, nodeSize);

        m_pTokenSprite.setPosition(dim / 2 + shift, dim / 2);
        m_pHighlightSprite.setPosition(dim / 2, dim / 2);
    }

    /**
     * Highlights the token.
     */
    public void highlight() {
        m_pHighlightSprite.setVisibility(VISIBLE);
    }

    /**
     * Removes highlighting from the token.
     */
    public void unhighlight() {
        m_pHighlightSprite.setVisibility(INVISIBLE);
    }
}
