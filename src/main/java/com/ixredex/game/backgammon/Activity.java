/*
 * Serves as the common base for the game's screens. onCreate registers each instance in a static
 * list, hides the action bar on match and transition screens, and, while ads are not removed,
 * creates one interstitial shared by every screen for the process lifetime. Launches and finish
 * add slide or fade transitions; onResume sets the window colour and reports menu screens to
 * analytics. Views registered with clearBackgroundOnStop or clearImageOnStop lose their drawables
 * in onStop and get them back in onStart. getResources installs the Play-Bold typeface once per
 * instance through TypefaceInflater.
 */
package com.ixredex.game.backgammon;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.ixredex.TypefaceInflater;
import com.ixredex.Utils;
import com.ixredex.app.Advertisement;
import com.ixredex.game.backgammon.util.Achievement;
import com.ixredex.game.backgammon.util.Analytics;
import com.ixredex.game.backgammon.widget.Metric;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class Activity extends AppCompatActivity implements View.OnTouchListener {

    /**
     * Points to the instance that most recently ran onStart; nothing here clears it when that
     * instance stops or is destroyed.
     */
    public static transient Activity activity;
    /**
     * Holds each instance from its onCreate until onDestroy removes it.
     */
    private static ArrayList<Activity> activities = new ArrayList<>();
    private App app;
    private transient Resources res;

    /**
     * Maps each registered view to the resource id that onStart reapplies; registering the same
     * view again replaces its id.
     */
    private Map<View, Integer> backgroundResourceCache = new HashMap<>();
    private Map<ImageView, Integer> imageResourceCache = new HashMap<>();

    /**
     * Static so all screens share one ad object; it stays null until some onCreate runs while ads
     * are not removed.
     */
    private static Advertisement interstitial;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        getWindow().getDecorView();
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        MatchActivity.Activity_onCreate(this);
        // Only match and transition screens hide the bar here; other screens get the custom bar by
        // calling setActionbar.
        if ((this instanceof TransitionActivity || this instanceof MatchActivity)
                && getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        final StrictMode.VmPolicy.Builder vmPolicyBuilder = new StrictMode.VmPolicy.Builder();
        final StrictMode.ThreadPolicy.Builder threadPolicyBuilder = new StrictMode.ThreadPolicy.Builder()
                .permitAll();
        StrictMode.setVmPolicy(vmPolicyBuilder.build());
        StrictMode.setThreadPolicy(threadPolicyBuilder.build());
        app = (App) getApplication();
        activities.add(this);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        if (!Product.AD_REMOVAL.enabled()) {
            // Created by the first screen that runs with ads enabled and reused afterwards, even
            // by later screens with a different ratio or width.
            if (interstitial == null) {
                interstitial = new Advertisement(this);
                // Large screens that are not 4:3 get their own ad unit
                interstitial.setAdmobId("ca-app-pub-0000000000000000/" +
                        ("4:3".equals(Metric.getRatio(this))
                                || getResources().getConfiguration().smallestScreenWidthDp < 720
                                ? "2222222222" : "1111111111"), Advertisement.AdSize.INTERSTITIAL);
            }
            Advertisement.initPrefs(this);
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // setFlags replaces any flags the caller set with FLAG_ACTIVITY_SINGLE_TOP alone, so a
        // target already on top is reused instead of stacked again.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        super.startActivity(intent);
        // The splash screen fades into the next one; every other launch slides in from the right,
        // and finish plays the reverse slide.
        if (this instanceof SplashActivity) overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        else
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // When the intent's data yields a package name that the App maps to a download URL, that
        // URL replaces the data before launch; otherwise the intent goes out unchanged.
        String packageName = Utils.getPackageName(intent.getData());
        if (packageName != null) {
            String url = app.getDownloadUrlOf(packageName);
            if (url != null) {
                intent.setData(Uri.parse(url));
            }
        }
        super.startActivityForResult(intent, requestCode);
        if (this instanceof SplashActivity) overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        else
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public MainPreferenceActivity.Settings getSettings() {
        return App.settings;
    }

    /**
     * Callers put their follow-up in the listener: it runs after the ad closes, or at once when
     * there is no interstitial or ads are removed, so the flow continues either way.
     */
    public void showInterstitial(Advertisement.InterstitialCloseListener listener) {
        if (interstitial != null && !Product.AD_REMOVAL.enabled()) {
            interstitial.setOnInterstitialClosedListener(listener);
            interstitial.fullscreen(this);
        } else if (listener != null) {
            listener.OnInterstitialClosed();
        }
    }

    protected void setActionbar(final int title) {
        setActionbar(getString(title), 0);
    }

    protected ImageView setActionbar(final int title, final int buttonImage) {
        return setActionbar(getString(title), buttonImage);
    }

    /**
     * Inflates the shared actionbar layout, sets its title, wires back to finish and installs it
     * as the custom bar. A buttonImage of 0 leaves the right button without a drawable; the button
     * is returned because only the touch bounce is set here, so the caller attaches its own click
     * listener.
     */
    protected ImageView setActionbar(final String title, final int buttonImage) {
        @SuppressLint("InflateParams") final RelativeLayout actionbar = (RelativeLayout) getLayoutInflater()
                .inflate(R.layout.actionbar, (ViewGroup) getWindow().getDecorView(), false);
        ((TextView) actionbar.findViewById(R.id.title)).setText(title);
        final ImageView back = (ImageView) actionbar.findViewById(R.id.back);
        back.setOnTouchListener(this);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });
        final ImageView button = (ImageView) actionbar.findViewById(R.id.button);
        button.setOnTouchListener(this);
        if (buttonImage == 0) {
            button.setImageDrawable(null);
        } else {
            button.setImageResource(buttonImage);
        }
        final ActionBar bar = getSupportActionBar();
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        bar.setCustomView(actionbar);
        bar.setDisplayHomeAsUpEnabled(false);
        bar.setBackgroundDrawable(null);
        bar.show();
        return button;
    }

    /**
     * Same bar, but returns the text button and clears the image button; a null topLeftButton
     * keeps whatever text the layout defines.
     */
    protected TextView setActionbar(final String title, final String topLeftButton) {
        @SuppressLint("InflateParams") final RelativeLayout actionbar = (RelativeLayout) getLayoutInflater()
                .inflate(R.layout.actionbar, (ViewGroup) getWindow().getDecorView(), false);
        ((TextView) actionbar.findViewById(R.id.title)).setText(title);
        final ImageView back = (ImageView) actionbar.findViewById(R.id.back);
        back.setOnTouchListener(this);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });
        final TextView button = (TextView) actionbar.findViewById(R.id.text);
        button.setOnTouchListener(this);
        ((ImageView) actionbar.findViewById(R.id.button)).setImageDrawable(null);
        if (topLeftButton != null) {
            button.setText(topLeftButton);
        }
        final ActionBar bar = getSupportActionBar();
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        bar.setCustomView(actionbar);
        bar.setDisplayHomeAsUpEnabled(false);
        bar.setBackgroundDrawable(null);
        bar.show();
        return button;
    }

    /**
     * Records a view and its background resource for onStart to apply, so a view registered in
     * onCreate is drawn from the first start on.
     */
    protected void clearBackgroundOnStop(final View view, final int resourceId) {
        backgroundResourceCache.put(view, resourceId);
    }

    protected void clearImageOnStop(final ImageView imageView, final int resourceId) {
        imageResourceCache.put(imageView, resourceId);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Achievement.onStart(this);
        activity = this;
        // Reapplies each recorded resource, restoring what onStop cleared; on the first start this
        // is also what sets it.
        for (View view : backgroundResourceCache.keySet()) {
            view.setBackgroundResource(backgroundResourceCache.get(view));
        }
        for (ImageView imageView : imageResourceCache.keySet()) {
            imageView.setImageResource(imageResourceCache.get(imageView));
        }
    }

    @Override
    protected void onStop() {
        // Drops the recorded backgrounds and images while the screen is stopped; only registered
        // views are touched, and onStart brings them back from the maps.
        for (View view : backgroundResourceCache.keySet()) {
            view.setBackgroundColor(Color.TRANSPARENT);
        }
        for (ImageView imageView : imageResourceCache.keySet()) {
            imageView.setImageResource(0);
        }
        Achievement.onStop(this);
        super.onStop();
    }

    @Override
    protected void onResume() {
        final View decorView = getWindow().getDecorView();
        // Game and transition screens get a black window; all others take their colour from
        // DesignAdapter, read again on every resume.
        decorView.setBackgroundColor(
                        this instanceof TransitionActivity
                        || this instanceof MatchActivity ?
                        Color.BLACK : DesignAdapter.getColor(this)
        );
        try {
            super.onResume();
        } catch (NullPointerException ignored) {
        }
        if (!Product.AD_REMOVAL.enabled()) {
            Advertisement.queryPrefs(this, false);
        }
        // Each resume of a tracked menu screen logs one open event; the WebActivity faq extra
        // chooses between the FAQ and help screens, and other screen types log nothing.
        if (this instanceof WebActivity) {
            final boolean faq = getIntent().getBooleanExtra("faq", false);
            Analytics.OPEN_MENU_ITEM(faq ? Analytics.Screen.Faq : Analytics.Screen.Help);
        } else if (this instanceof AboutActivity) {
            Analytics.OPEN_MENU_ITEM(Analytics.Screen.Info);
        } else if (this instanceof PlayOfflineActivity) {
            Analytics.OPEN_MENU_ITEM(Analytics.Screen.OfflineGame);
        } else if (this instanceof MainPreferenceActivity) {
            Analytics.OPEN_MENU_ITEM(Analytics.Screen.Option);
        } else if (this instanceof ProductListActivity) {
            Analytics.OPEN_MENU_ITEM(Analytics.Screen.PremiumFeatures);
        } else if (this instanceof UserStatisticsOverviewActivity) {
            Analytics.OPEN_MENU_ITEM(Analytics.Screen.Statistics);
        }

    }

    @Override
    protected void onPause() {
        try {
            super.onPause();
        } catch (NullPointerException ignored) {
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int responseCode, final Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        Achievement.onActivityResult(this, requestCode, responseCode, intent);

    }

    @Override
    public void finish() {
        // Pairs with startActivity: the leaving screen slides out to the right while the previous
        // one slides in from the left.
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy, so the static list stops holding this screen.
        activities.remove(this);
        super.onDestroy();
        // Walks every view under the decor view, clearing backgrounds and image drawables; each
        // step has its own catch, so a view that throws does not stop the rest.
        for (View view : Utils.getRecursiveViews(getWindow().getDecorView())) {
            try {
                view.setBackgroundColor(Color.TRANSPARENT);
            } catch (RuntimeException ignored) {
            }
            try {
                if (view instanceof ImageView) {
                    ((ImageView) view).setImageDrawable(view.getBackground());
                }
            } catch (RuntimeException ignored) {
            }

        }
        TransitionActivity.onDestroyPrevious();
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent motionEvent) {
        // Only the press starts the bounce; move and release events pass through untouched.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bounce));
        }
        // Returning false leaves the event unconsumed, so the view's click listener still fires
        // after the bounce.
        return false;
    }

    @Override
    public Resources getResources() {
        final Resources resources = super.getResources();
        // The first call caches the Resources and installs the typeface; if TypefaceInflater
        // throws NullPointerException, res is reset and the plain resources are returned, so the
        // next call tries again.
        if (res == null) {
            res = resources;
            try {
                new TypefaceInflater(this).setTypeface("Play-Bold.ttf");
            } catch (final NullPointerException npe) {
                res = null;
                return resources;
            }
        }
        return res;
    }

    public void showKeyboard(final View requester) {
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(requester, InputMethodManager.SHOW_FORCED);
    }

    public void hideKeyboard(final View requester) {
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(requester.getWindowToken(), 0);
    }

    public int calcColumns(int columnWidth) {
        // Integer division: a screen 1080 px wide with columns 270 px wide gives 4 columns. Passing
        // a width of 0 throws ArithmeticException.
        return getResources().getDisplayMetrics().widthPixels / columnWidth;
    }

    @Override
    public File getExternalCacheDir() {
        // Delegates to App, so every screen uses the cache path that App's startup probe chose.
        return app.getExternalCacheDir();
    }
}
