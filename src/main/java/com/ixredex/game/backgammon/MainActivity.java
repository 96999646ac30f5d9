/*
 * Shows the main menu and routes its buttons. onCreate sizes and animates each menu tile and keeps
 * the premium entry hidden until the shop reports in. Between onStart and onStop the activity
 * listens to the shop, showing the shop and premium tiles only while the full version is not owned
 * and the shop is available. Clicks either open an activity or run an action in place. Leaving is
 * confirmed by a dialog, and share results come back through onActivityResult for logging and
 * cleanup.
 */
package com.ixredex.game.backgammon;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.appinvite.AppInviteInvitation;
import com.ixredex.TypefaceInflater;
import com.ixredex.app.Shop;
import com.ixredex.app.ShopListener;
import com.ixredex.app.SocialMedia;
import com.ixredex.game.backgammon.dialog.Dialog;
import com.ixredex.game.backgammon.dialog.ShareDialog;
import com.ixredex.game.backgammon.dialog.Tutorial;
import com.ixredex.game.backgammon.util.Achievement;
import com.ixredex.game.backgammon.util.Analytics;

import java.io.File;

public final class MainActivity extends com.ixredex.game.backgammon.Activity implements ShopListener, View.OnClickListener {
	
	private transient Shop 	shop;
	private transient App	app;
	/**
	 * Kept so shopRefresh can show or hide these tiles later.
	 */
	private	transient	View	shopButton;
	private	transient	View	premiumButton;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		shop	= (app = (App)getApplication()).shop();
		
		setContentView(R.layout.main);
		getSupportActionBar().hide();
		
		animate(R.id.play, R.drawable.button_play_offline, R.string.Play, 0);
		animate(R.id.statistics, R.drawable.button_statistics, R.string.Statistics, 1);
		animate(R.id.settings, R.drawable.button_settings, R.string.Options, 2);
		animate(R.id.info, R.drawable.button_info, R.string.contact_and_help, 3);
		
		shopButton	  = animate(R.id.shop, R.drawable.button_shop, R.string.Shop, 4);
		// The share tile appears only when SocialMedia reports a share app.
		setVisible(R.id.share, new SocialMedia(this).hasShareApp());
		setVisible(R.id.games, true);
		// Premium starts hidden; shopRefresh decides whether it appears.
		premiumButton = setVisible(R.id.premium, false);

		Tutorial.TAVLA.show(this);
	}
	
	private View setVisible(final int id, final boolean visible) {
		return setVisible(findViewById(id), visible);
	}
	
	/**
	 * Hidden views lose their click and touch listeners and use GONE, so they take no space in the
	 * layout.
	 */
	private View setVisible(final View view, final boolean visible) {
		view.setOnClickListener(visible ? this : null);
		view.setOnTouchListener(visible ? this : null);
		view.setVisibility(visible ? View.VISIBLE : View.GONE);
		return view;
	}
	
	private View animate(final int id, final int drawableId, final int textId, final int count) {
		View		view			= setVisible(id, true);
		
		clearBackgroundOnStop(view, drawableId);
		
		// Adapt text size
		TextView	text			= (TextView)view.findViewById(R.id.name);
		text.setText(textId);
		// Shrinks the label to 90 percent of its layout size, e.g. 20 px becomes 18 px.
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, text.getTextSize() * 0.9f);
		
		// Calculate button sizes
		ViewGroup		buttonHolder	= (ViewGroup)findViewById(R.id.main_button_holder);
		DisplayMetrics	metrics			= getResources().getDisplayMetrics();
		// This is each tile's share of the longer screen side after padding, e.g. 1920 px with no
		// padding over 8 children gives 240 px.
		final float 	yGap			= (float)(Math.max(metrics.widthPixels, metrics.heightPixels) - buttonHolder.getPaddingLeft() - buttonHolder.getPaddingRight() - buttonHolder.getPaddingStart() - buttonHolder.getPaddingEnd()) / buttonHolder.getChildCount();
		// Keeps tiles at a 363:737 width-to-height ratio, capped at 825/1080 of the shorter side;
		// with 1080 px and a 240 px gap the cap is 825 and the gap allows 240 × 737 / 363 ≈ 487,
		// so height is 487.
		final float 	height			= Math.min(Math.min(metrics.widthPixels, metrics.heightPixels) * 825f / 1080, (yGap * 737f) / 363f);
		// Width follows from the same ratio, e.g. 487 × 363 / 737 ≈ 240.
		final float 	width			= (height * 363f) / 737f;
		ViewGroup.MarginLayoutParams	lp				= (ViewGroup.MarginLayoutParams)view.getLayoutParams();
		// Margins are subtracted so a tile plus its margins fits the computed width.
		lp.width	= Math.round(width	- lp.getMarginStart() - lp.getMarginEnd());
		lp.height	= Math.round(height);
		
		// Animate
		AnimationSet	animation	= new AnimationSet(true);
		animation.setInterpolator(this, android.R.interpolator.decelerate_quad);
		// Scales from double size down to normal around the tile's centre while fading in.
		animation.addAnimation(new ScaleAnimation(2, 1, 2, 1, (width - lp.getMarginStart() - lp.getMarginEnd()) / 2, height / 2));
		animation.addAnimation(new AlphaAnimation(0, 1));
		animation.setDuration(1000);
		// Tiles enter one after another, 100 ms apart after a 400 ms delay, e.g. the shop tile
		// (count 4) starts at 800 ms.
		animation.setStartOffset(400 + count * 100);
		view.startAnimation(animation);
		
		return view;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with the removal in onStop, so shop refreshes reach only a started activity.
		shop.addShopListener(this);
	}
	
	@Override
	protected void onStop() {
		shop.removeShopListener(this);
		super.onStop();
	}
	
	@Override public void shopRefresh(final Shop shopValue) {
		boolean fullVersion = Product.FULL_VERSION.enabled();
		// Both tiles follow the same rule: visible only while the full version is not enabled and
		// the shop reports itself available.
		setVisible(shopButton,	!fullVersion	&& shopValue.available());
		setVisible(premiumButton,	!fullVersion	&& shopValue.available());
	}

	@Override
	public void onClick(final View view) {
		Class<?>	activityClass = null;
		
		// Only the activity cases set activityClass; games, share and premium act directly and
		// leave it null, so no intent is started.
		switch (view.getId()) {
			case R.id.play : activityClass = PlayOfflineActivity.class;
				break;
			
			case R.id.statistics : activityClass = UserStatisticsOverviewActivity.class;
				break;
			
			case R.id.info : activityClass = AboutActivity.class;
				break;
			
			case R.id.settings : activityClass = MainPreferenceActivity.class;
				break;
			
			case R.id.games :
				Analytics.OPEN_MENU_ITEM(Analytics.Screen.Games);
				Achievement.showAchievements();
				break;
			
			case R.id.share :
				Analytics.OPEN_MENU_ITEM(Analytics.Screen.Share);
				openShareIntent();
				break;
			
			case R.id.shop :
				activityClass = ProductListActivity.class;
				break;
			
			case R.id.premium :
				Analytics.OPEN_MENU_ITEM(Analytics.Screen.PremiumVersion);
				premiumPopup(this);
				break;
		}
		Intent	intent	= null;
		if (activityClass != null)
			intent	= new Intent(this, activityClass);
		
		if (intent != null)
			try {
				startActivity(intent);
			} catch (final ActivityNotFoundException ignored) {
				// Unlikely
			}
	}
	
	/**
	 * Leaving the main menu always asks first, and only the yes button calls the real finish;
	 * default back handling, which calls finish, goes through this too.
	 */
	@Override public void finish() {
		final Dialog	dialog	= new Dialog(this, false, R.string.lib_quit, R.string.lib_really_quit);
		((LinearLayout.LayoutParams)dialog.findViewById(R.id.prompt).getLayoutParams()).weight	= 1;
		((LinearLayout.LayoutParams)dialog.findViewById(R.id.prompt).getLayoutParams()).gravity	= Gravity.BOTTOM;
		dialog.setYesListener(new View.OnClickListener() { @Override public void onClick(final View view) {
			dialog.dismiss();
			MainActivity.super.finish();
		}});
		dialog.show();
	}
	
	private void openShareIntent() {
		// The invitation carries the app's share URL as deep link and is handed to ShareDialog
		// with the same message text.
		Intent	intent	= new AppInviteInvitation.IntentBuilder(getString(R.string.Backgammon_Gold))
				.setMessage(getString(R.string.I_love_playing_Backgammon_Join_me))
				.setDeepLink(Uri.parse(app.getShareUrl()))
				.setCallToActionText(getString(R.string.Play))
				.build();
		new ShareDialog(this, R.string.Recommend_Backgammon_Gold_to_your_friends_, getString(R.string.I_love_playing_Backgammon_Join_me), null, intent).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each share target's request code is logged as OK or Cancelled; the generic image share
		// also deletes the PNG kept in the external cache under the app's name.
		switch (requestCode) {
			case ShareDialog.REQUEST_CODE_OTHER: // image share
				Analytics.SHARE("Unknown", resultCode == Activity.RESULT_OK ? Analytics.Result.OK : Analytics.Result.Cancelled);
				new File(getExternalCacheDir(), app.name() + ".png").delete();
				break;
			case ShareDialog.REQUEST_CODE_FACEBOOK: // facebook share intent
				Analytics.SHARE("Facebook", resultCode == Activity.RESULT_OK ? Analytics.Result.OK : Analytics.Result.Cancelled);
				break;
			case ShareDialog.REQUEST_CODE_GOOGLE: // google share intent
				Analytics.SHARE("Google", resultCode == Activity.RESULT_OK ? Analytics.Result.OK : Analytics.Result.Cancelled);
				break;
			case ShareDialog.REQUEST_CODE_WHATSAPP: // whatsapp share intent
				Analytics.SHARE("WhatsApp", resultCode == Activity.RESULT_OK ? Analytics.Result.OK : Analytics.Result.Cancelled);
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The activity serves as touch listener for both buttons and as context for the purchase.
	 */
	public static void premiumPopup(final MainActivity activity) {
			final android.app.Dialog		premiumDialog	= new android.app.Dialog(activity);
			new TypefaceInflater(premiumDialog).setTypeface("Play-Bold.ttf");
			// Fullscreen flags and a transparent background let the premium layout fill the screen
			// without a dialog frame.
			premiumDialog.getWindow().setFlags((WindowManager.LayoutParams.FLAG_FULLSCREEN), WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// requestWindowFeature must come before setContentView, so this order is required.
			premiumDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			premiumDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			premiumDialog.setContentView(R.layout.premium);
			premiumDialog.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					premiumDialog.dismiss();
					// Dismisses first, so the purchase flow starts with the popup gone.
					Product.FULL_VERSION.buy(activity);
				}
			});
			premiumDialog.findViewById(R.id.yes).setOnTouchListener(activity);
			premiumDialog.findViewById(R.id.no)	.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					premiumDialog.dismiss();
				}
			});
			premiumDialog.findViewById(R.id.no)	.setOnTouchListener(activity);
			premiumDialog.show();
	}
}
