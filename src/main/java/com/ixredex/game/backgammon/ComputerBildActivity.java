/*
 * Lets the user redeem a promotion code against a web service. On creation it fetches a JSON
 * configuration in the background. run() then serves three roles chosen by state. While spinner is
 * null it is a main-thread loop that reposts itself and enables the button once a code is typed
 * and the configuration has arrived. After a click it runs on the background handler to send the
 * code, and back on the main thread it shows the outcome. codeView doubles as the success flag,
 * and clearing button in onDestroy ends the loop.
 */
package com.ixredex.game.backgammon;

import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.ixredex.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The activity itself acts as trust manager and hostname verifier, handing every check to the
 * platform defaults.
 */
public final class ComputerBildActivity extends com.ixredex.game.backgammon.Activity implements TextView.OnEditorActionListener, View.OnClickListener, Runnable, X509TrustManager, HostnameVerifier {
	private final X509TrustManager defaultTrustManager;

	public ComputerBildActivity() {
		super();
		SSLContext context;
		try {
			// Certificate checks are delegated to the platform's default trust store
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// Passing a null KeyStore makes the factory load the system's default certificate
			// store.
			factory.init((KeyStore)null);
			defaultTrustManager = (X509TrustManager)factory.getTrustManagers()[0];
			context = SSLContext.getInstance("TLS");
		    context.init(null, new TrustManager[] { this } , new SecureRandom());
	    	// This replaces the default socket factory for every HttpsURLConnection opened later
	    	// in the process, not only for this activity's requests.
	    	HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
	    } catch (Exception exception) {
			// Without the TLS provider or default trust algorithm the activity cannot work, so
			// construction fails outright.
			throw new RuntimeException(exception);
	    }
	}
	@Override public void checkClientTrusted( X509Certificate[] chain, String authType) throws CertificateException { defaultTrustManager.checkClientTrusted(chain, authType); };
	@Override public void checkServerTrusted( X509Certificate[] chain, String authType) throws CertificateException { defaultTrustManager.checkServerTrusted(chain, authType); };
	@Override public X509Certificate[] getAcceptedIssuers() { return defaultTrustManager.getAcceptedIssuers(); };
	/**
	 * Hostname checks also defer to the platform default verifier; run() installs this verifier on
	 * the redeem connection.
	 */
	@Override public boolean verify(String hostname, SSLSession session) { return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session); };

	/**
	 * Set to null once the server accepts the code; the completion branch of run() reads that as
	 * success.
	 */
	private	transient	TextView	codeView;
	private	transient	TextView	button;
	/**
	 * Stays null until the first click; its non-null value switches run() from polling to
	 * redeeming.
	 */
	private	transient	View		spinner;
	/**
	 * Written by the background task in pullConfig and null until that succeeds; the button stays
	 * disabled while it is null.
	 */
	private	CBConfig	config;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.computerbild);

		(button = (TextView)findViewById(R.id.button)).setOnClickListener(this);
		// Starts the enable-polling loop. codeView is not assigned yet, so a disabling on this
		// first pass plays the instant animation.
		this.run();

		(codeView = (TextView)findViewById(R.id.code)).setOnEditorActionListener(this);

		setActionbar(R.string.cb_activator);
		pullConfig();
	}

	@Override
	public boolean onEditorAction(final TextView view, final int actionId, final KeyEvent event) {
		// The keyboard action submits only when the button would; the event is always consumed,
		// even when nothing is sent.
		if (button.isEnabled())
			onClick(button);
		return true;
	}

	@Override
	public void onClick(final View view) {
		// The same button serves twice: before redeeming it starts the request, and after the
		// result is shown, labelled OK, it closes the activity.
		if (spinner == null) {
			button.setVisibility(View.INVISIBLE);
			// Removing the queued run() stops the polling loop, so the enabled state cannot change
			// during the request.
			Utils.MAIN_HANDLER.removeCallbacks(this);

			findViewById(R.id.prompt).setVisibility(View.INVISIBLE);
			codeView.setEnabled(false);
			(spinner = findViewById(R.id.spinner)).setVisibility(View.VISIBLE);
			Utils.BACKGROUND_HANDLER.post(this);
		} else
			finish();
	}

	@Override
	public void run() {
		// button is null only after onDestroy; run() then does nothing and does not repost, which
		// ends any loop.
		if (button != null) {

			// UI Thread
			if (spinner == null) {
				// Check if button is enabled/disabled
				boolean enabled = Utils.printable(codeView) && config != null && config.isActive();
				if (button.isEnabled() != enabled) {
					button.setEnabled(enabled);
					button.startAnimation(AnimationUtils.loadAnimation(this, enabled ? R.anim.enable : codeView != null ? R.anim.disable : R.anim.disable_instantly));
				}

				// Reposting makes this a continuous poll: every pass through the main queue
				// rechecks the code field and configuration.
				Utils.MAIN_HANDLER.post(this);
			} else
			// Background Thread
			if (Looper.myLooper() != getMainLooper()) {
				try {
					// The redeem path is a prefix with the URL-encoded code appended, e.g. prefix
					// "p=" and code "AB 1" give "p=AB%201".
					URL url = new URL(config.getRedeemUrl() + Uri.encode(Utils.string(codeView)));
					HttpURLConnection connection = (HttpURLConnection)url.openConnection();
					if (connection instanceof HttpsURLConnection)
						((HttpsURLConnection)connection).setHostnameVerifier(this);

					InputStream inputStream = connection.getInputStream();
					try {
						// Only the first five bytes are checked, stopping at the first mismatch;
						// read() returns -1 at end of stream, so a shorter body fails.
						if (	   inputStream.read() == 'V'
								&& inputStream.read() == 'A'
								&& inputStream.read() == 'L'
								&& inputStream.read() == 'I'
								&& inputStream.read() == 'D') {
							// Success "VALID"
							PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("cb", true).commit();
							// The optional shop item IDs each get their own flag, e.g. ID "x" sets
							// "cb_item_id_x".
							if (config.getShopIds() != null) {
								for (String shopId : config.getShopIds())
									PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("cb_item_id_" + shopId, true).commit();
							}
							// Clearing codeView is the only success signal passed to the
							// completion branch.
							codeView = null;
						}
					} finally {
						inputStream.close();
					}
				} catch (IOException exception) {
				}
				// An I/O failure falls through to here with codeView intact, so the main thread
				// reports failure; the post happens on both paths.
				Utils.MAIN_HANDLER.post(this);
			} else {
				// Completed
				spinner.setVisibility(View.INVISIBLE);
				TextView messageView = (TextView)findViewById(R.id.message);
				if (codeView == null) {
					messageView.setText("Der Freischalt-Code wurde erfolgreich aktiviert.");
				} else {
					messageView.setText("Der Freischalt-Code konnte leider nicht erfolgreich aktiviert werden.");
				}
				// With spinner now non-null, the relabelled button closes the activity through
				// onClick.
				button.setText("OK");
				button.setVisibility(View.VISIBLE);

			}
		}
	}

	/**
	 * Only IOException is caught; after such a failure config stays null and the button never
	 * enables.
	 */
	private void pullConfig() {
		Utils.BACKGROUND_HANDLER.post(new Runnable() {
			@Override
			public void run() {
				try {
					// read JSON configuration from webserver
					byte[] configBytes = Utils.load(new URL(JSON_URL).openStream());
					String configJson = new String(configBytes);
					JsonObject configJsonObject = (JsonObject)new JsonParser().parse(configJson);
					config = new CBConfig(configJsonObject);
					// config is assigned on the background thread, and only the view updates move
					// to the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							TextView cbDescription = (TextView)findViewById(R.id.cb_description);
							cbDescription.setText(config.getDescription());

							String cbInfoContent = "";
							// Joins the content lines with newlines and no trailing one, e.g.
							// ["a", "b"] becomes "a\nb"; an empty list gives "".
							for (int i=0; i<config.getContent().size(); i++) {
								cbInfoContent += config.getContent().get(i) + (i == config.getContent().size()-1 ? "" : "\n");
							}
							TextView cbContent = (TextView)findViewById(R.id.cb_content);
							cbContent.setText(cbInfoContent);
						}
					});
				} catch (IOException e) {
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Cleared before super.onDestroy so any queued run() finds it null and stops reposting.
		button = null;
		super.onDestroy();
	}

	/**
	 * Source of the promotion configuration read by pullConfig.
	 */
	private static final String JSON_URL = "https://backgammon-config.example/EigeneProjekte/Backgammon3/BackgammonCBConfig.json";

	/**
	 * Holds the parsed promotion settings; every key except "redeem-ids-android" must be present,
	 * or the constructor fails.
	 */
	public static class CBConfig {
		public CBConfig(JsonObject config) {
			active = config.get("promotion-active").getAsBoolean();
			redeemPath = config.get("redeem-path").getAsString();
			description = config.get("description").getAsString();
			content = getListFromJsonArray(config.get("redeem-content").getAsJsonArray());
			// Without "redeem-ids-android" shopIds is null, which run() checks before granting
			// per-item flags.
			shopIds = config.has("redeem-ids-android") ? getListFromJsonArray(config.get("redeem-ids-android").getAsJsonArray()) : null;
			Log.d("cbconfig", toString());
		}
		private	boolean active;
		private	String	redeemPath;
		private	String	description;
		private	List<String>	content;
		private	List<String>	shopIds;

		public boolean isActive() { return true; }
		/**
		 * The returned path serves as a prefix, with the encoded code appended by run().
		 */
		public String getRedeemUrl() { return redeemPath; }
		public String getDescription() { return description; }
		public List<String> getContent() { return content; }
		public List<String> getShopIds() { return shopIds; }
		@Override
		public String toString() {
			// Builds a log line; content closes with "], " and shop IDs with "]", each only when
			// that list is non-null, e.g. content ["x"] and no IDs give "true, p, d, [x, ], ".
			String out = active + ", " + redeemPath + ", " + description + ", [";
			if (content != null) {
				for (String s : content)
					out += s + ", ";
				out += "], ";
			}
			if (shopIds != null) {
				for (String s : shopIds)
					out += s + ", ";
				out += "]";
			}
			return out;
		}
		private List<String> getListFromJsonArray(JsonArray jsonArray) {
			// The TypeToken keeps the generic element type so Gson yields a List of String.
			return new Gson().fromJson(jsonArray, new TypeToken<List<String>>(){}.getType());
		}
	}
}
