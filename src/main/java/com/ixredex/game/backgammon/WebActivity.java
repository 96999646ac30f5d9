/*
 * Opens in-app web pages for help, FAQ and the legal documents. Help and FAQ load bundled asset
 * pages chosen by the device language. The legal texts are fetched through AGBClient first; the
 * activity starts only when a document URL arrives, and an error dialog shows on failure. Every
 * route ends in start, which puts the title resource and URL into the intent that onCreate reads
 * back.
 */
package com.ixredex.game.backgammon;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.ixredex.agb.AGBClient;
import com.ixredex.agb.AGBDocument;
import com.ixredex.agb.AGBType;
import com.ixredex.game.backgammon.dialog.Dialog;

import java.util.Locale;

public final class WebActivity extends Activity 
{
	private static final String EXTRA_TITLE_ID = "com.ixredex.game.backgammon.intent.extra.TITLE_ID";

	public static void startHelp(final Context context)
	{
		startFaqOrHelp(context, R.string.Help, "help");
	}
	
	public static void startFaq(final Context context)
	{
		startFaqOrHelp(context, R.string.FAQ, "faq");
	}
	
	public static void startPrivacyPolicy(final Context context)
	{
		startAgb(context, R.string.Privacy_Policy, AGBType.PRIVACY);
	}

	public static void startLegalNotice(final Context context)
	{
		startAgb(context, R.string.Legal_Notice, AGBType.IMPRESSUM);
	}

	public static void startTermsOfUse(final Context context)
	{
		startAgb(context, R.string.Terms_of_Use, AGBType.AGB);
	}

	private static void startFaqOrHelp(final Context context, final int resID, final String file)
	{
		// The asset path ends in the bare language code of the default locale, e.g. help/de on a
		// German device.
		start(context, resID, "file:///android_asset/" + file + "/" + Locale.getDefault().getLanguage());	
	}
	
	private static void startAgb(final Context context, final int resID, final AGBType agbType)
	{
		// The listener runs later, so context must still be able to start an activity or show a
		// dialog when the result comes.
		AGBClient.getDocument(context, agbType, new AGBClient.GetDocumentListener() 
		{
			@Override
			public void failure(Exception e) 
			{
				new Dialog(context, false, R.string.Server_Unreachable_Are_you_connected_to_the_internet).show();
			}
			
			@Override
			public void completion(AGBDocument document, boolean fromCache) 
			{
				// The CSS rule makes body text white, to suit the transparent WebView background
				// set in onCreate.
				WebActivity.start(context, resID, document.getTranslatedContentUrl("body{color:white}"));
			}
		});
	}
	
	private static void start(Context context, int titleId, String url)
	{
		// The faq flag is true only for the FAQ title; the title id travels too, so onCreate can
		// set the action bar without knowing which page it shows.
		context.startActivity(new Intent(context, WebActivity.class)
			.putExtra(EXTRA_TITLE_ID, titleId)
			.putExtra("faq", titleId == R.string.FAQ)
			.setData(Uri.parse(url)));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web);
		
		final Intent intent = getIntent();
		
		WebView webView = (WebView) findViewById(R.id.web);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setStandardFontFamily("sans-serif");
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.loadUrl(intent.getDataString());
	
		// If the extra is absent, 0 is passed as the title id.
		setActionbar(intent.getIntExtra(EXTRA_TITLE_ID, 0));
	}
}
