/*
 * A die face widget that inflates its own layout, shows a face image chosen by number, and acts as
 * a Checkable whose checked state shows a glow and halves its opacity. All three constructors end
 * in the same setup, so the two child image views exist before any other method runs.
 */
package com.ixredex.game.backgammon.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixredex.game.backgammon.R;

public class DieCheckableButton extends FrameLayout implements Checkable {

    private ImageView glow;
    private ImageView count;

    private boolean checked;

    public DieCheckableButton(Context context) {
        super(context);
        init();
    }

    public DieCheckableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DieCheckableButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.game_die_checkable, this, true);
        glow = (ImageView) this.findViewById(R.id.dice_glow);
        count = (ImageView) this.findViewById(R.id.dice_count);
    }

    /**
     * Looks the face drawable up by name at run time. getIdentifier returns 0 when no drawable has
     * that name, so an unknown number leaves the current image unchanged.
     */
    public void setCount(int c) {
        int id = getResources().getIdentifier("dice_motive_b_" + c, "drawable", getContext().getPackageName());
        if(id > 0) count.setImageResource(id);
    }

    @Override
    public void setChecked(boolean isChecked) {
        checked = isChecked;

        glow.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
        setAlpha(isChecked ? 0.5f : 1f);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
