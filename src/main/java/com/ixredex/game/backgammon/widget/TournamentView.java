/*
 * A horizontally scrolling strip that shows two players' names and totals above a row of one card
 * per round. Each round code packs the scoring player's index in its lowest bit and the points in
 * the remaining bits. init decodes every code twice: once into the totals and once into that
 * round's card. The constructors add the inflated layout as the only child, which init then fills,
 * so a second call to init appends a second set of cards.
 */
package com.ixredex.game.backgammon.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixredex.game.backgammon.R;

public class TournamentView extends HorizontalScrollView {

    private View main;

    public TournamentView(Context context) {
        super(context);
        main = LayoutInflater.from(context).inflate(R.layout.view_tournament, null);
        addView(main);
    }

    public TournamentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        main = LayoutInflater.from(context).inflate(R.layout.view_tournament, null);
        addView(main);
    }

    /**
     * Simple tournament view strip implementation
     *
     * @param players array of tournament player name
     * @param scores  tournament result codes. The lowest bit of each result is the index of the players array,
     *                the remaining bits are added to that player's score:
     *                result & 1 = 0:: totals[0] += result >> 1;
     *                result & 1 = 1:: totals[1] += result >> 1;
     */
    public void init(String[] players, int[] scores) {
        int[] totals = new int[]{0, 0};
        // A code of 7 (binary 111) adds 3 to totals[1], and a code of 4 (binary 100) adds 2 to
        // totals[0].
        for (int score : scores) totals[score & 1] += score >> 1;

        ((TextView) findViewById(R.id.name_1)).setText("" + players[0]);
        ((TextView) findViewById(R.id.name_2)).setText("" + players[1]);
        ((TextView) findViewById(R.id.score_1)).setText("" + totals[0]);
        ((TextView) findViewById(R.id.score_2)).setText("" + totals[1]);

        LinearLayout view = (LinearLayout) main.findViewById(R.id.scores);
        for (int i = 0; i < scores.length; i++) {
            RelativeLayout holder = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.view_tournament_avatar, null);
            Drawable d = holder.findViewById(R.id.round).getBackground();
            d.setColorFilter(getResources().getColor(R.color.black_transparent), PorterDuff.Mode.MULTIPLY);
            ((TextView) holder.findViewById(R.id.round)).setText("" + (i + 1));
            // Hides the avatar of the player who did not score the round: low bit 0 keeps
            // avatar_1_holder, and low bit 1 keeps avatar_2_holder. The points go into the
            // matching score text.
            holder.findViewById((scores[i] & 1) == 0 ? R.id.avatar_2_holder : R.id.avatar_1_holder).setVisibility(INVISIBLE);
            ((TextView) holder.findViewById((scores[i] & 1) == 0 ? R.id.score_1 : R.id.score_2)).setText("" + (scores[i] >> 1));
            // The first card has no connector on its left and the last has none on its right, so a
            // single round hides both.
            if (i == 0) holder.findViewById(R.id.left_line).setVisibility(GONE);
            if (i == scores.length - 1) holder.findViewById(R.id.right_line).setVisibility(GONE);
            view.addView(holder);
        }
    }
}
