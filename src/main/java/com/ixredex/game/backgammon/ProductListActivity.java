/*
 * Lays out the shop's products in a grid of hand-built horizontal rows, with the column count
 * taken from the screen width. While the activity is started it listens to the shop, and each
 * shopRefresh rebuilds every row from ProductAdapter views, with the full version spanning two
 * columns. Tapping a cell buys the Product kept in its tag, and an empty product list closes the
 * screen.
 */
package com.ixredex.game.backgammon;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixredex.app.Shop;
import com.ixredex.app.ShopListener;

public final class ProductListActivity extends Activity implements ShopListener, View.OnClickListener
{
    private transient Shop shop;

    private transient ProductAdapter adapter;

    private transient LinearLayout table;
    private transient int displayWidth;
    private transient int columns;
    private transient int columnWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_list);

        this.shop = ((App)getApplication()).shop();
        this.adapter = new ProductAdapter(this);

        this.table = (LinearLayout)findViewById(R.id.list);

        this.displayWidth = getResources().getDisplayMetrics().widthPixels;
        // Counts the whole columns that fit: a 1080 px wide display with a 300 px column dimension
        // gives 1080/300 = 3 by integer division.
        this.columns = this.displayWidth/getResources().getDimensionPixelSize(R.dimen.shop_column_width);

        // Gives the actual width of one column, 1080/3 = 360 px in the example.
        this.columnWidth = this.displayWidth/this.columns;

        setActionbar(R.string.Shop);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        this.shop.addShopListener(this);
    }

    @Override
    protected void onStop()
    {
        this.shop.removeShopListener(this);

        super.onStop();
    }

    @Override
    public void shopRefresh(Shop shop)
    {
        LinearLayout row = null;
        int remainingColumns = 0;

        // Each refresh starts from an empty table, and setting remainingColumns to columns makes
        // the first item open a new row.
        this.table.removeAllViews();
        remainingColumns = this.columns;

        for (int i = 0; i<this.adapter.getCount(); i++)
        {
            Product product = this.adapter.getItem(i);
            View view = this.adapter.getView(i, null, null);

            view.setTag(product);
            view.setOnClickListener(this);
            int columnSpan = 1;

            if (product == Product.FULL_VERSION)
            {
                columnSpan = 2;

                {
                    ViewGroup.LayoutParams lp = view.findViewById(R.id.content).getLayoutParams();

                    // Make product take rest of the space!?
                    lp.width += this.displayWidth-(this.columnWidth*(this.columns-1));
                }
                {
                    // The icon width is set outright rather than added to: 1080*0.6 rounds to 648
                    // px.
                    ViewGroup.LayoutParams lp = view.findViewById(R.id.icon).getLayoutParams();

                    // but only 60% for the icon
                    lp.width = Math.round(this.displayWidth*0.6f);
                }
            }

            // A new row opens only once the used columns reach or pass columns, and an item is
            // never moved on to fit its span.
            if (remainingColumns >= this.columns)
            {
                row = new LinearLayout(this);

                this.table.addView(row);
                remainingColumns = 0;
            }

            // Width 0 with weight columnSpan splits the row in proportion to spans, so a span-2
            // item is twice as wide as a span-1 item.
            row.addView(view, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, columnSpan));
            remainingColumns += columnSpan;
        }

        // With 3 columns and 4 single items the last row uses 1 column, so a spacer of weight 2
        // keeps that cell at a third. On an empty list this becomes 0, so the null row is never
        // touched.
        if ((remainingColumns = this.columns-remainingColumns)>0)
        {
            // Add remaining cells as spacers!?!

            row.addView(new View(this), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, remainingColumns));
        }

        if (this.adapter.getCount() == 0)
        {
            // Don't show an empty shop!

            finish();
        }
    }

    @Override
    public void onClick(View view)
    {
        ((Product)view.getTag()).buy(this);
    }
}
