/*
 * Shows a tutor bar that rates the player's chosen move against scored AI candidates and can
 * replay a suggested move list. startCalculations hands a Board built from the current one to a
 * background thread, which asks AIController for up to kTutorMoves scored boards and their move
 * lists, then re-enables the hint button on the UI thread. evalTurn must follow startCalculations:
 * it joins that thread, then compares the submitted board with the candidates and shows a green,
 * yellow or red light. The done button clears the bar and switches player; the hint button
 * animates the first saved move list.
 */
package com.ixredex.game.backgammon.exjni;

import android.content.Context;
import android.util.Pair;
import android.view.View;

import java.util.Vector;

/**
 * Creates an instance of the Tutor node class.
 */
class BGTutorNode extends Node implements View.OnClickListener {

    public static final int kTutorMoves = 5;

    public static final float kDisabledOpac = 0.4f;

    /**
     * Written by the calculation thread and read by evalTurn only after a join; it starts empty,
     * so evalTurn before any calculation shows no light.
     */
    private Vector<Pair<Vector<Integer>, Double>> m_simboards;

    private Thread m_pCalcThread;
    private Sprite m_pHintButton;
    private Sprite m_pDoneButton;
    private Sprite m_pLightsSprite;
    private String m_pGreenLight;
    private String m_pYellowLight;
    private String m_pRedLight;
    /**
     * Filled by the AI call alongside m_simboards; the hint button replays only element 0.
     */
    private Vector<Vector<BGMove>> m_savedMoves;

    private AIController m_pAI;

    /**
     * Constructor
     *
     * @param context
     */
    public BGTutorNode(Context context) {
        super(context);

        m_simboards = new Vector<>();
        m_pAI = new AIController(0.0f);

        Sprite back = new Sprite(getContext(), "tutor_bar.png");
        setContentSize(back.getContentWidth(), back.getContentHeight());
        back.setAnchorPoint(.5f, .5f);
        back.setPosition(getContentWidth() / 2, getContentHeight() / 2);
        addView(back);

        m_pRedLight = "tutor_light_red.png";
        m_pYellowLight = "tutor_light_yellow.png";
        m_pGreenLight = "tutor_light_green.png";

        m_pLightsSprite = new Sprite(getContext(), m_pRedLight);
        m_pLightsSprite.setAnchorPoint(0.0f, 0.5f);
        m_pLightsSprite.setPosition(5f, getContentHeight() / 2);
        m_pLightsSprite.setVisibility(INVISIBLE);
        addView(m_pLightsSprite);

        String normal = "tutor_button_suggestion.png";
        String pushed = "tutor_button_suggestion_press.png";
        m_pHintButton = new Sprite(getContext(), normal, pushed);
        m_pHintButton.setOnClickListener(this);
        m_pHintButton.setAlpha(kDisabledOpac);
        m_pHintButton.setEnabled(false);
        m_pHintButton.setAnchorPoint(1.0f, .5f);
        m_pHintButton.setPosition(getContentWidth() - 5,
                getContentHeight() / 2);

        // Right edge of the lights sprite: position plus the part of its width right of the
        // anchor, which is the whole width since the anchor x is 0.
        int left = Math
                .round(m_pLightsSprite.getPositionX()
                        + (1.0f - m_pLightsSprite.getAnchorPointX())
                        * m_pLightsSprite.getContentWidth());
        // Left edge of the hint button: with anchor x 1 this is its position minus its full width.
        int right = Math.round(m_pHintButton.getPositionX()
                - m_pHintButton.getAnchorPointX()
                * m_pHintButton.getContentWidth());
        normal = "tutor_button_ok.png";
        pushed = "tutor_button_ok_press.png";
        m_pDoneButton = new Sprite(getContext(), normal, pushed);
        m_pDoneButton.setOnClickListener(this);
        m_pDoneButton.setAlpha(kDisabledOpac);
        m_pDoneButton.setEnabled(false);
        m_pDoneButton.setAnchorPoint(.5f, .5f);
        // Centres the done button in the gap, e.g. left 40 and right 200 give 200 - 80 = 120.
        m_pDoneButton.setPosition(right - (right - left) / 2,
                getContentHeight() / 2);
        addView(m_pDoneButton);

        addView(m_pHintButton);
    }

    /**
     * Starts asynchronous calculations of 5 good tutor moves.
     * <p/>
     * The hint button is enabled once the calculations have finished.
     *
     * @param board
     * @param player
     * @param tourney
     * @see AIController#getSimulatedPointVectorsForBoard
     */
    public void startCalculations(final Board board, final BGPlayer player,
                                  final TournamentInfo tourney) {

        // The thread reads this new Board, not the one passed in.
        final Board boardCopy = new Board(board);

        // Disable hint button while thread is running.
        m_pHintButton.setAlpha(kDisabledOpac);
        m_pHintButton.setEnabled(false);

        // A new vector per call, so the hint replays moves for the current board only.
        m_savedMoves = new Vector<>();
        m_pCalcThread = new Thread() {
            @Override
            public void run() {
                m_simboards = m_pAI.getSimulatedPointVectorsForBoard(boardCopy,
                        kTutorMoves, player, tourney, m_savedMoves);

                // post runs the re-enable on the button's UI thread, since the views may not be
                // changed from the worker thread.
                m_pHintButton.post(new Runnable() {
                    @Override
                    public void run() {
                        // Enable hint button after thread end.
                        m_pHintButton.setAlpha(1.0f);
                        m_pHintButton.setEnabled(true);
                    }
                });
            }
        };

        m_pCalcThread.start();
    }

    /**
     * Displays an applicable image for the chosen move.
     *
     * @param simboard
     */
    public void evalTurn(Vector<Integer> simboard) {
        // -100 is a sentinel: if the submitted board is not among the candidates, score stays -100
        // and the light ends up red.
        double bestValue = -100;
        double score = -100;

        if (m_pCalcThread != null) {
            // If calc thread hasn't finished yet, wait before evaluating.
            try {
                // Blocks the caller until the candidates are ready; an interrupt is ignored and
                // the thread reference is dropped either way.
                m_pCalcThread.join();
            } catch (InterruptedException ex) {
            }

            m_pCalcThread = null;
        }

        m_pDoneButton.setEnabled(true);
        m_pDoneButton.setAlpha(1.0f);

        if (m_simboards.size() > 0) {

            // The first candidate's score is taken as the best value.
            bestValue = m_simboards.get(0).second.doubleValue();

            for (Pair<Vector<Integer>, Double> pair : m_simboards) {
                if (pair.first.equals(simboard)) {
                    score = pair.second.doubleValue();
                    break;
                }
            }

            double diff = bestValue - score;

            // Green only when the chosen board scores within 0.01 of the first; e.g. best 0.52 and
            // score 0.515 give diff 0.005 (green), while score 0.40 gives 0.12 (yellow).
            if (diff >= 0 && diff < 0.01f) {
                m_pLightsSprite.setSpriteFrame(m_pGreenLight);
            } else if (score > -100)
                m_pLightsSprite.setSpriteFrame(m_pYellowLight);
            else
                m_pLightsSprite.setSpriteFrame(m_pRedLight);

            m_pLightsSprite.setVisibility(VISIBLE);
        }

    }

    @Override
    public void onClick(View view) {
        BGGameLayer layer = (BGGameLayer) getParent();

        if (view == m_pDoneButton) {
            // The bar is reset before the turn passes to the other player.
            clear();
            layer.switchPlayer();
        } else if (view == m_pHintButton) {
            float duration = 0;
            if (m_savedMoves.size() > 0) {
                for (BGMove move : m_savedMoves.get(0)) {
                    // A target of -1 is rewritten to 26 for the green player or 27 for red before
                    // being passed on; this changes the saved move in place.
                    if (move.to == -1)
                        move.to = move.player == BGPlayer.BGGreenPlayer ? 26
                                : 27;

                    // Each call's returned value becomes the duration passed to the next call,
                    // chaining the moves' timing.
                    duration = layer.fakeMoveToken(move.from, move.to, duration);
                }
            }
        }
    }

    /* Public Methods */

    /**
     * Clears the tutor overlay and restores its initial values.
     */
    public void clear() {
        m_pDoneButton.setAlpha(kDisabledOpac);
        m_pDoneButton.setEnabled(false);
        m_pHintButton.setAlpha(kDisabledOpac);
        m_pHintButton.setEnabled(false);

        m_pLightsSprite.setVisibility(INVISIBLE);
    }

    public void setTutorHeight(int boardPadding) {
    }
}
