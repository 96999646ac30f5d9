package com.ixredex.game.backgammon.exjni;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;

import com.ixredex.game.backgammon.App;
import com.ixredex.game.backgammon.MatchActivity;
import com.ixredex.game.backgammon.R;

import java.util.Vector;

/**
 * A node class holding a single point of the Backgammon Board.
 * <p/>
 * The {@link BGPointType} determines whether this is a dark or a light point,
 * the {@link BGPointRow} defines whether this node is meant to be put in the
 * upper or lower row.
 * <p/>
 * An index can be set and retrieved, otherwise the point operates solely on
 * its own.
 * <p/>
 * A list of {@link BGTokenNode} objects can be set as occupants, adding or
 * removing a token to or from this point.<br>
 * If more than six tokens are added, a label is displayed showing the number.
 */
class BGPointNode extends Node {

    public static final int kMaxTokens = 6;
    protected int m_iIndex;
    protected int tokenHeight;
    protected BGPointType m_pointType;
    protected BGPointRow m_pointRow;
    protected Sprite m_pPointSprite;
    protected Sprite m_pHighlightSprite;
    protected Label m_pFullLabel;
    private int tokenSpaceToBorder;
    protected Vector<BGTokenNode> m_occupants = new Vector<>();

    /**
     * Base initialization, computing the token height in density independent
     * units.
     *
     * @param context
     */
    protected BGPointNode(Context context) {
        super(context);
        // Converts the pixel dimension to density-independent units; for example, 60 px at density
        // 2.0 gives a token height of 30.
        tokenHeight = Math.round(context.getResources().getDimensionPixelSize(R.dimen.game_token_height)
                / getResources().getDisplayMetrics().density);
        tokenSpaceToBorder = 0;
    }

    /* Public Methods */
    public Vector<BGTokenNode> getOccupants() {
        return m_occupants;
    }

    public int getIndex(BGPlayer player) {
        // Red counts points from the other end, so indices 0 to 23 are mirrored; for example,
        // stored index 5 is 18 for red.
        return player == BGPlayer.BGGreenPlayer ? m_iIndex : 23 - m_iIndex;
    }

    public void setIndex(int newIndex) {
        this.m_iIndex = newIndex;
    }

    /**
     * Get the current token overlap.
     */
    public float getOverlap() {
        // Splits the scaled point height into 7 token slots and divides by the token height. For
        // example, height 420, scale 1 and token height 70 give 0.857, so stacked tokens overlap.
        return getContentHeight() * getScaleY() / 7 / tokenHeight;
    }

    /**
     * Initializes a BGPointNode with a specific point type and row position.
     *
     * @param context
     * @param type
     * @param row
     */
    public BGPointNode(Context context, BGPointType type, BGPointRow row) {

        this(context);

        m_pointType = type;
        m_pointRow = row;

        // The context must be a MatchActivity, or this cast throws.
        if (((MatchActivity) getContext()).noAds()) {
            if (type == BGPointType.BGGreenPointType)
                m_pPointSprite = new Sprite(getContext(), "field_b1.png");
            else
                m_pPointSprite = new Sprite(getContext(), "field_b2.png");

            m_pHighlightSprite = new Sprite(getContext(), "field_glow_b.png");
        } else {
            if (type == BGPointType.BGGreenPointType)
                m_pPointSprite = new Sprite(getContext(), "field_a1.png");
            else
                m_pPointSprite = new Sprite(getContext(), "field_a2.png");

            m_pHighlightSprite = new Sprite(getContext(), "field_glow_a.png");
        }

        addView(m_pPointSprite);

        setContentSize(m_pPointSprite.getContentWidth(),
                m_pPointSprite.getContentHeight());

        // toInt() is 1 for the upper row and 0 for the lower row, so only upper-row points are
        // turned 180 degrees.
        m_pPointSprite.setRotation(180 * m_pointRow.toInt());
        m_pPointSprite.setAnchorPoint(.5f, .5f);
        m_pHighlightSprite.setAnchorPoint(.5f, .5f);
        // Copies the point's rotation so the glow lines up; this must come after the point sprite
        // is rotated.
        m_pHighlightSprite.setRotation(m_pPointSprite.getRotation());
        m_pHighlightSprite.setVisibility(INVISIBLE);
        addView(m_pHighlightSprite);

        // The count label is created lazily by refreshLabel.
        m_pFullLabel = null;

    }

    /**
     * Sets this point's width, in pixels.
     *
     * @param width The new width of this point.
     */
    public void setPointWidth(float width) {
        // One factor scales the node and both sprites, keeping their aspect ratio; for example,
        // width 100 to 80 gives 0.8, so height 400 becomes 320.
        float factor = width / getContentWidth();

        setContentSize(Math.round(getContentWidth() * factor),
                Math.round(getContentHeight() * factor));
        m_pPointSprite.setContentSize(
                Math.round(m_pPointSprite.getContentWidth() * factor),
                Math.round(m_pPointSprite.getContentHeight() * factor));

        m_pHighlightSprite.setContentSize(
                Math.round(m_pHighlightSprite.getContentWidth() * factor),
                Math.round(m_pHighlightSprite.getContentHeight() * factor));

        // On theme value 2, narrow non-green points shift by toInt() - 1: 0 in the upper row and
        // -1 in the lower row.
        int shift = 0;
        if (App.settings.getTheme() + 1 == 3) {
            if (m_pHighlightSprite.getContentWidth() < 108) {
                if (m_pointType != BGPointType.BGGreenPointType) {
                    shift = m_pointRow.toInt() - 1;
                }
            }
        }

        m_pPointSprite.setPosition(getContentWidth() / 2.0f + shift,
                getContentHeight() / 2.0f);
        m_pHighlightSprite.setPosition(getContentWidth() / 2.0f + shift,
                getContentHeight() / 2.0f);
    }

    /**
     * Adds a new token to the point.
     *
     * @param token The token to be added to our list of occupants.
     * @param delay Unused.
     */
    public void addOccupant(BGTokenNode token, float delay) {
        // The new token goes last, so the last element is always the top token.
        m_occupants.add(token);

        refreshLabel();
    }

    /**
     * Removes the last token on the point.
     *
     * @return Returns the removed token.
     */
    public BGTokenNode popOccupant() {
        // The point must not be empty: topOccupant returns null then, and unhighlight would throw.
        BGTokenNode toRemove = topOccupant();
        toRemove.unhighlight();
        m_occupants.remove(m_occupants.size() - 1);
        refreshLabel();
        return toRemove;
    }

    /**
     * Returns the last token on the point.
     *
     * @return The top token, or null if the point is empty.
     */
    public BGTokenNode topOccupant() {
        return m_occupants.size() > 0 ? m_occupants.lastElement() : null;
    }

    /**
     * Unlike addOccupant and popOccupant, this leaves the count label untouched.
     */
    public void removeOccupant(BGTokenNode token) {
        m_occupants.remove(token);
    }

    /**
     * Calculates the next free location for placing a token.
     *
     * @return The next free location.
     */
    public Point getFreePoint() {
        // From the sixth token on, every token gets the sixth slot (index 5).
        int numToks = m_occupants.size();
        if (numToks >= kMaxTokens)
            numToks = kMaxTokens - 1;

        // Horizontal centre whatever the anchor; for example, anchor 0, width 80 and position 100
        // give 140.
        int x = Math.round(getPositionX() - (getAnchorPointX() - 0.5f)
                * getContentWidth());
        int y = 0;
        int w = tokenHeight;

        // Set to 15 on first use, because the constructor leaves it at 0.
        if (tokenSpaceToBorder == 0)
            tokenSpaceToBorder = 15;

        // Vertical offset depending on the screen width.
        int offset;
        if (MatchActivity.width >= 1920)
            offset = 20;
        else
            offset = -2;

        // The lower row stacks from the edge at anchor 0 towards larger y, and the upper row from
        // the opposite edge towards smaller y. For example, w 70, 2 tokens and overlap 0.857 move
        // the slot 120 px.
        if (m_pointRow == BGPointRow.BGPointLowerRow) {
            y = Math.round(getPositionY() + offset
                    - getAnchorPointY() * getContentHeight())
                    + Math.round(w * numToks * getOverlap())
                    + tokenSpaceToBorder - 3;
        } else {
            y = Math.round(getPositionY() - offset
                    + (1 - getAnchorPointY()) * getContentHeight())
                    - Math.round(w * numToks * getOverlap())
                    - tokenSpaceToBorder;
        }
        // These small nudges match the ones in getPeak.
        x -= 1;
        y += 2;
        return new Point(x, y);
    }

    /**
     * Calculates the peak point of this point's tokens.
     *
     * @return The peak point.
     */
    public Point getPeak() {
        int x = 0;
        int y = 0;
        int offset;
        if (MatchActivity.width >= 1920)
            offset = 20;
        else
            offset = -2;

        x = Math.round(getPositionX() - (getAnchorPointX() - 0.5f)
                * getContentWidth());
        // The peak sits at the opposite edge from where getFreePoint starts stacking.
        if (m_pointRow == BGPointRow.BGPointLowerRow) {
            y = Math.round(getPositionY() - offset + (1 - getAnchorPointY())
                    * getContentHeight() * getScaleY());
            y -= 3;
        } else
            y = Math.round(getPositionY() + offset
                    - getAnchorPointY() * getContentHeight() * getScaleY());
        x -= 1;
        y += 2;
        return new Point(x, y);
    }

    /**
     * Highlights the point and its occupants.
     *
     * @param bHightlightPoint
     */
    public void highlight(boolean bHightlightPoint) {

        // With the flag set and a glow sprite present, only the point glows; otherwise the top
        // token is highlighted.
        if (bHightlightPoint) {
            if (m_pHighlightSprite != null) {
                m_pHighlightSprite.setVisibility(VISIBLE);
            } else {
                if (m_occupants.size() > 0)
                    m_occupants.lastElement().highlight();
            }
        } else {
            if (m_occupants.size() > 0)
                m_occupants.lastElement().highlight();
        }

    }

    /**
     * Removes highlighting from the point and its occupants.
     *
     */
    public void unhighlight() {
        m_pHighlightSprite.setVisibility(INVISIBLE);
        for (BGTokenNode node : m_occupants) {
            node.unhighlight();
        }
    }

    /**
     * Reorders the occupant tokens according to their index position in the
     * array.
     */
    public void reorderOccupants() {
        // Requires the parent to be a BGGameLayer. The tokens are removed, then re-added in a row
        // from the lowest index any of them held, so later tokens draw above earlier ones.
        BGGameLayer layer = (BGGameLayer) getParent();
        int count = layer.getChildCount();
        int topIndex = count;

        for (BGTokenNode occupant : m_occupants) {
            occupant.clearAnimation();
            topIndex = Math.min(topIndex, layer.indexOfChild(occupant));
            layer.removeView(occupant);
        }

        int zIndex = topIndex;
        for (BGTokenNode occupant : m_occupants) {
            boolean isHome = occupant.getPoint() instanceof BGHomeNode;
            // Only the top token, and only when it is not on a home node, keeps the layer as touch
            // listener.
            occupant.setOnTouchListener(isHome
                    || occupant != m_occupants.lastElement() ? null : layer);
            layer.addView(occupant, zIndex++);
        }

    }

    /**
     * Rebuilds the stacked tokens on the point, rearranging them if needed.
     */
    public void rebuildOccupants() {
        BGGameLayer layer = (BGGameLayer) getParent();
        // Copies the list first, because popping empties m_occupants.
        Vector<BGTokenNode> tokens = new Vector<>(m_occupants);

        while (m_occupants.size() > 0)
            popOccupant();

        for (BGTokenNode token : tokens) {

            // Called before addOccupant, so the n-th token gets slot n.
            Point coordinate = getFreePoint();

            boolean isHome = token.getPoint() instanceof BGHomeNode;
            token.setOnTouchListener(isHome
                    || token != tokens.lastElement() ? null : layer);

            // Stops any running move so it does not fight the new 0.1 s MoveTo.
            token.stopAllActions();
            token.runAction(new MoveTo(0.1f, coordinate.x, coordinate.y));

            addOccupant(token, 0);
        }
    }

    /**
     * Identifies whether a given token is an occupant.
     *
     * @param token
     * @return
     */
    public boolean isOccupant(BGTokenNode token) {
        return m_occupants.contains(token);
    }

    /* Private Methods */

    /**
     * Adds or removes the occupant label according to current player count.
     */
    private void refreshLabel() {
        BGGameLayer layer;
        int height;

        // The label is created once and added to the parent layer, not to this node, so its
        // position is in layer coordinates.
        if (m_occupants.size() > kMaxTokens) {
            if (m_pFullLabel == null) {
                layer = (BGGameLayer) getParent();

                height = getContentHeight();
                m_pFullLabel = new Label(
                        getContext(),
                        "",
                        getResources().getDimension(R.dimen.text_title) / getResources()
                                .getDisplayMetrics().scaledDensity);

                m_pFullLabel.setTextOutlineColor(Color.BLACK);
                // Lower row: height + 5 past the position; upper row: height before it.
                m_pFullLabel.setPosition(getPositionX() - 1, getPositionY()
                        + (m_pointRow == BGPointRow.BGPointLowerRow ? height + 5 : -height));

                layer.addView(m_pFullLabel);
            }

            m_pFullLabel.setText(Integer.toString(m_occupants.size()));
            m_pFullLabel.setVisibility(VISIBLE);
        } else {
            if (m_pFullLabel != null)
                m_pFullLabel.setVisibility(INVISIBLE);
        }
    }

    /**
     * Removes the occupant location label.
     */
    void resetLabel() {
        if (m_pFullLabel != null) {
            // Requires the parent to be a BGGameLayer; the field keeps its reference to the
            // detached label.
            BGGameLayer layer = (BGGameLayer) getParent();
            layer.removeView(m_pFullLabel);
        }
    }
}
