/*
 * Custom yes/no dialog that the other dialogs here build on. The main constructor inflates the
 * yesno layout and wires both buttons to onClick. The other constructors chain into it and then
 * restyle it, either as a single OK message box or as a message box with a centered title.
 * Listeners for yes and no may be of the dialog-style or the view-style interface and are stored
 * untyped; onClick picks the right one per button, hands over any tag, then dismisses unless told
 * not to.
 */
package com.ixredex.game.backgammon.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixredex.TypefaceInflater;
import com.ixredex.game.backgammon.App;
import com.ixredex.game.backgammon.R;

public class Dialog extends android.app.Dialog implements View.OnClickListener
{
	/**
	 * Holds either a DialogInterface.OnClickListener or a View.OnClickListener; with null, the
	 * button only dismisses.
	 */
	private transient Object yes;
	private transient Object no;
	private transient Object tag;
	private boolean dismissAfterClick = true;

	public Dialog(final Context context, final boolean createNoButton, final CharSequence title, final CharSequence message) 
	{
		super(context);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Has to run before setContentView below, because Android rejects window feature requests
		// once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		new TypefaceInflater(this).setTypeface("Play-Bold.ttf");
		setContentView(R.layout.yesno);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		final TextView prompt = ((TextView) findViewById(R.id.prompt));
		prompt.setAutoLinkMask(0);
		// LinkMovementMethod makes link spans in the message clickable, while the zero mask stops
		// plain text from being turned into links.
		prompt.setMovementMethod(LinkMovementMethod.getInstance());
		prompt.setTextColor(prompt.getTextColors().getDefaultColor());
		prompt.setText(message);
		((TextView) findViewById(R.id.title)).setText(title);

		findViewById(R.id.yes).setOnClickListener(this);
		findViewById(R.id.no).setOnClickListener(this);
		// The context must implement View.OnTouchListener, or this cast throws ClassCastException.
		findViewById(R.id.yes).setOnTouchListener((View.OnTouchListener) context);
		findViewById(R.id.no).setOnTouchListener((View.OnTouchListener) context);
		
		setCancelable(true);
	}
	
	public Dialog(final Context context, final boolean createNoButton, final int titleId, final int messageId)
	{
		this(context, createNoButton, context.getText(titleId), context.getText(messageId));
	}
	
	public Dialog(final Context context, final boolean createNoButton, final CharSequence message)
	{
		// The app name only satisfies the main constructor; the title view is hidden right after.
		this(context, createNoButton, ((App)context.getApplicationContext()).name(), message);
		findViewById(R.id.title).setVisibility(View.GONE);
		findViewById(R.id.no).setVisibility(View.GONE);
		// With the no button gone, the yes button's container gets weight 1 in the button row.
		final TextView yes = ((TextView)findViewById(R.id.yes));
		yes.setText(android.R.string.ok);
		((LinearLayout.LayoutParams)((LinearLayout) yes.getParent()).getLayoutParams()).weight = 1f;
		((TextView) findViewById(R.id.prompt)).setGravity(Gravity.CENTER);
	}

	public Dialog(final Context context, final boolean createNoButton, final int resID)
	{
		this(context, createNoButton, context.getText(resID));
	}

	/**
	 * Message comes first and title second here. When a caller passes two Strings, Java picks this
	 * overload over the CharSequence one because it is more specific, so the first String becomes
	 * the message.
	 */
	public Dialog(Context context, boolean createNoButton, CharSequence message, String title) 
	{
		this(context, createNoButton, message);
		final TextView titleView = ((TextView) findViewById(R.id.title));
		titleView.setGravity(Gravity.CENTER);
		// Undoes the hiding done by the message-only constructor and adds an 8 dp gap below the
		// title, e.g. 16 px at density 2.
		titleView.setVisibility(View.VISIBLE);
		titleView.setText(title);
		((LinearLayout.LayoutParams)(titleView.getLayoutParams())).bottomMargin = (int)(8 * context.getResources().getDisplayMetrics().density);
		((LinearLayout.LayoutParams)(((TextView) findViewById(R.id.prompt)).getLayoutParams())).gravity = Gravity.LEFT;
		((TextView) findViewById(R.id.prompt)).setGravity(Gravity.LEFT);
	}
	
	public void setTag(Object tag)
	{
		this.tag = tag;
	}
	
	public Object getTag()
	{
		return tag;
	}
	
	public void setYesListener(final DialogInterface.OnClickListener listener)
	{
		yes = listener;
	}
	
	public void setYesListener(final View.OnClickListener listener)
	{
		yes = listener;
	}
	
	public void setNoListener(final DialogInterface.OnClickListener listener)
	{
		no = listener;
		// The message constructors hide the no button, so setting a no listener shows it again.
		findViewById(R.id.no).setVisibility(View.VISIBLE);
	}

	public void setNoListener(final View.OnClickListener listener)
	{
		no = listener;
		findViewById(R.id.no).setVisibility(View.VISIBLE);
	}

	public void setDismissAfterClick(final boolean dismissAfterClick)
	{
		this.dismissAfterClick = dismissAfterClick;
	}
	
	@Override
	public void onClick(final View view)
	{
		final Object listener;
		final int which;
		
		// Any view other than yes, including the no button, is treated as the negative choice.
		if(view.getId() == R.id.yes)
		{
			listener = yes;
			which = Dialog.BUTTON_POSITIVE;
		}else
		{
			listener = no;
			which = Dialog.BUTTON_NEGATIVE;
		}
		
		if(listener instanceof DialogInterface.OnClickListener)
		{
			((DialogInterface.OnClickListener) listener).onClick(this, which);
		}else if(listener instanceof View.OnClickListener)
		{
			// Copying the tag onto the clicked view lets a shared View listener tell which dialog
			// the click came from through view.getTag().
			if(tag != null)
				view.setTag(tag);
			
			((View.OnClickListener) listener).onClick(view);
		}
		
		// Dismissal runs after the listener, so a listener can still read the dialog's views
		// before it closes.
		if(dismissAfterClick)
			dismiss();
	}
	
	@Override
	public void show() 
	{
		// Any RuntimeException from showing is caught and ignored; the caller carries on and the
		// dialog does not appear.
		try 
		{
			super.show();
		}catch (RuntimeException e) { }
	}
}
