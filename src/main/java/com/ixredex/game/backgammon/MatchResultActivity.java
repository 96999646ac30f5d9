/*
 * Shows the result screen from two intent extras: the int array "results", passed to
 * TournamentView.init with the two short player names, and the int "length", shown as the match
 * length. The OK button closes it.
 */
package com.ixredex.game.backgammon;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.ixredex.game.backgammon.widget.TournamentView;

/**
 * Result of a finished match: both players with their totals and one cell per game, from the
 * "results" codes the game layer passes (see TournamentView.init). The names are the ones the
 * match was started with.
 */
public class MatchResultActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_match_result);
        setActionbar(R.string.Match_result);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing extra gives null, which is replaced by an empty array below so the view shows
        // no games.
        int[] results = getIntent().getIntArrayExtra("results");
        // The default 0 makes a missing length show as a match without limit.
        int length = getIntent().getIntExtra("length", 0);
        ((TournamentView) findViewById(R.id.tournament)).init(new String[]{
                User.toShortString(prefs.getString("greenPlayerName", "?")),
                User.toShortString(prefs.getString("redPlayerName", "?"))}, results == null ? new int[0] : results);
        // A length of 0 is a match without limit.
        ((TextView) findViewById(R.id.max_score)).setText(length == 0 ? "\u221e" : Integer.toString(length));
        findViewById(R.id.ok_button).setOnClickListener(this);
        findViewById(R.id.ok_button).setOnTouchListener(this);
    }

    @Override
    public void onClick(View v) {
        // Finishing returns to the screen below; nothing is saved here.
        finish();
    }
}
