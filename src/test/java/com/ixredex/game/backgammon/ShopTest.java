package com.ixredex.game.backgammon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    @Test
    public void buyBeforeTheShopAnswers() {
        TestSupport.adChoiceMade();
        MainPreferenceActivity options = Robolectric.buildActivity(MainPreferenceActivity.class).create().get();
        assertFalse(Product.TUTOR.available());
        options.findViewById(R.id.tutor_shop).performClick();
        TestSupport.dialog().findViewById(R.id.product_popup_button).performClick();
        assertNull(shadowOf(options).getNextStartedActivity());
    }
}
