/*
 * Lists the products not yet bought, with FULL_VERSION first, as rows of a shop screen. The
 * constructor attaches Product to the context and reorders a copy of the constants. Count and
 * position mapping skip bought products on every call, so they follow the current purchase state.
 * The context must also be a View.OnTouchListener, because each new row gets it as its touch
 * listener.
 */
package com.ixredex.game.backgammon;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

@SuppressWarnings("WeakerAccess")
final class ProductAdapter extends BaseAdapter {
    private final transient LayoutInflater inflater;
    private final transient Product[]      products;
    private       Context                  context;

    public ProductAdapter(Context c) {
        context = c;
        Product.attach(c);
        products = Product.values();
        // Move FULL_VERSION to the front, keeping the order of the others
        for (int i = products.length, j = i; i > 0; ) {
            Product product = Product.FULL_VERSION;
            if (j != 0 && (product = products[--j]) == Product.FULL_VERSION)
                continue;
            products[--i] = product;
        }

        inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(final int position) {
        return !getItem(position).bought();
    }

    @Override
    public int getCount() {
        // Counts only unbought products, matching the positions getItemId can map.
        int count = products.length;
        for (int i = products.length; i-- > 0; )
            if (products[i].bought())
                count--;
        return count;
    }

    @Override
    public Product getItem(final int position) {
        return products[(int)getItemId(position)];
    }

    @Override
    public long getItemId(final int position) {
        int id = -1;
        // Walks the array until position + 1 unbought products have been passed. For example, with
        // EXPERT bought, position 1 skips index 1 and returns index 2, TUTOR.
        for (int count = position; count >= 0; )
            if (!products[++id].bought())
                count--;
        return id;
    }

    @Override
    public View getView(final int position, final View v, final ViewGroup parent) {
        final View view;
        if (v == null) {
            view = inflater.inflate(R.layout.shop_entry, null);
            view.setOnTouchListener((View.OnTouchListener)context);
        } else
            view = v;

        final Product p = getItem(position);
        final boolean full = p == Product.FULL_VERSION;
        ((TextView)view.findViewById(R.id.title)).setText(p.title());
        ((ImageView)view.findViewById(R.id.icon)).setImageDrawable(p.icon());
        ((TextView)view.findViewById(R.id.desc)).setText(p.description());
        final TextView price = (TextView)view.findViewById(R.id.price);
        final String buy = context.getString(R.string.Buy);
        final String product_price = p.price();
        price.setText(product_price != null ? buy + " - " + product_price : buy);
        // FULL_VERSION gets its own price colour and row background, which sets it apart from the
        // other products.
        price.setBackgroundColor(full ? 0xffdaa732 : 0xff007de7);
        view.findViewById(R.id.content).setBackgroundResource(full ? R.drawable.button_shop_bg_2 : R.drawable.button_shop_bg);
        return view;
    }
}
