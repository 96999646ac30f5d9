// Stand-in for androidx.appcompat's AppCompatActivity: a plain Activity whose support action bar wraps the framework one.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

	private ActionBar supportActionBar;

	/**
	 * Returns null when the theme has no action bar.
	 */
	public ActionBar getSupportActionBar() {
		final android.app.ActionBar bar = getActionBar();
		if (bar == null) {
			return null;
		}
		if (supportActionBar == null || supportActionBar.bar != bar) {
			supportActionBar = new ActionBar(bar);
		}
		return supportActionBar;
	}
}
