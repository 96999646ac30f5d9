/*
 * Adapts a list of Match objects to tiles of R.layout.match_tile, reusing recycled views. getView
 * fills each tile from the match's screenshot, date, names and pip counts of players 1 and 2.
 */
package com.ixredex.game.backgammon;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * The saved matches, newest first, as tiles of the match grid: the board picture, the date and
 * both players with their pips. A tap is handled by the grid's item listener, which resumes the
 * match.
 */
class MatchAdapter extends ArrayAdapter<Match>
{
    public MatchAdapter(Context context, List<Match> matches)
    {
        // The text view id is where ArrayAdapter's own view would put toString, but getView below
        // builds and fills every tile itself.
        super(context, R.layout.match_tile, R.id.date, matches);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        // A recycled tile still shows its old match, so every field is set again below, never only
        // the changed ones.
        if (view == null)
        {
            view = LayoutInflater.from(getContext()).inflate(R.layout.match_tile, parent, false);
        }

        Match match = getItem(position);
        // The picture may be missing, e.g. when the match was saved before the board was shown.
        ((ImageView)view.findViewById(R.id.image)).setImageBitmap(match.screenshot());
        ((TextView)view.findViewById(R.id.date)).setText(match.date());
        ((TextView)view.findViewById(R.id.name_white)).setText(match.nameOf(1));
        ((TextView)view.findViewById(R.id.name_black)).setText(match.nameOf(2));
        ((TextView)view.findViewById(R.id.pip_white)).setText(Integer.toString(match.pipOf(1)));
        ((TextView)view.findViewById(R.id.pip_black)).setText(Integer.toString(match.pipOf(2)));

        return view;
    }
}
