/*
 * Runs the shop as a new user meets it. Billing completes flows as unpaid or with an unsigned
 * purchase, so nothing unlocks, and expert and tutor trials run out after three games. Outcomes
 * are read from the billing log through lastFlow and from Product state. The product list is read
 * cell by cell through listed.
 */
package com.ixredex.game.backgammon;

import static com.ixredex.game.backgammon.TestSupport.mainMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** The shop as a new user meets it: billing answers unpaid, so buying unlocks nothing; trials run out. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    /** What the billing stand-in was last asked to sell, and how it ended. */
    private static String lastFlow() {
        // Messages read "purchase flow for <id> <outcome>"; null means no flow has been logged.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("BillingStandIn");
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    /** The rows of the product list as "title | price". */
    private static List<String> listed(ProductListActivity list) {
        List<String> rows = new ArrayList<>();
        ViewGroup table = list.findViewById(R.id.list);
        // Rows and their cells are walked in order. Only cells with a title view count, and each
        // becomes "title | price".
        for (int r = 0; r < table.getChildCount(); r++)
            for (int c = 0; c < ((ViewGroup) table.getChildAt(r)).getChildCount(); c++) {
                View cell = ((ViewGroup) table.getChildAt(r)).getChildAt(c);
                if (cell.findViewById(R.id.title) != null)
                    rows.add(((TextView) cell.findViewById(R.id.title)).getText() + " | " + ((TextView) cell.findViewById(R.id.price)).getText());
            }
        return rows;
    }

    @Test
    public void shopTileListsTheStoresProductsAndBuyingEndsNotBought() {
        TestSupport.adChoiceMade();
        // Resume is held back so the test can see the shop hidden before billing answers.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
        MainActivity main = controller.get();
        // Until billing has answered, shopRefresh keeps the shop and premium buttons hidden.
        assertEquals(View.GONE, main.findViewById(R.id.shop).getVisibility());
        controller.resume().visible();
        TestSupport.idle();
        // After resume a dialog is showing; it is dismissed so the menu can be clicked.
        TestSupport.dialog().dismiss();
        assertEquals(View.VISIBLE, main.findViewById(R.id.shop).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.premium).getVisibility());

        main.findViewById(R.id.shop).performClick();
        ProductListActivity list = TestSupport.next(main, ProductListActivity.class);
        List<String> rows = listed(list);
        // Titles and prices come from the store's answer, in this order.
        assertEquals(List.of("Premium | Buy - €4.99", "Expert level | Buy - €2.99", "Tutor | Buy - €2.99", "No ads | Buy - €1.99"), rows);
        ((ViewGroup) ((ViewGroup) list.findViewById(R.id.list)).getChildAt(1)).getChildAt(0).performClick();
        TestSupport.idle();
        // The flow ends cancelled, so nothing is bought and the list is unchanged.
        assertEquals("purchase flow for 23100120 cancelled", lastFlow());
        assertFalse(Product.TUTOR.bought());
        assertEquals(rows, listed(list));
    }

    @Test
    public void premiumPopupAndProductDialogUnlockNothingWithoutAValidPurchase() throws Exception {
        MainActivity main = mainMenu();
        main.findViewById(R.id.premium).performClick();
        // The store reports a purchase, but without the publisher's signature it does not count.
        BillingClient.setNextPurchaseForTest(new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"" + main.getPackageName()
                + "\",\"productId\":\"23100117\",\"purchaseToken\":\"token\"}", "c2lnbmF0dXJl"));
        TestSupport.dialog().findViewById(R.id.yes).performClick();
        TestSupport.idle();
        // The flow reports bought, yet the premium product and ad removal stay off, and the
        // premium button stays visible.
        assertTrue(lastFlow().startsWith("purchase flow for 23100117 bought"));
        assertFalse(Product.FULL_VERSION.bought() || Product.AD_REMOVAL.enabled());
        assertEquals(View.VISIBLE, main.findViewById(R.id.premium).getVisibility());

        main.findViewById(R.id.settings).performClick();
        MainPreferenceActivity options = TestSupport.next(main, MainPreferenceActivity.class);
        options.findViewById(R.id.tutor_shop).performClick();
        android.app.Dialog dialog = TestSupport.dialog();
        assertEquals("Tutor", ((TextView) dialog.findViewById(R.id.product_popup_title)).getText().toString());
        // The tutor popup's button starts a flow that also ends cancelled.
        dialog.findViewById(R.id.product_popup_button).performClick();
        TestSupport.idle();
        assertEquals("purchase flow for 23100120 cancelled", lastFlow());
        assertFalse(Product.TUTOR.bought());
    }

    @Test
    public void buyingBeforeTheShopAnswersOpensThePaidAppsStorePageIfAny() {
        TestSupport.adChoiceMade();
        // Only created, not resumed: billing has not answered, so the tutor product is not
        // available yet.
        MainPreferenceActivity options = Robolectric.buildActivity(MainPreferenceActivity.class).create().get();
        assertFalse(Product.TUTOR.available());
        options.findViewById(R.id.tutor_shop).performClick();
        TestSupport.dialog().findViewById(R.id.product_popup_button).performClick();
        // With no store app to handle the page, the buy button starts nothing.
        assertNull(shadowOf(options).getNextStartedActivity());

        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ixredex.game.backgammon.paid"));
        TestSupport.installed(store, "com.android.vending");
        options.findViewById(R.id.tutor_shop).performClick();
        TestSupport.dialog().findViewById(R.id.product_popup_button).performClick();
        // Once a store app resolves the paid app's page, the same button opens that page.
        assertEquals(store.getData(), shadowOf(options).getNextStartedActivity().getData());
    }

    @Test
    public void expertAndTutorWorkForThreeGamesThenLock() {
        MainActivity main = mainMenu();
        App app = (App) main.getApplication();
        // A match against the expert computer with the tutor on, as PlayOfflineActivity and the options store them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("redPlayerName", Computer.EXPERT.id()).commit();
        App.settings.setDifficulty(3.5f);
        App.settings.setTutorEnabled(true);
        // Saved before consuming, so consumeProducts sees the expert opponent and the tutor
        // switch.
        App.settings.save();
        for (int game = 0; game < 3; game++) {
            assertTrue(Product.EXPERT.enabled() && Product.TUTOR.enabled());
            // Each finished game spends one trial while both products are enabled; after three
            // games both lock.
            app.consumeProducts();
        }
        assertFalse(Product.EXPERT.enabled() || Product.TUTOR.enabled());

        main.findViewById(R.id.settings).performClick();
        MainPreferenceActivity options = TestSupport.next(main, MainPreferenceActivity.class);
        CompoundButton tutor = options.findViewById(R.id.tutor_switch);
        // With the trials gone, the options screen turns the tutor off, lowers difficulty from 3.5
        // to 3.0, and replaces the expert opponent with the hard one.
        assertFalse(tutor.isChecked() || App.settings.isTutorEnabled());
        assertEquals(3.0f, App.settings.getDifficulty(), 0f);
        assertEquals(Computer.HARD.id(), PreferenceManager.getDefaultSharedPreferences(app).getString("redPlayerName", null));
    }
}
