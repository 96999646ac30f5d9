/*
 * Sets up an offline match, either a new one configured through two player slots, a difficulty
 * seekbar and tournament-length radio buttons, or a saved one resumed from a grid of matches.
 * onCreate fills the saved-match grid and calls initNewGame, which attaches this activity as
 * listener to every control and loads their state from App.settings. Each listener writes its
 * change straight back into App.settings, and finish saves them. Starting a tournament stores the
 * chosen names in the default shared preferences and opens MatchActivity. The expert difficulty is
 * gated through Product, and the purchase state is refreshed while the activity is registered with
 * the shop between onResume and onPause.
 */
package com.ixredex.game.backgammon;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.ixredex.app.Shop;
import com.ixredex.app.ShopListener;
import com.ixredex.game.backgammon.dialog.Dialog;
import com.ixredex.game.backgammon.widget.SwitchCompatUtil;

@SuppressWarnings("WeakerAccess")
public final class PlayOfflineActivity extends Activity implements View.OnClickListener, TextView.OnEditorActionListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, AdapterView.OnItemClickListener, ShopListener {
    /**
     * Request codes for UserListActivity; onActivityResult uses them to decide which slot receives
     * the returned name.
     */
    public static final int PLAYER_CHOOSE_1 = 6001;
    public static final int PLAYER_CHOOSE_2 = 6002;
    /**
     * Assigned in initNewGame and used when a tournament starts, so initNewGame must run before
     * any click is handled.
     */
    private       transient SharedPreferences prefs;
    private       transient Button             player1Name;
    private       transient Button             player2Name;
    /**
     * Checked means the player is the computer; the human flags in App.settings always hold the
     * inverse.
     */
    private       transient SwitchCompat player1Species;
    private       transient SwitchCompat player2Species;
    private       transient MatchAdapter       matchesAdapter;
    private       transient GridView           matchesView;
    private       transient View               tournamentStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((App)getApplication()).disableExpert();
        setContentView(R.layout.activity_play_offline);
        setActionbar(R.string.Play);
        matchesView = (GridView)findViewById(R.id.list);
        matchesAdapter = new MatchAdapter(this, Match.list(this));
        matchesView.setAdapter(matchesAdapter);
        matchesAdapter.notifyDataSetChanged();
        matchesView.setNumColumns(calcColumns((int)getResources().getDimension(R.dimen.save_width)));
        matchesView.setOnItemClickListener(this);

        // Nothing to buy when the full version is active or the expert level is not offered
        if (Product.FULL_VERSION.enabled() || !Product.EXPERT.available())
            findViewById(R.id.buy_difficulty).setVisibility(View.INVISIBLE);
        tournamentStart = findViewById(R.id.tournamentStart);
        tournamentStart.setOnClickListener(this);
        findViewById(R.id.newmatch).setOnClickListener(this);
        findViewById(R.id.oldmatch).setOnClickListener(this);
        findViewById(R.id.buy_difficulty).setOnClickListener(this);
        tournamentStart.setOnTouchListener(this);
        initNewGame();
        // Applies the current purchase state once at creation, because the shop listener is only
        // registered from onResume.
        shopRefresh(((App)getApplication()).shop());
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((App)getApplication()).shop().addShopListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((App)getApplication()).shop().removeShopListener(this);
    }

    public void initNewGame() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        player1Name = (Button)findViewById(R.id.player_1_name);
        player2Name = (Button)findViewById(R.id.player_2_name);
        player1Name.setOnClickListener(this);
        player2Name.setOnClickListener(this);
        player1Species = (SwitchCompat)findViewById(R.id.player_1_species);
        player2Species = (SwitchCompat)findViewById(R.id.player_2_species);
        setSwitchColorForPlayer1();
        setSwitchColorForPlayer2();
        player1Species.setOnCheckedChangeListener(this);
        player2Species.setOnCheckedChangeListener(this);
        // The listeners are attached first, so a change of checked state here runs
        // onCheckedChanged, which enables the name buttons and writes the human flags back. When
        // the state does not change, the next call still refreshes the buttons.
        player1Species.setChecked(!App.settings.isPlayer1Human());
        player2Species.setChecked(!App.settings.isPlayer2Human());
        updateSelectUserButtons();
        SeekBar difficultySeekbar = (SeekBar)findViewById(R.id.difficulty_seekbar);
        difficultySeekbar.setOnSeekBarChangeListener(this);
        // Difficulty is stored as a float and the bar counts tenths, so 2.4 becomes progress 24.
        // Setting it triggers onProgressChanged, which shows the value and writes it back. The
        // maximum is then 40 (4.0) when expert is available or enabled, otherwise 30 (3.0).
        difficultySeekbar.setProgress(Math.round(App.settings.getDifficulty() * 10.0F));
        difficultySeekbar.setMax(Product.EXPERT.available() || Product.EXPERT.enabled() ? 40 : 30);
        RadioGroup rg = (RadioGroup)findViewById(R.id.tournament_radio);

        // Each button gets its own listener rather than the group, because onCheckedChanged
        // recolours both the newly checked and the newly unchecked button.
        for (int i = 0; i < rg.getChildCount(); i++)
            ((RadioButton)rg.getChildAt(i)).setOnCheckedChangeListener(this);
        // Checking the button that matches the stored length fires onCheckedChanged, which sets
        // its text colour.
        setTournamentLength(rg, getSettings());
    }

    private void setSwitchColorForPlayer2() {
        SwitchCompatUtil.setColor(player2Species, getResources().getColor(R.color.black), getResources().getColor(R.color.black_transparent_90));
    }

    private void setSwitchColorForPlayer1() {
        SwitchCompatUtil.setColor(player1Species, getResources().getColor(R.color.white), getResources().getColor(R.color.white_transparent_1));
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.newmatch:
                matchesView.setVisibility(View.GONE);
                findViewById(R.id.newmatch_container).setVisibility(View.VISIBLE);
                break;
            case R.id.oldmatch:
                // Measures the new-match container before hiding it and fits as many save_width
                // columns as its width allows, with at least two. For example, 1000 px / 300 px
                // gives 3 columns, and 500 px / 300 px gives 1, which is raised to 2.
                matchesView.setNumColumns(Math.max(2, findViewById(R.id
                        .newmatch_container).getWidth() / getResources().getDimensionPixelSize(R.dimen.save_width)));
                findViewById(R.id.newmatch_container).setVisibility(View.GONE);
                matchesView.setVisibility(View.VISIBLE);
                break;
            case R.id.player_1_name:
                startActivityForResult(new Intent(this, UserListActivity.class), PlayOfflineActivity.PLAYER_CHOOSE_1);
                break;
            case R.id.player_2_name:
                startActivityForResult(new Intent(this, UserListActivity.class), PlayOfflineActivity.PLAYER_CHOOSE_2);
                break;
            case R.id.tournamentStart: {
                App.settings.save();
                // A name button is disabled exactly when its slot is the computer, so in that case
                // the name becomes the computer id for the current difficulty.
                final boolean settingPlayer1Name = player1Name.isEnabled();
                final boolean settingPlayer2Name = player2Name.isEnabled();
                String name1 = settingPlayer1Name ? string(player1Name) : Computer.fromNoise(App.settings.getDifficulty()).id();
                String name2 = settingPlayer2Name ? string(player2Name) : Computer.fromNoise(App.settings.getDifficulty()).id();
                // Refuses to start while a human slot still shows the placeholder text or has no
                // name.
                if (name1.equals(getString(R.string.Select_player)) || name2.equals(getString(R.string.Select_player)) || name1.equals("") || name2.equals("")) {
                    new Dialog(PlayOfflineActivity.this, false, R.string.Please_set_your_name_first).show();
                    break;
                }
                SharedPreferences.Editor edit = prefs.edit();
                // Only human names are remembered as player names, while the green and red names
                // are written for both slots. commit writes synchronously, before MatchActivity is
                // started.
                if (settingPlayer1Name)
                    edit.putString("player1Name", name1);
                if (settingPlayer2Name)
                    edit.putString("player2Name", name2);
                edit.putString("greenPlayerName", name1).putString("redPlayerName", name2).commit();
                finish();
                startActivity(TransitionActivity.wrap(this, new Intent(this, MatchActivity.class)));
                setResult(RESULT_OK);
            }
            break;
            case R.id.buy_difficulty:
                Product.EXPERT.buyPopup(this);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // finish runs first, so the settings are saved before the chosen match resumes.
        finish();
        matchesAdapter.getItem(position).resume(this);
    }

    @Override
    public void finish() {
        // Every way out through finish persists the settings edited on this screen.
        App.settings.save();
        super.finish();
    }

    private String string(Button button) {
        return button.getText().toString();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // data is null when the list is left without a result, so name stays null and nothing is
        // changed.
        String name = data == null ? null : data.getStringExtra("player_name");
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PLAYER_CHOOSE_1:
                    if (name != null) {
                        getSettings().setPlayer1Name(name);
                        // One name cannot fill both slots. Picking the name already in the other
                        // slot clears that slot to an empty name, so its button goes back to the
                        // gold placeholder.
                        if (name.equals(getSettings().getPlayer2Name()))
                            getSettings().setPlayer2Name("");
                    }
                    break;
                case PLAYER_CHOOSE_2:
                    if (name != null) {
                        getSettings().setPlayer2Name(name);
                        if (name.equals(getSettings().getPlayer1Name()))
                            getSettings().setPlayer1Name("");
                    }
                    break;
                default:
                    // An OK result for any other request code closes this screen.
                    finish();
                    break;
            }
        }
        // Runs for every result, including cancellation.
        updateSelectUserButtons();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView instanceof SwitchCompat) {
            // Both players may not be the computer. Switching one on switches the other off, and
            // that nested setChecked re-enters this method, which then sees only one switch
            // checked. For example, with player 1 as computer, turning on player 2 makes player 1
            // human again.
            if (player1Species.isChecked() && player2Species.isChecked()) {
                if (buttonView == player1Species)
                    player2Species.setChecked(false);
                if (buttonView == player2Species)
                    player1Species.setChecked(false);
            }
            // Enabling only the human name buttons is what the tournament start relies on to tell
            // humans from the computer.
            player1Name.setEnabled(!player1Species.isChecked());
            player2Name.setEnabled(!player2Species.isChecked());
            updateSelectUserButtons();

            App.settings.setPlayer1Human(!player1Species.isChecked());
            App.settings.setPlayer2Human(!player2Species.isChecked());

            if (buttonView == player1Species) {
                setSwitchColorForPlayer1();
            } else if (buttonView == player2Species) {
                setSwitchColorForPlayer2();
            }
        } else if (buttonView instanceof RadioButton) {
            // Both the newly checked and the newly unchecked button pass through here for
            // recolouring, but only the checked one writes the tournament length.
            buttonView.setTextColor(buttonView.isChecked() ? getResources().getColor(R.color.black) : getResources().getColor(R.color.white));
            if (buttonView.isChecked())
                switch (buttonView.getId()) {
                    // The button ids map directly to the match lengths; t_00 stores 0.
                    case R.id.t_00:
                        App.settings.setTournamentLength(0);
                        break;
                    case R.id.t_1:
                        App.settings.setTournamentLength(1);
                        break;
                    case R.id.t_3:
                        App.settings.setTournamentLength(3);
                        break;
                    case R.id.t_5:
                        App.settings.setTournamentLength(5);
                        break;
                    case R.id.t_7:
                        App.settings.setTournamentLength(7);
                        break;
                    case R.id.t_11:
                        App.settings.setTournamentLength(11);
                        break;
                    case R.id.t_15:
                        App.settings.setTournamentLength(15);
                        break;
                }
        }
    }

    private void updateSelectUserButtons() {
        // Reads both stored names, so getSettings must never return a null name for either slot.
        Log.d("playoffline", player1Species.isChecked() + ", " + getSettings().getPlayer1Name().length() + ", " + getSettings().getPlayer2Name().length() + ", " + getSettings().getPlayer1Name());
        // Each button shows the computer label for its difficulty, the stored name, or the
        // placeholder. A gold background marks only a human slot without a name.
        player1Name.setText(player1Species.isChecked() ? getComputerName() : (getSettings().getPlayer1Name().length() > 0 ? getSettings().getPlayer1Name() : getString(R.string.Select_player)));
        player2Name.setText(player2Species.isChecked() ? getComputerName() : (getSettings().getPlayer2Name().length() > 0 ? getSettings().getPlayer2Name() : getString(R.string.Select_player)));

        player1Name.setBackgroundColor(getResources().getColor(player1Species.isChecked() ? R.color.white_transparent_1 : (getSettings().getPlayer1Name().length() > 0 ? R.color.white_transparent_1 : R.color.gold)));
        player2Name.setBackgroundColor(getResources().getColor(player2Species.isChecked() ? R.color.white_transparent_1 : (getSettings().getPlayer2Name().length() > 0 ? R.color.white_transparent_1 : R.color.gold)));
    }

    private String getComputerName() {
        // Computer.fromNoise picks the level from the current difficulty; any other value falls
        // back to the bare Computer label.
        switch (Computer.fromNoise(App.settings.getDifficulty())) {
            case EASY:
                return getString(R.string.Computer) + " " + getString(R.string.Easy);
            case MEDIUM:
                return getString(R.string.Computer) + " " + getString(R.string.Medium);
            case HARD:
                return getString(R.string.Computer) + " " + getString(R.string.Hard);
            case EXPERT:
                return getString(R.string.Computer) + " " + getString(R.string.Expert);
            default:
                return getString(R.string.Computer);
        }
    }

    /**
     * Checks the radio button that matches the stored length. A length with no matching button
     * leaves the group as it is.
     */
    public static void setTournamentLength(RadioGroup radioGroup, MainPreferenceActivity.Settings settings) {
        switch (settings.getTournamentLength()) {
            case 0:
                ((RadioButton)radioGroup.findViewById(R.id.t_00)).setChecked(true);
                break;
            case 1:
                ((RadioButton)radioGroup.findViewById(R.id.t_1)).setChecked(true);
                break;
            case 3:
                ((RadioButton)radioGroup.findViewById(R.id.t_3)).setChecked(true);
                break;
            case 5:
                ((RadioButton)radioGroup.findViewById(R.id.t_5)).setChecked(true);
                break;
            case 7:
                ((RadioButton)radioGroup.findViewById(R.id.t_7)).setChecked(true);
                break;
            case 11:
                ((RadioButton)radioGroup.findViewById(R.id.t_11)).setChecked(true);
                break;
            case 15:
                ((RadioButton)radioGroup.findViewById(R.id.t_15)).setChecked(true);
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar.getId() == R.id.difficulty_seekbar) {
            // Progress 35 becomes 3.5 and is shown with one decimal, using the default locale's
            // separator.
            float d = progress / 10.0F;
            ((TextView)findViewById(R.id.difficulty_text)).setText(String.format("%.1f", d));
            App.settings.setDifficulty(d);
            // Refreshes the buttons because a computer player's label depends on the difficulty.
            updateSelectUserButtons();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Only reacts when the bar is released above 3.0, the expert range.
        if (seekBar.getId() == R.id.difficulty_seekbar && seekBar.getProgress() / 10.0F > 3) {
            if (!Product.EXPERT.enabled()) {
                // Without expert (not bought and no trials left), the bar snaps back to 3.0 and is
                // disabled until the purchase dialog is dismissed.
                seekBar.setProgress(30);
                Product.EXPERT.buyPopup(this, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        seekBar.setEnabled(true);
                    }
                });
                seekBar.setEnabled(false);
            } else
                Product.EXPERT.warn(this);
        }
    }

    @Override
    public void shopRefresh(Shop shop) {
        // Once expert is bought or not offered in the shop, the buy button is hidden and the
        // seekbar gets the plain progress drawable.
        if (Product.EXPERT.bought() || !Product.EXPERT.available()) {
            findViewById(R.id.buy_difficulty).setVisibility(View.INVISIBLE);
            ((SeekBar)findViewById(R.id.difficulty_seekbar)).setProgressDrawable(getResources().getDrawable(R.drawable.progress));
        }
    }

}
