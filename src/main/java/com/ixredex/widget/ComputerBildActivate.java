/*
 * Lets the user enter and redeem an unlock code against a web service, using layout and view ids
 * chosen by the caller. Callers build the start intent with getIntent(). onCreate() reads those
 * extras back, loads the service's configuration in the background and starts a self-reposting
 * run() loop on the main handler, which enables the button only when a code is typed and the
 * configuration is active. Pressing the button or the keyboard action stops that loop, sends the
 * code and swaps in a result message. A second press finishes the activity, returning CB_SUCCESS
 * with RESULT_OK only after a successful redeem.
 */
package com.ixredex.widget;

import static com.ixredex.Utils.BACKGROUND_HANDLER;
import static com.ixredex.Utils.MAIN_HANDLER;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.ixredex.R;
import com.ixredex.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public class ComputerBildActivate extends Activity implements TextView.OnEditorActionListener, View.OnClickListener, Runnable {
	public static final int CB_ACTIVITY = 1241;
	public static final String CB_SUCCESS = "cb_success";
	private static final String REDEEM_URL = "http://codes.example";
    private int viewId;
	private int descriptionId;
	private int buttonId;
	private int codeId;
	private transient TextView button;
	private transient TextView codeView;
	private transient View spinner;
	private boolean success;
	private CBConfig config;
	private int progressBarId;
	private String appIdentifier;
    private boolean orientationPortrait;

	/**
	 * Packs the layout id, the ids of the description, button, code field and progress bar inside
	 * it, the app identifier and the orientation under the keys that getCBParams() reads back.
	 */
	public static Intent getIntent(Context context, int viewId, int descriptionId, int buttonId, int codeId, int progressBarId, String appIdentifier, boolean orientationPortrait) {
		Intent intent = new Intent(context, ComputerBildActivate.class);
        intent.putExtra("viewId", viewId);
		intent.putExtra("cbmessage", descriptionId);
		intent.putExtra("button", buttonId);
		intent.putExtra("codefield", codeId);
		intent.putExtra("progressBar", progressBarId);
		intent.putExtra("app_identifier", appIdentifier);
        intent.putExtra("orientation", orientationPortrait);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Extras must be read first, because setContentView() and every findViewById() below use
        // the ids they carry.
        getCBParams();
        setOrientation(orientationPortrait);
        setContentView(viewId);
        button = (TextView) findViewById(buttonId);
        button.setOnClickListener(this);
		// Starts the main-thread loop before codeView is set and while config is still null, so
		// this first pass can only disable the button, and does so with the instant animation.
		run();
		codeView = (TextView) findViewById(codeId);
		codeView.setOnEditorActionListener(this);
		pullConfig();
	}

    private void setOrientation(boolean orientationPortrait) {
        if (!orientationPortrait) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Throws if the activity was started without extras, so it must be started with an intent from
     * getIntent().
     */
    public void getCBParams(){
        Bundle extras = getIntent().getExtras();
        viewId = extras.getInt("viewId");
        descriptionId = extras.getInt("cbmessage");
        buttonId = extras.getInt("button");
        codeId = extras.getInt("codefield");
        appIdentifier = extras.getString("app_identifier");
        progressBarId = extras.getInt("progressBar");
        orientationPortrait = extras.getBoolean("orientation");
    }

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Any editor action, such as the keyboard's done key, behaves like a button press.
		onClick(button);
		return true;
	}

	@Override
	public void onClick(View v) {
		// spinner doubles as the state flag: null means the code has not been sent yet; once it is
		// set, the button acts as a close button.
		if (spinner == null) {
			button.setVisibility(View.INVISIBLE);
			// Ends the enable/disable loop so it no longer changes the button while the request
			// runs.
			MAIN_HANDLER.removeCallbacks(this);
			codeView.setEnabled(false);
			spinner = findViewById(progressBarId);
			spinner.setVisibility(View.VISIBLE);
			// With spinner now set, run() takes its second branch: from the background thread it
			// reposts itself to the main thread, which hides the spinner and shows the result
			// text.
			BACKGROUND_HANDLER.post(this);
			validate(((EditText) findViewById(codeId)).getText().toString());
		} else {
			finish();
		}
	}

	@Override
	public void finish() {
		if (success) {
			Intent result = new Intent();
			result.putExtra(CB_SUCCESS, true);
			setResult(RESULT_OK, result);
		}
		else {
			setResult(RESULT_CANCELED);
		}
		super.finish();
	}

	@Override
	public void run() {
		// button is cleared in onDestroy(), which ends the loop.
		if (button != null) {
			if (spinner == null) {
				final boolean isEnabled = Utils.printable(codeView) && config != null && config.isActive();
				if (button.isEnabled() != isEnabled) {
					button.setEnabled(isEnabled);
					button.startAnimation(AnimationUtils.loadAnimation(this, isEnabled ? R.anim.enable : codeView != null ? R.anim.disable : R.anim.disable_instantly));
				}
				// Reposts itself, so the button state is checked again on every pass of the main
				// message loop until onClick() removes it.
				MAIN_HANDLER.post(this);
			} else {
				if (Looper.myLooper() != Looper.getMainLooper()) {
					MAIN_HANDLER.post(this);
				} else {
						spinner.setVisibility(View.INVISIBLE);
					setSuccesssLayout();
				}
			}
		}
	}

	private void setSuccesssLayout(){
		final TextView description = (TextView) findViewById(descriptionId);
		if (success) {
			description.setText("Der Freischalt-Code wurde erfolgreich aktiviert.");
		} else {
			description.setText("Der Freischalt-Code konnte leider nicht erfolgreich aktiviert werden.");
		}
		button.setText("OK");
		button.setVisibility(View.VISIBLE);
	}

	private void pullConfig(){
		BACKGROUND_HANDLER.post(new Runnable() {
			@Override
			public void run() {
				try {
					final URL url = new URL(REDEEM_URL + "/api/info?os=android&app_identifier=" + appIdentifier);
					Log.d("cbact",url.toExternalForm());
					final HttpURLConnection con = (HttpURLConnection) url.openConnection();
					con.setRequestMethod("GET");
					Log.d("cbact", "Response Code : " + con.getResponseCode());
					BufferedReader in = new BufferedReader(
							new InputStreamReader(con.getInputStream()));
					String inputLine;
					StringBuffer response = new StringBuffer();

					while ((inputLine = in.readLine()) != null) {
						response.append(inputLine);
					}
					in.close();

					in.close();
					Gson gson = new Gson();
					// If the body does not parse, the exception is logged, config stays null and
					// the button stays disabled.
					config = gson.fromJson(response.toString(), CBConfig.class);

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							TextView description = (TextView) findViewById(descriptionId);
							description.setText(config.getDescription());
						}
					});


				} catch (MalformedURLException e) {
					Log.e("cbact",e.getMessage());
				} catch (IOException e) {
					Log.e("cbact",e.getMessage());
				} catch (JsonSyntaxException e) {
					Log.e("cbact",e.getMessage());
				}
			}
		});
	}

	private void validate(final String code) {
		BACKGROUND_HANDLER.post(new Runnable() {
			@Override
			public void run() {
				try {
					// The code is URL-encoded so any characters the user typed survive in the
					// query string.
					final URL url = new URL(REDEEM_URL + "/api/redeem?os=android&app_identifier=" + appIdentifier + "&code=" + URLEncoder.encode(code, "UTF-8"));
					final HttpURLConnection con = (HttpURLConnection) url.openConnection();
					con.setRequestMethod("POST");

					Log.d("cbact", "Response Code : " + con.getResponseCode());

					BufferedReader in = new BufferedReader(
							new InputStreamReader(con.getInputStream()));
					String inputLine;
					StringBuffer response = new StringBuffer();

					while ((inputLine = in.readLine()) != null) {
						response.append(inputLine);
					}
					in.close();
					// Any body containing "ok" anywhere counts as success; otherwise, and on any
					// IOException, success stays false and no message is set here.
					if (response.toString().contains("ok")) {
						success = true;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								setSuccesssLayout();
							}
						});
					}

				} catch (IOException e) {
				}
			}
		});
	}

	public static class CBConfig {
		@SerializedName("active")
		private boolean active;

		@SerializedName("description")
		private String description;

		@SerializedName("redeem_ids")
		private List<String> shopIds;

		@SerializedName("app_identifier")
		private String appIdentifier;

		@SerializedName("name")
		private String name;

		public boolean isActive() {
			return active;
		}

		public String getDescription() {
			return description;
		}

		public List<String> getShopIds() {
			return shopIds;
		}

		@Override
		public String toString() {
			return "CBConfig{" +
					"active=" + active +
					", description='" + description + '\'' +
					", shopIds=" + shopIds +
					", appIdentifier='" + appIdentifier + '\'' +
					", name='" + name + '\'' +
					'}';
		}
	}

	@Override
	protected void onDestroy() {
		// Makes any pending run() return at its first check, stopping the loop once the activity
		// is gone.
		button = null;
		super.onDestroy();
	}
}
