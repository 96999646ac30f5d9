/*
 * Builds a full-window translucent confirmation dialog entirely in code: a centered vertical panel
 * holds a large title, a smaller message and a row of two equally weighted buttons. The positive
 * button calls the registered listener's onExit, or finishes the activity passed to the
 * constructor when no listener is set. The negative button cancels the dialog. The setters and
 * getters restyle or expose the views the constructor creates, so the constructor must finish
 * before any of them is used.
 */
package com.ixredex.app;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixredex.R;

public class QuitDialog extends Dialog {
  public static interface QuitDialogListener {
    void onExit();
  }

  /**
   * Stays null until setListener is called. While it is null, the positive button falls back to
   * finishing the owning activity.
   */
  private       QuitDialogListener listener = null;

  RelativeLayout  view;
  LinearLayout    window;
  TextView        quit;
  TextView        really_quit;
  public Button           yes;
  public Button           no;

  public QuitDialog(final Activity context) {
    super(context, android.R.style.Theme_Translucent);
    // The title feature has to be requested before setContentView at the end of the constructor,
    // because Android rejects feature requests once content is set.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    view = new RelativeLayout(context);
    view.setGravity(Gravity.CENTER);
    // Scales dp values to pixels, and the int casts truncate. For example, 10dp is 20px at density
    // 2.0 and 15px at density 1.5.
    final float density = context.getResources().getDisplayMetrics().density;

    window = new LinearLayout(context);
    window.setLayoutParams(new LayoutParams(
      LayoutParams.WRAP_CONTENT,
      LayoutParams.WRAP_CONTENT
    ));
    window.setOrientation(LinearLayout.VERTICAL);
    window.setGravity(Gravity.CENTER);
    window.setPadding((int)(10*density), (int)(10*density), (int)(10*density), (int)(10*density));
    view.addView(window);

    quit = new TextView(context);
    quit.setLayoutParams(new LayoutParams(
      LayoutParams.MATCH_PARENT,
      LayoutParams.WRAP_CONTENT
    ));
    quit.setText(R.string.lib_quit);
    quit.setTextColor(Color.WHITE);
    quit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
    quit.setPadding((int)(10*density), (int)(10*density), 0, (int)(10*density));
    window.addView(quit);

    really_quit = new TextView(context);
    really_quit.setLayoutParams(new LayoutParams(
      LayoutParams.WRAP_CONTENT,
      LayoutParams.WRAP_CONTENT
    ));
    really_quit.setText(R.string.lib_really_quit);
    really_quit.setTextColor(Color.WHITE);
    really_quit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
    // The horizontal padding scales with density, but the vertical padding of 20 is in raw pixels.
    really_quit.setPadding((int)(5*density), 20, (int)(5*density), 20);
    window.addView(really_quit);

    LinearLayout buttons = new LinearLayout(context);
    buttons.setLayoutParams(new LayoutParams(
      LayoutParams.WRAP_CONTENT,
      LayoutParams.WRAP_CONTENT
    ));
    // The weight sum of 2 and each button's weight of 1 split the row's spare width evenly between
    // the buttons.
    buttons.setWeightSum(2f);
    window.addView(buttons);

    yes = new Button(context);
    yes.setText(android.R.string.yes);
    // The button height is fixed at 50dp, which is 100px at density 2.0, while the width comes
    // from the weight.
    yes.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int)(50*density)));
    ((LinearLayout.LayoutParams)yes.getLayoutParams()).weight = 1f;
    yes.setTextColor(Color.WHITE);
    ((LinearLayout.LayoutParams)yes.getLayoutParams()).rightMargin = (int)(5*density);
    yes.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The listener is read at click time, so a listener set after construction still takes
        // effect.
        if (listener != null) {
          listener.onExit();
        } else {
          context.finish();
        }
      }
    });
    buttons.addView(yes);

    no = new Button(context);
    no.setText(android.R.string.no);
    no.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int)(50*density)));
    ((LinearLayout.LayoutParams)no.getLayoutParams()).weight = 1f;
    no.setTextColor(Color.WHITE);
    ((LinearLayout.LayoutParams)no.getLayoutParams()).leftMargin = (int)(5*density);
    no.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Only closes the dialog through the cancel path; nothing is done to the activity.
        cancel();
      }
    });
    buttons.addView(no);

    // Touches outside the panel do not close the dialog, so the user has to choose one of the
    // buttons.
    setCanceledOnTouchOutside(false);
    setContentView(view);
  }

  public void setListener(QuitDialogListener listener) {
    this.listener = listener;
  }

  /**
   * Returns the full-window RelativeLayout that centers the panel, not the panel itself.
   */
  public View getRoot() {
    return view;
  }

  public void setBackground(int res) {
    window.setBackgroundResource(res);
  }

  @SuppressWarnings("deprecation")
  public void setBackground(Drawable res) {
    window.setBackgroundDrawable(res);
  }

  /**
   * Both buttons always get the same background, so they stay visually paired.
   */
  public void setButton(int res) {
    yes.setBackgroundResource(res);
    no.setBackgroundResource(res);
  }

  @SuppressWarnings("deprecation")
  public void setButton(Drawable res) {
    yes.setBackgroundDrawable(res);
    no.setBackgroundDrawable(res);
  }

  public TextView getTitleView() {
    return quit;
  }

  public TextView getTextView() {
    return really_quit;
  }

  /**
   * Applies the typeface to all four text-bearing views: title, message and both buttons.
   */
  public void setTypeface(Typeface typeface) {
    quit.setTypeface(typeface);
    really_quit.setTypeface(typeface);
    yes.setTypeface(typeface);
    no.setTypeface(typeface);
  }
}
