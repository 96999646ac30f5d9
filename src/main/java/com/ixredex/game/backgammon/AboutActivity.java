/*
 * Builds the contact-and-help screen: onCreate fills the credits text, wires six rows of icon and
 * label, and sets the action bar title. Clicks on those rows and on the credits all arrive at
 * onClick, which dispatches on the view id to a WebActivity page, the credits screen or a support
 * mail intent. getSupportIntent is static so any code holding the App can build the same message;
 * it takes the App's base support intent and appends purchase flags and game settings read from
 * the default shared preferences.
 */
package com.ixredex.game.backgammon;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public final class AboutActivity extends Activity implements View.OnClickListener {

    private transient View iconView;
    /**
     * Kept from onCreate so onClick can pass it to getSupportIntent when the mail row is tapped.
     */
    private transient App app;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info);

        app = (App) getApplication();

        final TextView credits = (TextView) findViewById(R.id.credits);
        // The layout's credits text serves as the format string and is filled with three arguments
        // in order: app name, version and year.
        credits.setText(String.format(String.valueOf(credits.getText()), app.name(), app.version(), app.year()));
        credits.setOnClickListener(this);

        iconView = findViewById(R.id.icon);

        // Each id names an included row that holds child views R.id.name and R.id.image.
        initButton(R.id.help, R.string.Help, R.drawable.info_help);
        initButton(R.id.mail, R.string.Support, R.drawable.button_play_online_e_mail);
        initButton(R.id.faq, R.string.FAQ, R.drawable.info_faq);
        initButton(R.id.privacy, R.string.Privacy_Policy, R.drawable.info_privacy_policy);
        initButton(R.id.legal, R.string.Legal_Notice, R.drawable.info_legal_notice);
        initButton(R.id.terms_of_use, R.string.Terms_of_Use_narrow, R.drawable.info_terms_of_use);
        setActionbar(R.string.contact_and_help);
    }

    /**
     * Initialises a Button.
     *
     * @param buttonId
     *        The id of the Button to init.
     * @param textId
     *        The text id of the Button to init.
     * @param drawableId
     *        The drawable id of the Button to init.
     */
    private void initButton(final int buttonId, final int textId, final int drawableId) {
        // Looks up the row first and then its name and image children inside that row, so the same
        // child ids can repeat across all six rows.
        final View button = findViewById(buttonId);
        ((TextView) button.findViewById(R.id.name)).setText(textId);
        ((ImageView) button.findViewById(R.id.image)).setImageResource(drawableId);
        button.setOnClickListener(this);
        // The touch listener is Activity.onTouch, which bounces the row on press and returns
        // false, so the click still reaches onClick.
        button.setOnTouchListener(this);
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.credits:
                // The credits screen opens only while at least one of the two products is not
                // enabled; with both enabled the tap does nothing.
                if (!Product.AD_REMOVAL.enabled() || !Product.TUTOR.enabled()) {
                    startActivity(new Intent(this, ComputerBildActivity.class));
                }
                break;
            case R.id.faq:
                WebActivity.startFaq(this);
                break;
            case R.id.help:
                WebActivity.startHelp(this);
                break;
            case R.id.legal:
                WebActivity.startLegalNotice(this);
                break;
            case R.id.mail:
                startActivity(getSupportIntent(app));
                break;
            case R.id.privacy:
                WebActivity.startPrivacyPolicy(this);
                break;
            case R.id.terms_of_use:
                WebActivity.startTermsOfUse(this);
                break;
            default:
                break;
        }
    }

    /**
     * @param app
     *        The App context.
     * @return A support Intent.
     */
    public static Intent getSupportIntent(final App app) {
        // Every value is read at call time, so the message matches the preferences as they are
        // when the row is tapped; a missing key falls back to the default given, such as mode
        // classic or difficulty 0.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        final Intent support = app.getSupportIntent();
        final boolean adRemoval = Product.AD_REMOVAL.bought();
        final boolean expertAi = Product.EXPERT.bought();
        final boolean fullVersion = Product.FULL_VERSION.bought();
        final String gameMode = preferences.getString("mode", "classic");
        final float gameDifficulty = preferences.getFloat("difficulty", 0);
        final int tournament = preferences.getInt("tournament", 0);
        final boolean randomOrgNumbers = preferences.getBoolean("randomOrgNumbers", false);
        final boolean showPossibleMoves = preferences.getBoolean("showPossibleMovesEnabled", false);
        final boolean doublingDice = preferences.getBoolean("doublingDiceEnabled", false);
        final boolean autoMoves = preferences.getBoolean("automaticMovesEnabled", false);
        final boolean confirmTurn = preferences.getBoolean("confirmTurnEnabled", false);
        final boolean tutor = preferences.getBoolean("tutorEnabled", false);
        final boolean liveroll = preferences.getBoolean("liveDiceEnabled", false);
        // Starts from the base intent's existing EXTRA_TEXT, appends a localized heading plus one
        // line per flag and setting, then writes the result back into the same extra, replacing
        // the original text.
        final String extraText = support.getStringExtra(Intent.EXTRA_TEXT) + "\n\n" //
                                 + app.getString(R.string.You_current_Settings_) + "\n\n" //
                                 + "No ads purchased: " + adRemoval + "\n" //
                                 + "Expert AI purchased: " + expertAi + "\n" //
                                 + "Fullversion purchased: " + fullVersion + "\n\n" //
                                 + "Gamemode: " + gameMode + "\n" //
                                 + "Difficulty: " + gameDifficulty + "\n" //
                                 + "Tournament: " + tournament + "\n" //
                                 + "RandomOrg: " + randomOrgNumbers + "\n" //
                                 + "Show moves: " + showPossibleMoves + "\n" //
                                 + "Doublingcube: " + doublingDice + "\n" //
                                 + "Automoves: " + autoMoves + "\n" //
                                 + "ConfirmTurn: " + confirmTurn + "\n" //
                                 + "Tutor: " + tutor + "\n" //
                                 + "Liveroll: " + liveroll;
        support.putExtra(Intent.EXTRA_TEXT, extraText);
        return support;
    }
}
