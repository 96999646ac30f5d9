/*
 * Builds the options screen and keeps it in step with the in-memory Settings object. onCreate
 * fills the cover flow, seekbars, switches and mode radio group from getSettings(), and their
 * listeners write each change back into that object. onPause then records the theme (the cover
 * flow position) and the mode, and commits everything to SharedPreferences in one save(). Shop
 * refreshes and the Product checks decide which buy buttons and cards stay visible. The seekbar
 * above 3.0 and the tutor switch are gated behind product checks, which show buy popups instead of
 * accepting the value.
 */
package com.ixredex.game.backgammon;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.martinappl.components.ui.containers.FeatureCoverFlow;
import com.ixredex.app.Advertisement;
import com.ixredex.app.Shop;
import com.ixredex.app.ShopListener;
import com.ixredex.game.backgammon.dialog.Dialog;
import com.ixredex.game.backgammon.widget.SwitchCompatUtil;
import com.ixredex.widget.ManualRadioGroup;

public final class MainPreferenceActivity extends Activity implements ShopListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Pixels per dp, used to size the covers; onCreate first sets it from the display density and
     * then overwrites it with a dpi-based value.
     */
    static float density;
    private transient Shop shop;
    private transient App app;
    private transient ManualRadioGroup gameMode;
    private transient Resources res;
    /**
     * Cover flow of designs; its current position is what onPause saves as the theme.
     */
    private transient MyCoverFlow fcf;
    private TextView difficultyTextView;
    private TextView speedTextView;
    private TextView volumeTextView;
    /**
     * Lets the first item-selected callback pass without animating, since that callback can come
     * from the initial setSelection rather than the user.
     */
    private boolean ignoreFirst = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        density = getResources().getDisplayMetrics().density;

        setContentView(R.layout.main_prefs);

        setActionbar(R.string.Options);

        String packageName = getPackageName();
        res = getResources();

        app = (App) getApplication();
        shop = app.shop();

        LinearLayout design = findViewById(R.id.design);

        // The checked layout id's resource name has the form "layout_" plus the mode name, so the
        // id itself stores the game mode: onCreate maps the stored mode to an id and onPause maps
        // the id back.
        gameMode = new ManualRadioGroup(this, R.id.layout_classic, R.id.layout_nackgammon, R.id.layout_tavla);

        // Cover width steps with the smallest screen width: under 480dp gives 210dp, 480 to 719
        // gives 240dp, and 720 or more gives 270dp.
        int coverWidthInDP = getResources().getConfiguration().smallestScreenWidthDp >= 480 ? 240 : 210;
        if (getResources().getConfiguration().smallestScreenWidthDp >= 720) {
            coverWidthInDP = 270;
        }

        // Averages the horizontal and vertical dpi over 160, so a 320 x 320 dpi screen gives 2.0
        // and a 240dp cover becomes 480px wide.
        MainPreferenceActivity.density = (getResources().getDisplayMetrics().xdpi + getResources().getDisplayMetrics().ydpi) / 2f / 160f;

        app.disableProducts();
        fcf = new MyCoverFlow(this);
        fcf.setRotationTreshold(0.5f);
        fcf.setMaxRotationAngle(0);
        fcf.setRadius(1f);
        fcf.setReflectionOpacity(0);
        fcf.setCoverWidth(Math.round(coverWidthInDP * MainPreferenceActivity.density));
        // Height keeps a fixed width-to-height ratio; for example 240dp at density 2.0 gives 240 /
        // 1.9433 = 123.5, times 2 = 247px, and the int cast truncates any fraction.
        fcf.setCoverHeight((int) (coverWidthInDP / 1.94331983805668 * MainPreferenceActivity.density));
        fcf.setSpacing(0.5f);
        fcf.setPadding(0, 0, 0, 0);

        design.addView(fcf);

        DesignAdapter colorAdapter = new DesignAdapter(this);

        fcf.setAdapter(colorAdapter);
        fcf.setSelection(DesignAdapter.getTheme(this));
        fcf.scrollToPosition(DesignAdapter.getTheme(this));

        fcf.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The flag is cleared after one use, so every later selection animates.
                if (ignoreFirst) {
                    ignoreFirst = false;
                    return;
                }

                // When a previous selection left a TransitionDrawable, its layer 1 (that
                // selection's color) becomes the start color, so transitions are never nested
                // inside each other.
                Drawable background = getWindow().getDecorView().getBackground();
                if (background instanceof TransitionDrawable) {
                    background = ((TransitionDrawable) background).getDrawable(1);
                }
                Drawable[] layers = new Drawable[2];
                layers[0] = background;
                layers[1] = new ColorDrawable(DesignAdapter.getColor(app, position));
                TransitionDrawable backgroundDrawable = new TransitionDrawable(layers);
                getWindow().getDecorView().setBackgroundDrawable(backgroundDrawable);
                // Crossfades over 200 ms from the old background to the selected design's color.
                backgroundDrawable.startTransition(200);

                fcf.scrollToPosition(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        final ScrollView scrollView = findViewById(R.id.scrollview);
        // While a finger is down on the cover flow, the enclosing ScrollView may not intercept the
        // touch, so horizontal drags move the covers instead of scrolling the page.
        fcf.setListener(new MyCoverFlow.Listener() {
            @Override
            public void onScrollBegin() {
                scrollView.requestDisallowInterceptTouchEvent(true);
            }

            @Override
            public void onScrollEnd() {
                scrollView.requestDisallowInterceptTouchEvent(false);
            }
        });

        // The seekbars and switches only change the in-memory settings; nothing is stored until
        // onPause calls save().
        initSeekbars();

        initSwitches();

        findViewById(R.id.info_difficulty).setOnClickListener(this);
        findViewById(R.id.info_speed).setOnClickListener(this);
        findViewById(R.id.info_sound).setOnClickListener(this);

        findViewById(R.id.info_tutor).setOnClickListener(this);
        findViewById(R.id.info_doubling).setOnClickListener(this);
        findViewById(R.id.info_show_moves).setOnClickListener(this);
        findViewById(R.id.info_auto_moves).setOnClickListener(this);

        findViewById(R.id.info_random).setOnClickListener(this);
        findViewById(R.id.info_live_roll).setOnClickListener(this);

        findViewById(R.id.info_confirm_turn).setOnClickListener(this);
        findViewById(R.id.info_vibrate_on_turn).setOnClickListener(this);
        findViewById(R.id.info_sound_on_turn).setOnClickListener(this);

        findViewById(R.id.buy_difficulty).setOnClickListener(this);

        // A bought tutor needs no shop button; otherwise the button opens the tutor buy popup
        // through onClick.
        if (Product.TUTOR.bought()) {
            findViewById(R.id.tutor_shop).setVisibility(View.GONE);
        } else {
            findViewById(R.id.tutor_shop).setOnClickListener(this);
        }

        // The ad preferences entry is hidden once ad removal is enabled.
        if (Product.AD_REMOVAL.enabled()) {
            findViewById(R.id.ad_settings).setVisibility(View.GONE);
        } else {
            findViewById(R.id.ad_settings).setOnClickListener(this);
        }

        // The stored mode is turned into a resource id by name, for example "tavla" resolves to
        // R.id.layout_tavla.
        String id = "layout_" + getSettings().getMode();
        int resId = res.getIdentifier(id, "id", packageName);
        // getIdentifier returns 0 when no id has that name, so an unknown or never-saved mode
        // falls back to the classic layout.
        if (resId == 0) {
            resId = R.id.layout_classic;
        }
        gameMode.check(resId);


    }

    @Override
    protected void onResume() {
        // Shop listener registration here is paired with its removal in onPause.
        super.onResume();
        ((App) getApplication()).shop().addShopListener(this);
    }

    @Override
    protected void onPause() {
        ((App) getApplication()).shop().removeShopListener(this);

        // substring(7) drops the 7-character "layout_" prefix, so R.id.layout_nackgammon is saved
        // as "nackgammon", the value isNackgammonModeEnabled compares against.
        int id = gameMode.getCheckedRadioButtonId();
        String mode = res.getResourceEntryName(id).substring(7);

        // Theme and mode are collected only here; save() then commits them together with every
        // switch and seekbar value set earlier.
        getSettings().setTheme(fcf.getCurrentPosition());
        getSettings().setMode(mode);
        getSettings().save();
        super.onPause();
    }

    private void initSwitches() {

        // One listener serves all the switches: it recolors the switch for its new state, then
        // routes the value to the matching setter by view id.
        CompoundButton.OnCheckedChangeListener listener = (buttonView, isChecked) -> {
            if (buttonView instanceof SwitchCompat) {
                setSwitchColor(((SwitchCompat) buttonView ));
            }
            switch (buttonView.getId()) {
                case R.id.tutor_switch:
                    // With the tutor product enabled, turning the switch on shows a warning and
                    // the value is stored. Without it, the switch is forced back off and the buy
                    // popup is shown, so the stored flag is not changed from here.
                    if (Product.TUTOR.enabled()) {
                        if (isChecked) {
                            Product.TUTOR.warn(MainPreferenceActivity.this);
                        }
                        getSettings().setTutorEnabled(isChecked);
                    } else {
                        buttonView.setChecked(false);
                        Product.TUTOR.buyPopup(MainPreferenceActivity.this);
                    }
                    break;
                case R.id.doubling_dice:
                    getSettings().setDoublingDiceEnabled(isChecked);
                    break;
                case R.id.hint_visible:
                    getSettings().setShowPossibleMovesEnabled(isChecked);
                    break;
                case R.id.move_auto:
                    getSettings().setAutomaticMovesEnabled(isChecked);
                    break;
                case R.id.roll_web:
                    getSettings().setRandomOrgNumbersEnabled(isChecked);
                    break;
                case R.id.roll_real:
                    getSettings().setLiveDiceEnabled(isChecked);
                    break;
                case R.id.move_prompt:
                    getSettings().setConfirmTurnEnabled(isChecked);
                    break;
                case R.id.vibrate_on_turn:
                    getSettings().setVibrateOnTurnEnabled(isChecked);
                    break;
                case R.id.sound_on_turn:
                    getSettings().setSoundOnTurnEnabled(isChecked);
                    break;
            }
        };

        SwitchCompat tutorSwitch = findViewById(R.id.tutor_switch);
        // The listener is set after setChecked, so the stored state shows no tutor warning. The
        // tutor switch starts checked only if the product is enabled and the stored flag is true.
        tutorSwitch.setChecked(Product.TUTOR.enabled() && getSettings().isTutorEnabled());
        tutorSwitch.setOnCheckedChangeListener(listener);

        // Colors are set explicitly because setChecked runs before the listener is set.
        setSwitchColor(tutorSwitch);

        // The remaining switches get the listener before setChecked, so a stored true fires it and
        // writes the same value back. A stored false causes no change and no callback, which is
        // why setSwitchColor is also called directly.
        SwitchCompat doublingDice = findViewById(R.id.doubling_dice);
        doublingDice.setOnCheckedChangeListener(listener);
        doublingDice.setChecked(getSettings().isDoublingDiceEnabled());

        setSwitchColor(doublingDice);

        SwitchCompat showPossibleMoves = findViewById(R.id.hint_visible);
        showPossibleMoves.setOnCheckedChangeListener(listener);
        showPossibleMoves.setChecked(getSettings().isShowPossibleMovesEnabled());

        setSwitchColor(showPossibleMoves);

        SwitchCompat automaticMoves = findViewById(R.id.move_auto);
        automaticMoves.setOnCheckedChangeListener(listener);
        automaticMoves.setChecked(getSettings().isAutomaticMovesEnabled());

        setSwitchColor(automaticMoves);

        SwitchCompat randomOrgNumbers = findViewById(R.id.roll_web);
        randomOrgNumbers.setOnCheckedChangeListener(listener);
        randomOrgNumbers.setChecked(getSettings().isRandomOrgNumbersEnabled());

        setSwitchColor(randomOrgNumbers);

        SwitchCompat liveRoll = findViewById(R.id.roll_real);
        liveRoll.setOnCheckedChangeListener(listener);
        liveRoll.setChecked(getSettings().isLiveDiceEnabled());

        setSwitchColor(liveRoll);

        SwitchCompat confirmTurn = findViewById(R.id.move_prompt);
        confirmTurn.setOnCheckedChangeListener(listener);
        confirmTurn.setChecked(getSettings().isConfirmTurnEnabled());

        setSwitchColor(confirmTurn);

        SwitchCompat vibrateOnTurn = findViewById(R.id.vibrate_on_turn);
        vibrateOnTurn.setOnCheckedChangeListener(listener);
        vibrateOnTurn.setChecked(getSettings().isVibrateOnTurnEnabled());

        setSwitchColor(vibrateOnTurn);

        SwitchCompat soundOnTurn = findViewById(R.id.sound_on_turn);
        soundOnTurn.setOnCheckedChangeListener(listener);
        soundOnTurn.setChecked(getSettings().isSoundOnTurnEnabled());

        setSwitchColor(soundOnTurn);
    }

    /**
     * A checked switch gets green_light and an unchecked one white, with white_transparent_1 as
     * the second color in both states.
     */
    private void setSwitchColor(SwitchCompat switchView) {
        if (switchView.isChecked()) {
            SwitchCompatUtil.setColor(switchView, getResources().getColor(R.color.green_light), getResources().getColor(R.color.white_transparent_1));
        } else {
            SwitchCompatUtil.setColor(switchView, getResources().getColor(R.color.white), getResources().getColor(R.color.white_transparent_1));
        }
    }

    private void initSeekbars() {
        // Every seekbar maps progress to a value in tenths, for example progress 25 gives 2.5.
        // String.format uses the default locale, so the decimal separator may be a comma.
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                switch (seekBar.getId()) {
                    case R.id.difficulty_seekbar:
                        float difficulty = progress / 10f;
                        difficultyTextView.setText(String.format("%.1f", difficulty));
                        getSettings().setDifficulty(difficulty);
                        break;
                    case R.id.speed_seekbar:
                        float speed = progress / 10f;
                        speedTextView.setText(String.format("%.1f", speed));
                        // The speed bar is inverted: progress 7 shows 0.7 but stores 1.0 - 0.7 =
                        // 0.3.
                        getSettings().setSpeed(1.0f - speed);
                        break;
                    case R.id.volume_seekbar:
                        float volume = progress / 10f;
                        volumeTextView.setText(String.format("%.1f", volume));
                        getSettings().setVolume(volume);
                        break;
                }
            }
        };

        difficultyTextView = this.findViewById(R.id.difficulty_text);
        SeekBar difficulty = this.findViewById(R.id.difficulty_seekbar);
        // Difficulty is capped at 3.0 (max 30) unless the expert product is available or enabled,
        // which raises the cap to 4.0 (max 40).
        difficulty.setMax(Product.EXPERT.available() || Product.EXPERT.enabled() ? 40 : 30);
        difficulty.setOnSeekBarChangeListener(listener);
        // setProgress calls the local listener only when the progress actually changes. The
        // explicit call below fills the label even when it does not, for example a stored 0.0 on a
        // bar already at 0.
        difficulty.setProgress(Math.round(getSettings().getDifficulty() * 10));
        // From here on the activity's own onProgressChanged and onStopTrackingTouch handle the
        // difficulty bar, so the expert check runs when the user releases it.
        difficulty.setOnSeekBarChangeListener(this);
        listener.onProgressChanged(difficulty, difficulty.getProgress(), false);

        speedTextView = this.findViewById(R.id.speed_text);
        SeekBar speed = this.findViewById(R.id.speed_seekbar);
        speed.setMax(10);
        speed.setOnSeekBarChangeListener(listener);
        // The stored speed is inverted back into progress, so the default 0.5 gives 5 and a stored
        // 0.3 gives round(0.7 * 10) = 7.
        speed.setProgress(Math.round((1.0f - getSettings().getSpeed()) * 10));
        listener.onProgressChanged(speed, speed.getProgress(), false);

        volumeTextView = this.findViewById(R.id.volume_text);
        SeekBar volume = this.findViewById(R.id.volume_seekbar);
        volume.setMax(10);
        volume.setOnSeekBarChangeListener(listener);
        volume.setProgress(Math.round(getSettings().getVolume() * 10));
        listener.onProgressChanged(volume, volume.getProgress(), false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Also registered while started; onStop removes it.
        shop.addShopListener(this);
    }

    @Override
    protected void onStop() {
        shop.removeShopListener(this);
        super.onStop();
    }

    @Override
    public void shopRefresh(Shop shop) {
        // Once expert is bought or no longer offered, the buy button turns INVISIBLE (keeping its
        // layout space) and the bar gets the plain progress drawable.
        if (Product.EXPERT.bought() || !Product.EXPERT.available()) {
            findViewById(R.id.buy_difficulty).setVisibility(View.INVISIBLE);
            SeekBar difficulty = this.findViewById(R.id.difficulty_seekbar);
            difficulty.setProgressDrawable(getResources().getDrawable(R.drawable.progress));
        }
        // The tutor card disappears only when tutor can neither be bought nor is already owned.
        if (!Product.TUTOR.available() && !Product.TUTOR.bought()) {
            findViewById(R.id.tutor_card).setVisibility(View.GONE);
        }
        if (Product.TUTOR.bought()) {
            findViewById(R.id.tutor_shop).setVisibility(View.GONE);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Handles user drags on the difficulty bar after initSeekbars swaps listeners. It updates
        // the label and writes to App.settings instead of getSettings().
        switch (seekBar.getId()) {
            case R.id.difficulty_seekbar:
                float difficulty = progress / 10f;
                ((TextView) findViewById(R.id.difficulty_text)).setText(String.format("%.1f", difficulty));
                App.settings.setDifficulty(difficulty);
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        switch (seekBar.getId()) {
            case R.id.difficulty_seekbar:
                // A value above 3.0 is allowed only with expert enabled. Otherwise the bar snaps
                // back to 30 (3.0), which calls onProgressChanged and stores 3.0. The bar stays
                // disabled until the buy popup's callback re-enables it, so it cannot be dragged
                // while the popup is open.
                float difficulty = seekBar.getProgress() / 10f;
                if (difficulty > 3f) {
                    if (!Product.EXPERT.enabled()) {
                        seekBar.setProgress(30);
                        Product.EXPERT.buyPopup(this, dialog -> seekBar.setEnabled(true));
                        seekBar.setEnabled(false);
                    } else {
                        Product.EXPERT.warn(this);
                    }
                }
        }
    }

    @Override
    public void onClick(View v) {
        // Buy and ad entries open their popups, and each info icon shows a dialog with its
        // explanation text and title.
        switch (v.getId()) {
            case R.id.buy_difficulty:
                Product.EXPERT.buyPopup(this);
                break;
            case R.id.tutor_shop:
                Product.TUTOR.buyPopup(this);
                break;
            case R.id.ad_settings:
                Advertisement.queryPrefs(MainPreferenceActivity.this, true);
                break;
            case R.id.info_difficulty:
                new Dialog(MainPreferenceActivity.this, false, getString(R.string.Change_the_difficulty), getString(R.string.Difficulty)).show();
                break;
            case R.id.info_speed:
                new Dialog(MainPreferenceActivity.this, false, getString(R.string.Choose_how_fast_your_game_will_be_running), getString(R.string.Speed)).show();
                break;
            case R.id.info_sound:
                new Dialog(MainPreferenceActivity.this, false, getString(R.string.Set_the_volume_of_your_game), getString(R.string.Volume)).show();
                break;
            case R.id.info_tutor:
                new Dialog(MainPreferenceActivity.this, false, getString(R.string.The_tutor_rates_the_last_move_and_can_show_you_the_best_move), getString(R.string.Tutor)).show();
                break;
            case R.id.info_doubling:
                new Dialog(MainPreferenceActivity.this, false, getString(R.string.Enables_the_Doubling_Cube), getString(R.string.Doubling_Cube)).show();
                break;
            case R.id.info_show_moves:
                new Dialog(MainPreferenceActivity.this, false, getString(R.string.Highlights_possible_moves), getString(R.string.Show_Possible_Moves)).show();
                break;
            case R.id.info_auto_moves:
                new Dialog(MainPreferenceActivity.this, false, getString(R.string.If_no_other_move_is_possible_you_will_do_it_automatically), getString(R.string.Automatic_moves)).show();
                break;
            case R.id.info_random:
                new Dialog(MainPreferenceActivity.this, false, getString(R.string.The_dice_numbers_will_be_received_from_Randomorg), getString(R.string.Randomorg_numbers)).show();
                break;
            case R.id.info_live_roll:
                new Dialog(MainPreferenceActivity.this, false, getString(R.string.Allows_you_to_roll_with_real_dices), getString(R.string.Live_roll)).show();
                break;
            case R.id.info_confirm_turn:
                new Dialog(MainPreferenceActivity.this, false, getString(R.string.Before_you_give_the_dices_to_your_opponent_you_need_to_confirm_your_turn), getString(R.string.Confirm_turn)).show();
                break;
            case R.id.info_vibrate_on_turn:
                new Dialog(MainPreferenceActivity.this, false, getString(R.string.Your_device_will_vibrate_at_each_turn), getString(R.string.Move_vibration)).show();
                break;
            case R.id.info_sound_on_turn:
                new Dialog(MainPreferenceActivity.this, false, getString(R.string.Your_device_will_make_a_sound_at_each_turn), getString(R.string.Move_sound)).show();
                break;
        }
    }

    /**
     * Holds every game option in fields; load() fills them from the default SharedPreferences when
     * the object is built, and nothing reaches storage until save() runs.
     */
    public static class Settings {
        private final SharedPreferences prefs;
        private String player1Name;
        private String player2Name;
        private boolean tutorEnabled;
        private boolean doublingDiceEnabled;
        private boolean showPossibleMovesEnabled;
        private boolean automaticMovesEnabled;
        private boolean randomOrgNumbers;
        private boolean liveDiceEnabled;
        private boolean confirmTurnEnabled;
        private boolean vibrateOnTurnEnabled;
        private boolean soundOnTurnEnabled;
        private boolean player1Human;
        private boolean player2Human;
        private int theme;
        private float difficulty;
        private int tournament;
        private float speed;
        private float volume;
        private String mode;

        public Settings(Context ctx) {
            prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            load();
        }

        public String getPlayer1Name() {
            return player1Name;
        }

        public void setPlayer1Name(String player1Name) {
            this.player1Name = player1Name;
        }

        public String getPlayer2Name() {
            return player2Name;
        }

        public void setPlayer2Name(String player2Name) {
            this.player2Name = player2Name;
        }

        public boolean isPlayer1Human() {
            return player1Human;
        }

        public void setPlayer1Human(boolean player1Human) {
            this.player1Human = player1Human;
        }

        public boolean isPlayer2Human() {
            return player2Human;
        }

        public void setPlayer2Human(boolean player2Human) {
            this.player2Human = player2Human;
        }

        public boolean isTutorEnabled() {
            return tutorEnabled;
        }

        public void setTutorEnabled(boolean tutorEnabled) {
            this.tutorEnabled = tutorEnabled;
        }

        public boolean isDoublingDiceEnabled() {
            return doublingDiceEnabled;
        }

        public void setDoublingDiceEnabled(boolean doublingDiceEnabled) {
            this.doublingDiceEnabled = doublingDiceEnabled;
        }

        public boolean isShowPossibleMovesEnabled() {
            return showPossibleMovesEnabled;
        }

        public void setShowPossibleMovesEnabled(boolean showPossibleMovesEnabled) {
            this.showPossibleMovesEnabled = showPossibleMovesEnabled;
        }

        public boolean isAutomaticMovesEnabled() {
            return automaticMovesEnabled;
        }

        public void setAutomaticMovesEnabled(boolean automaticMovesEnabled) {
            this.automaticMovesEnabled = automaticMovesEnabled;
        }

        public boolean isRandomOrgNumbersEnabled() {
            return randomOrgNumbers;
        }

        public void setRandomOrgNumbersEnabled(boolean randomOrgNumbers) {
            this.randomOrgNumbers = randomOrgNumbers;
        }

        public boolean isLiveDiceEnabled() {
            return liveDiceEnabled;
        }

        public void setLiveDiceEnabled(boolean liveDiceEnabled) {
            this.liveDiceEnabled = liveDiceEnabled;
        }

        public boolean isConfirmTurnEnabled() {
            return confirmTurnEnabled;
        }

        public void setConfirmTurnEnabled(boolean confirmTurnEnabled) {
            this.confirmTurnEnabled = confirmTurnEnabled;
        }

        public boolean isVibrateOnTurnEnabled() {
            return vibrateOnTurnEnabled;
        }

        public void setVibrateOnTurnEnabled(boolean vibrateOnTurnEnabled) {
            this.vibrateOnTurnEnabled = vibrateOnTurnEnabled;
        }

        public boolean isSoundOnTurnEnabled() {
            return soundOnTurnEnabled;
        }

        public void setSoundOnTurnEnabled(boolean soundOnTurnEnabled) {
            this.soundOnTurnEnabled = soundOnTurnEnabled;
        }

        /**
         * Negative stored themes are clamped to 0, so callers always get a non-negative index.
         */
        public int getTheme() {
            return Math.max(theme, 0);
        }

        public void setTheme(int theme) {
            this.theme = theme;
        }

        public float getDifficulty() {
            return difficulty;
        }

        public void setDifficulty(float difficulty) {
            this.difficulty = difficulty;
        }

        public int getTournamentLength() {
            return tournament;
        }

        public void setTournamentLength(int tournament) {
            this.tournament = tournament;
        }

        public float getSpeed() {
            return speed;
        }

        public void setSpeed(float speed) {
            this.speed = speed;
        }

        public float getVolume() {
            return volume;
        }

        public void setVolume(float volume) {
            this.volume = volume;
        }

        public String getMode() {
            return mode;
        }

        public void setMode(String mode) {
            this.mode = mode;
        }

        /**
         * Neither mode check matches any value other than exactly "nackgammon" or "tavla", so
         * classic or a never-saved mode makes both return false.
         */
        public boolean isNackgammonModeEnabled() {
            return mode.equals("nackgammon");
        }

        public boolean isTavlaModeEnabled() {
            return mode.equals("tavla");
        }

        /**
         * Writes every field in one editor and commits it synchronously, so a partial set of
         * changes is never stored.
         */
        public void save() {
            SharedPreferences.Editor s = prefs.edit();

            s.putBoolean("tutorEnabled", tutorEnabled);
            s.putBoolean("doublingDiceEnabled", doublingDiceEnabled);
            s.putBoolean("showPossibleMovesEnabled", showPossibleMovesEnabled);
            s.putBoolean("automaticMovesEnabled", automaticMovesEnabled);
            s.putBoolean("randomOrgNumbers", randomOrgNumbers);
            s.putBoolean("liveDiceEnabled", liveDiceEnabled);
            s.putBoolean("confirmTurnEnabled", confirmTurnEnabled);
            s.putBoolean("vibrateOnTurnEnabled", vibrateOnTurnEnabled);
            s.putBoolean("soundOnTurnEnabled", soundOnTurnEnabled);

            s.putBoolean("player1Human", player1Human);
            s.putBoolean("player2Human", player2Human);
            s.putInt("theme", theme);
            s.putFloat("difficulty", difficulty);
            s.putInt("tournament", tournament);
            // Speed is stored under the key "gameSpeed", not "speed"; load() reads the same key.
            s.putFloat("gameSpeed", speed);
            s.putFloat("volume", volume);

            s.putString("mode", mode);

            s.putString("player1Name", player1Name);
            s.putString("player2Name", player2Name);

            s.commit();
        }

        /**
         * Defaults apply on first run or for missing keys: doubling, possible moves and random.org
         * numbers start on, difficulty 1.0, speed and volume 0.5, tournament length 1, and player
         * 1 human against a non-human player 2.
         */
        private void load() {
            tutorEnabled = prefs.getBoolean("tutorEnabled", false);
            doublingDiceEnabled = prefs.getBoolean("doublingDiceEnabled", true);
            showPossibleMovesEnabled = prefs.getBoolean("showPossibleMovesEnabled", true);
            automaticMovesEnabled = prefs.getBoolean("automaticMovesEnabled", false);
            randomOrgNumbers = prefs.getBoolean("randomOrgNumbers", true);
            liveDiceEnabled = prefs.getBoolean("liveDiceEnabled", false);
            confirmTurnEnabled = prefs.getBoolean("confirmTurnEnabled", false);
            vibrateOnTurnEnabled = prefs.getBoolean("vibrateOnTurnEnabled", false);
            soundOnTurnEnabled = prefs.getBoolean("soundOnTurnEnabled", false);

            player1Human = prefs.getBoolean("player1Human", true);
            player2Human = prefs.getBoolean("player2Human", false);
            theme = prefs.getInt("theme", 0);
            difficulty = prefs.getFloat("difficulty", 1.0f);
            tournament = prefs.getInt("tournament", 1);
            speed = prefs.getFloat("gameSpeed", 0.5f);
            volume = prefs.getFloat("volume", 0.5f);

            mode = prefs.getString("mode", "");

            player1Name = prefs.getString("player1Name", "");
            player2Name = prefs.getString("player2Name", "");
        }
    }

    /**
     * Cover flow that reports touch down and up to a Listener so a parent can stop scrolling
     * during a drag.
     */
    public static class MyCoverFlow extends FeatureCoverFlow {

        private Listener listener;

        public MyCoverFlow(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
            super(context, attrs, defStyle, defStyleRes);
        }

        public MyCoverFlow(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public MyCoverFlow(Context context) {
            super(context);
        }

        public void setListener(Listener listener) {
            this.listener = listener;
        }

        /**
         * Calls the listener with no null check, so setListener must run before the first touch
         * reaches this view. The event is always passed on to the cover flow after the callback.
         */
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    listener.onScrollBegin();
                    break;
                case MotionEvent.ACTION_UP:
                    listener.onScrollEnd();
                    break;
            }
            return super.dispatchTouchEvent(event);
        }

        public interface Listener {
            void onScrollBegin();
            void onScrollEnd();
        }
    }
}
