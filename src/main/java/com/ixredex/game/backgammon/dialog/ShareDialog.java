/*
 * A share dialog built on the single-message form of Dialog. Its button row is rebuilt with an
 * icon tile for each available network, and the no button is relabelled to share through all
 * networks. Direct tiles start their intent with startActivityForResult, so results return to the
 * activity's onActivityResult under the request codes declared here. WhatsApp is added only after
 * the Google tile succeeds, and the all-networks button goes through SocialMedia.
 */
package com.ixredex.game.backgammon.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixredex.app.SocialMedia;
import com.ixredex.game.backgammon.App;
import com.ixredex.game.backgammon.R;

public class ShareDialog extends Dialog 
{
    /**
     * Codes returned to the calling activity's onActivityResult; of these, only the Google and
     * WhatsApp codes are used inside this dialog.
     */
    public static final int REQUEST_CODE_OTHER = 1;
	public static final int REQUEST_CODE_GOOGLE = 123;
	public static final int REQUEST_CODE_WHATSAPP = 124;
	public static final int REQUEST_CODE_FACEBOOK = 64213;
	private final Activity activity;
	
	public ShareDialog(final Activity activity, final int titleId, final String rawText, final View.OnClickListener shareFacebookTooltipListener, final Intent shareWithGoogle)
	{
		super(activity, false, titleId);
		this.activity = activity;
		
		final App app = (App) activity.getApplication();
		final ViewGroup layout = (ViewGroup) findViewById(R.id.yes).getParent();
		// Drops the row's first child before tiles are inserted ahead of the last two children.
		layout.removeViewAt(0);
		
		if(shareFacebookTooltipListener != null)
			addShareButton(layout, R.drawable.facebook, shareFacebookTooltipListener);
		
		// WhatsApp is offered only when the Google intent is non-null and resolves.
		if(addShareButton(layout, R.drawable.google, REQUEST_CODE_GOOGLE, shareWithGoogle))
		{
			final Intent shareWithWhatsApp = new Intent()
				.setAction(Intent.ACTION_SEND)
				.setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, rawText)
				.setPackage("com.whatsapp");
			
			addShareButton(layout, R.drawable.whats_app, REQUEST_CODE_WHATSAPP, shareWithWhatsApp);
		}
		
		((LinearLayout.LayoutParams)(findViewById(R.id.no)).getLayoutParams()).weight = layout.getChildCount() - 2;
		((TextView)findViewById(R.id.no)).setText(R.string.All_networks);
		setNoListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				// Sets a lax VM policy for the whole process before sharing, and it stays in
				// effect after the dialog closes.
				StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
				new SocialMedia(activity).shareIntent(activity, app.name(), app.getShareUrl(), R.mipmap.ic_launcher, rawText);
			}
		});
	}

	/**
	 * Returns false and adds nothing when the intent is null or no installed app can handle it.
	 */
	private boolean addShareButton(final ViewGroup parent, final int icon, final int requestCode, final Intent intent)
	{
		final boolean success = intent != null && intent.resolveActivity(activity.getPackageManager()) != null;
		
		if(success)
		{
			final View.OnClickListener listener = new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Tiles use their own listener rather than Dialog.onClick, so tapping one does
					// not dismiss the dialog.
					activity.startActivityForResult(intent, requestCode);
				}
			};
	
			addShareButton(parent, icon, listener);
		}
		
		return success;
	}

	private void addShareButton(final ViewGroup parent, final int icon, final View.OnClickListener listener)
	{
		final FrameLayout frame = new FrameLayout(activity);
		final ImageView imageView = new ImageView(activity);
		imageView.setImageResource(icon);
		frame.addView(imageView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		frame.setBackgroundColor(activity.getResources().getColor(R.color.white_transparent_3));
		frame.setOnClickListener(listener);
		((FrameLayout.LayoutParams) imageView.getLayoutParams()).gravity = Gravity.CENTER;
		// Each tile has zero width and weight 1 and is inserted before the last two children, so
		// tiles appear ahead of them in call order.
		parent.addView(frame, parent.getChildCount() - 2, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
	}
}
