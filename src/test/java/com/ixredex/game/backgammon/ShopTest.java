package com.ixredex.game.backgammon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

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
    public void explore() {
        TestSupport.adChoiceMade();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().start().get();
        System.out.println("after create/start shop visible: " + main.findViewById(R.id.shop).getVisibility() + " avail " + ((App) main.getApplication()).shop().available());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("after setup shop visible: " + main.findViewById(R.id.shop).getVisibility() + " avail " + ((App) main.getApplication()).shop().available());
        TestSupport.idle();
        System.out.println("after idle shop visible: " + main.findViewById(R.id.shop).getVisibility());
        TestSupport.dialog().dismiss();
        assertTrue(main.findViewById(R.id.shop).performClick());
        ProductListActivity list = TestSupport.next(main, ProductListActivity.class);
        ViewGroup table = list.findViewById(R.id.list);
        for (int r = 0; r < table.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) table.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                View v = row.getChildAt(c);
                TextView t = v.findViewById(R.id.title), p = v.findViewById(R.id.price);
                System.out.println("row " + r + " " + (t == null ? "spacer" : t.getText() + " | " + p.getText()));
            }
        }
        ((ViewGroup) table.getChildAt(0)).getChildAt(0).performClick();
        TestSupport.idle();
        System.out.println("bought " + Product.FULL_VERSION.bought() + " next " + shadowOf(list).getNextStartedActivity());
    }
}
