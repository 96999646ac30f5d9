/*
 * Logs named Firebase Analytics events whose parameters come from App.settings, the connectivity
 * service and the default locale. attach must run before any event method, because every one of
 * them calls logEvent on the static firebaseAnalytics field. The nested enums supply the strings
 * sent for connection type, results, rating answers and menu screens. Some of them use spaced
 * labels in place of their constant names.
 */
package com.ixredex.game.backgammon.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ixredex.game.backgammon.Activity;
import com.ixredex.game.backgammon.App;
import com.ixredex.game.backgammon.DesignAdapter;

import java.util.Locale;

public class Analytics {


    public static FirebaseAnalytics firebaseAnalytics;
    public static void attach(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    // "Started Game" with the current game settings
    public static  void STARTED_GAME() {
        Bundle bundle = new Bundle(9);

        bundle.putBoolean("Automatic_moves", App.settings.isAutomaticMovesEnabled());
        bundle.putBoolean("Confirm_Turn", App.settings.isConfirmTurnEnabled());
        // Sends the value returned by DesignAdapter.getTheme plus one.
        bundle.putInt("Design", DesignAdapter.getTheme(App.instance) + 1);
        bundle.putInt("Match_Length", App.settings.getTournamentLength());
        // Reports Human only when both players are human; any game with a computer player is
        // logged as computer.
        bundle.putString("Opponent_Type", (App.settings.isPlayer1Human() && App.settings.isPlayer2Human()) ? "Human" : "computer");
        bundle.putBoolean("Random_org", App.settings.isRandomOrgNumbersEnabled());
        bundle.putBoolean("Show_possible_moves", App.settings.isShowPossibleMovesEnabled());
        bundle.putString("Speed", getSpeed());

        firebaseAnalytics.logEvent("Started_Game", bundle);
    }

    private static String getSpeed() {
        // Maps the speed setting into five bands by upper bound, e.g. 0.3 is past 0.25 and reports
        // Medium; anything above 0.75 is Slow.
        double speed = App.settings.getSpeed();
        if (speed <= 0.1) {
            return "Fast";
        } else if (speed <= 0.25) {
            return "Medium Fast";
        } else if (speed <= 0.5) {
            return "Medium";
        } else if (speed <= 0.75) {
            return "Medium Slow";
        } else {
            return "Slow";
        }
    }

    // "App Started" with connection type and locale
    public static void APP_STARTED(Activity activity) {
        Bundle bundle = new Bundle(3);

        // The label comes from the enum's toString, e.g. Mobile Data.
        bundle.putString("Connection", getConnection().toString());
        // Language receives the full default locale string such as en_US, while Locale receives
        // only its language code in upper case, such as EN.
        bundle.putString("Language", Locale.getDefault().toString());
        bundle.putString("Locale", Locale.getDefault().getLanguage().toUpperCase(Locale.US));

        firebaseAnalytics.logEvent("App_Started", bundle);
    }

    public static Connection getConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) App.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing or disconnected active network is NoConnection; connected types other than
        // mobile and Wi-Fi are Unknown.
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo == null ||
                !activeNetInfo.isConnected()) {
            return Connection.NoConnection;
        } else if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            return Connection.MobileData;
        } else if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return Connection.Wifi;
        } else {
            return Connection.Unknown;
        }
    }

    // "Started Offline Game" with mode, tutor, live roll and doubling cube
    public static void STARTED_OFFLINE_GAME() {
        Bundle bundle = new Bundle(4);

        bundle.putBoolean("Doubling_Cube", App.settings.isDoublingDiceEnabled());
        bundle.putBoolean("Live_Roll", App.settings.isLiveDiceEnabled());
        // Only the exact mode string classic is reported as Backgammon; any other mode is
        // Nackgammon.
        bundle.putString("Mode", App.settings.getMode().equals("classic") ? "Backgammon":"Nackgammon");
        bundle.putBoolean("Tutor", App.settings.isTutorEnabled());

        firebaseAnalytics.logEvent("Started_Offline_Game", bundle);
    }


    // "In-App-Purchase clicked" with product id and result
    public static void INAPP_PRUCHASE_CLICKED(String id, Result result) {
        Bundle bundle = new Bundle(2);

        bundle.putString("Product_ID", id);
        bundle.putString("Result", result.toString());

        firebaseAnalytics.logEvent("In_App_Purchase_clicked", bundle);

    }


    // "Started AI Game" with the difficulty
    public static void STARTED_AI_GAME() {
        Bundle bundle = new Bundle(1);

        bundle.putString("Difficulty", getDifficulty());

        firebaseAnalytics.logEvent("Started_AI_Game", bundle);
    }

    private static String getDifficulty() {
        // Bands by upper bound: at most 1 is Easy, 2 Medium, 3 Hard and 4 Expert, so 1.5 gives
        // Medium and negatives give Easy. Values above 4, and NaN, which fails every comparison,
        // give null.
        float difficulty = App.settings.getDifficulty();
        if(difficulty>4f){
            return null;
        } else if (difficulty<=1) {
            return "Easy";
        } else if (difficulty<=2) {
            return "Medium";
        } else if (difficulty<=3) {
            return "Hard";
        } else if (difficulty<=4) {
            return "Expert";
        } else {
            return null;
        }
    }


    // "Rating Popup" with the answer
    public static void RATING_POPUP(Rate answer) {
        Bundle bundle = new Bundle(1);

        bundle.putString("Answer", answer.toString());

        firebaseAnalytics.logEvent("Rating_Popup", bundle);

    }

    // "Share" with network and result
    public static void SHARE(String network, Result result) {
        Bundle bundle = new Bundle(2);

        bundle.putString("Network", network);
        bundle.putString("Result", result.toString());

        firebaseAnalytics.logEvent("Share", bundle);
    }

    // "Open Menu Item" with the target screen
    public static void OPEN_MENU_ITEM(Screen targetScreen) {
        Bundle bundle = new Bundle(1);

        bundle.putString("Target_Screen", targetScreen.toString());

        firebaseAnalytics.logEvent("Open_Menu_Item", bundle);
    }

    public enum Connection {
        /**
         * MobileData and NoConnection override toString to send labels with a space; Wifi and
         * Unknown send their names.
         */
        Wifi, MobileData {
            @Override
            public String toString() {
                return "Mobile Data";
            }
        }, NoConnection {
            @Override
            public String toString() {
                return "No Connection";
            }
        }, Unknown
    }

    public enum Result {
        Cancelled, Error, Bought, OK
    }

    public enum Rate {
        Rate, Dislike, No
    }

    public enum Screen {
        OfflineGame("Offline Game"), Statistics, Option, PremiumFeatures("Premium Features"), PremiumVersion("Premium Version"), Share, Games, Help, Info("Info Screen"), Support, Faq;

        private final String label;

        Screen() {
            // Enum.toString returns the constant name here, so constants without a label report
            // their own name.
            this.label = super.toString();
        }

        Screen(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

}
