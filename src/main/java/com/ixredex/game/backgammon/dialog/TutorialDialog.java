/*
 * Builds a fullscreen, titleless dialog that pages through a tutorial in a ViewPager, with a row
 * of page dots below it. The dots and the pager stay in step both ways: tapping a dot moves the
 * pager to that page, and page events recolor the dots through setActiveDot. The skip view
 * dismisses the dialog. For a one-page tutorial the dots are hidden and skip is restyled as a
 * centered OK button.
 */
package com.ixredex.game.backgammon.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ixredex.TypefaceInflater;
import com.ixredex.game.backgammon.R;

class TutorialDialog extends Dialog implements View.OnClickListener {
    Context context;
    LinearLayout dotHolder;

    public TutorialDialog(Context context, Tutorial tutorial){
        super(context);
        this.context = context;
        final float density = context.getResources().getDisplayMetrics().density;

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        new TypefaceInflater(this).setTypeface("Play-Bold.ttf");
        // requestWindowFeature must run before setContentView below, or Android throws; keep this
        // order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(LayoutInflater.from(getContext()).inflate(R.layout.tutorial_dialog, null));
        // Window width and height come from dimension resources, truncated to whole pixels.
        getWindow().getAttributes().width = (int)(context.getResources().getDimension(R.dimen.tutorial_width));
        getWindow().getAttributes().height = (int)(context.getResources().getDimension(R.dimen.tutorial_height));

        TutorialAdapter adapter = new TutorialAdapter(tutorial);
        final ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);
        TextView skip = (TextView) findViewById(R.id.skip);
        skip.setOnClickListener(this);
        dotHolder = (LinearLayout) findViewById(R.id.dots_holder);

        // Adds one dot per tutorial page. The first dot starts black and the rest start dimmed,
        // matching the pager's initial page 0.
        for (int i = 0; i < tutorial.size; i++) {
            ImageView dot = new ImageView(context);
            dot.setImageResource(R.drawable.circle);
            dot.getDrawable().setColorFilter(i == 0 ? Color.BLACK : context.getResources().getColor(R.color.black_transparent_80), PorterDuff.Mode.MULTIPLY);
            // Each dot is 16dp square with 4dp padding on every side. For example, at density 2 it
            // is 32px with 8px padding, which leaves 16px for the circle.
            int size = (int) (16 * density);
            dot.setLayoutParams(new LinearLayout.LayoutParams(size, size));
            size = (int) (4 * density);
            dot.setPadding(size, size, size, size);

            // The index is copied into a final local so that each anonymous listener captures its
            // own dot's page.
            final int pos = i;
            dot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(pos);
                }
            });
            dotHolder.addView(dot);
        }
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setActiveDot(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The dot is also recolored while scrolling, using the first visible page's index,
                // so the active dot can change before a drag settles.
                setActiveDot(position);
            }
        });
        if (tutorial.size == 1) {
            dotHolder.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) skip.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            skip.setTextColor(0xFF997100);
            skip.setText(R.string.OK);
        }
    }

    /**
     * Recolors every child of dotHolder, which holds only the ImageViews added in the constructor.
     * The dot at pos becomes black and all others take the dimmed color.
     */
    private void setActiveDot(int pos) {
        for (int i = 0; i < dotHolder.getChildCount(); i++) {
            ImageView dot = ((ImageView)dotHolder.getChildAt(i));
            dot.getDrawable().setColorFilter(i == pos ? Color.BLACK : context.getResources().getColor(R.color.black_transparent_80), PorterDuff.Mode.MULTIPLY);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the skip view registers this listener, so a click on it closes the dialog.
        if(v.getId() == R.id.skip){
            dismiss();
        }
    }

}
