/*
 * Describes the four purchasable add-ons, each tied to a shop content id, a second store id and a
 * resource-name prefix used to find its icon, title and description at run time. attach must run
 * first: it fills the static shop, app, resources and preferences shared by all constants and
 * registers each product with the shop. Ownership is decided by the shop's sold count, preference
 * flags and the app's paid state. EXPERT and TUTOR can also be used for a fixed number of trials
 * counted in preferences. warn, offer and buyPopup show prompts, and buy hands the sale to the
 * shop and logs its outcome.
 */
package com.ixredex.game.backgammon;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import com.ixredex.Utils;
import com.ixredex.app.Shop;
import com.ixredex.app.ShopListener;
import com.ixredex.game.backgammon.dialog.Dialog;
import com.ixredex.game.backgammon.dialog.ProductDialog;
import com.ixredex.game.backgammon.util.Analytics;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public enum Product {
    /**
     * EXPERT and TUTOR allow three trials each; the other two have zero trials and no message ids,
     * so warn and offer never show anything for them.
     */
    EXPERT("23100119", "1236396", "expert_level", 3, R.string.You_can_use_the_expert_level_trial_another_number_times, R.string.You_have_used_the_Expert_level_on_a_trial_for_3_times),
    TUTOR("23100120", "1236397", "tutor", 3, R.string.You_can_use_the_tutor_trial_another_number_times, R.string.You_have_used_the_Tutor_on_a_trial_for_3_times),
    AD_REMOVAL("23100118", "1236393", "no_promotion"),
    FULL_VERSION("23100117", "1236394", "premium");
    private static          Shop                             shop;
    private static          App                              app;
    private static          Resources                        res;
    private static          String                           pkg;
    private static          SharedPreferences                prefs;
    private final           String                           contentId;
    private final           String                           nokiaId;
    private final           String                           resourceName;
    private final           int                              trials;
    private final           int                              warnId;
    private final           int                              offerId;
    private final           String                           consumedPref;
    private final           String                           offeredPref;
    /**
     * Resource ids are looked up lazily; 0 means either not looked up yet or not found.
     */
    private transient       int                              iconId;
    private transient       int                              titleId;
    private transient       int                              descriptionId;
    /**
     * Soft references let the system reclaim a loaded drawable or text under memory pressure; the
     * next call reloads it through the cached id.
     */
    private transient Reference<Drawable>       icon;
    private transient Reference<CharSequence> title;
    private transient Reference<CharSequence> description;

    Product(final String contentId, final String nokiaId, String featureKey) {
        this(contentId, nokiaId, featureKey, 0, 0, 0);
    }

    Product(final String contentId, final String nokiaId, String featureKey, int trials, int warnId, int offerId) {
        // For EXPERT the trial counter key is "expertTrial".
        consumedPref = name().toLowerCase(Locale.ENGLISH) + "Trial";
        offeredPref = "didShow" + Utils.capitalize(name(), Locale.ENGLISH) + "TrialPopup";
        this.contentId = contentId;
        this.nokiaId = nokiaId;
        // For EXPERT this gives "additional_expert_level", so icon looks for the drawable
        // "additional_expert_level_popup".
        resourceName = "additional_" + featureKey;
        this.trials = trials;
        this.warnId = warnId;
        this.offerId = offerId;
    }

    static void attach(Context context) {
        app = (App)context.getApplicationContext();
        res = context.getResources();
        pkg = context.getPackageName();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        shop = app.shop();
        for (Product product : Product.values())
            product.refresh();
    }

    private void refresh() {
        // Clears the cached resources, so a later attach reloads them from the new context's
        // resources.
        shop.add(false, contentId, nokiaId, null, null);
        icon = null;
        iconId = 0;
        title = null;
        titleId = 0;
        description = null;
        descriptionId = 0;
    }

    public Drawable icon() {
        Drawable d = Utils.get(icon);
        // Returns null before attach. When getIdentifier finds nothing, iconId stays 0, the lookup
        // is retried on every call, and null is returned.
        if (d == null && app != null) {
            if (iconId == 0)
                iconId = res.getIdentifier(resourceName + "_popup", "drawable", pkg);
            if (iconId != 0)
                icon = new SoftReference<Drawable>(d = res.getDrawable(iconId));
        }
        return d;
    }

    public CharSequence title() {
        CharSequence text = Utils.get(title);
        if (text == null && app != null) {
            if (titleId == 0)
                titleId = res.getIdentifier(resourceName + "_title", "string", pkg);
            if (titleId != 0)
                title = new SoftReference<CharSequence>(text = res.getText(titleId));
        }
        return text;
    }

    public CharSequence description() {
        CharSequence text = Utils.get(description);
        if (text == null && app != null) {
            if (descriptionId == 0)
                descriptionId = res.getIdentifier(resourceName + "_desc", "string", pkg);
            if (descriptionId != 0)
                description = new SoftReference<CharSequence>(text = res.getText(descriptionId));
        }
        return text;
    }

    public String price() {
        // Null when there is no shop, no item list or no item for this content id.
        return shop == null || shop.getItems() == null || shop.getItems().get(contentId) == null ? null : shop.getItems().get(contentId).getPrice();
    }

    public boolean available() {
        return shop != null && shop.available(contentId);
    }

    public boolean bought() {
        boolean bought = shop != null;
        // When the shop exists and neither the app nor this product counts as paid, the loop
        // checks the products on the other side of FULL_VERSION. Any other product counts as
        // bought when FULL_VERSION is sold. FULL_VERSION counts as bought when all three others
        // are sold, for example EXPERT, TUTOR and AD_REMOVAL.
        if (bought && !app.paid() && !Product.bought(this))
            for (Product p : Product.values())
                if ((p == FULL_VERSION) ^ (this == FULL_VERSION) && !Product.bought(p))
                    bought = false;
        return bought;
    }

    private static boolean bought(Product p) {
        // A product is sold if the shop has sold it at least once. AD_REMOVAL also counts as
        // bought through either of two stored flags, and TUTOR through its per-item flag.
        return shop.sold(p.contentId) > 0 || p == AD_REMOVAL && (prefs.getBoolean("cb", false) || prefs.getBoolean("cb_item_id_" + p.contentId, false)) || p == TUTOR && prefs.getBoolean("cb_item_id_" + p.contentId, false);
    }

    public void buy() {
        buy(null);
    }

    /**
     * Does nothing once bought. Without a usable shop it opens the full version download, when an
     * activity is given and a store page can be opened.
     */
    public void buy(final Activity activity) {
        // Does nothing once bought. With a usable shop, the sale starts and a one-time listener
        // logs the outcome on the next shop refresh and then unregisters itself.
        if (!bought())
            if (shop != null && shop.available()) {
                shop.sell(activity, contentId);
                shop.addShopListener(new ShopListener() {
                    @Override
                    public void shopRefresh(Shop shop) {
                        if (Product.shop.sold(contentId) > 0)
                            Analytics.INAPP_PRUCHASE_CLICKED(contentId, Analytics.Result.Bought);
                        else
                            Analytics.INAPP_PRUCHASE_CLICKED(contentId, Analytics.Result.Cancelled);
                        Product.shop.removeShopListener(this);
                    }
                });
            } else if (activity != null && app.getDownloadIntentOfFullVersion() != null)
                activity.startActivity(app.getDownloadIntentOfFullVersion());
    }

    public void buyPopup(Activity activity) {
        new ProductDialog(activity, this).show();
    }

    public void buyPopup(Activity activity, DialogInterface.OnDismissListener dismissListener) {
        ProductDialog productDialog = new ProductDialog(activity, this);
        productDialog.setOnDismissListener(dismissListener);
        productDialog.show();
    }

    public boolean enabled() {
        // The counter can exceed the number of trials, so trialsLeft may be negative; only a
        // positive value enables the product.
        return bought() || trialsLeft() > 0;
    }

    public void consume() {
        // Adds one use to the trial counter; commit stores it synchronously.
        prefs.edit().putInt(consumedPref, prefs.getInt(consumedPref, 0) + 1).commit();
    }

    public void warn(Activity activity) {
        if (warnId != 0 && !bought())
            new Dialog(activity, false, res.getString(warnId).replace("#number#", Integer.toString(trialsLeft()))).show();
    }

    public void offer(final Activity activity) {
        // Shown at most once per product, and only after the product is no longer enabled, meaning
        // it is not bought and has no trials left.
        if (offerId != 0 && !enabled() && !prefs.getBoolean(offeredPref, false)) {
            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Yes and No share this listener, and only the positive button starts a
                    // purchase.
                    if (i == DialogInterface.BUTTON_POSITIVE)
                        buy(activity);
                }
            };
            // The closing sentence asks to buy the feature when the shop is usable, and otherwise
            // shows the full-version prompt.
            final Dialog d = new Dialog(activity, false, res.getString(offerId) + "\n\n" + res.getString(shop.available() ? R.string.Would_you_like_to_buy_this_feature : R.string.fullversion_prompt), res.getString(R.string.Trial));
            d.setYesListener(listener);
            d.setNoListener(listener);
            d.show();
            prefs.edit().putBoolean(offeredPref, true).commit();
        }
    }

    private int trialsLeft() {
        return trials - prefs.getInt(consumedPref, 0);
    }

}
