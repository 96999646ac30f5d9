// Stand-in for androidx.appcompat's ActionBar: passes each call on to the framework action bar.
package androidx.appcompat.app;

import android.graphics.drawable.Drawable;
import android.view.View;

public class ActionBar {

	public static final int DISPLAY_SHOW_CUSTOM = android.app.ActionBar.DISPLAY_SHOW_CUSTOM;

	final android.app.ActionBar bar;

	ActionBar(final android.app.ActionBar bar) {
		this.bar = bar;
	}

	public void setDisplayOptions(final int options) {
		bar.setDisplayOptions(options);
	}

	public void setCustomView(final View view) {
		bar.setCustomView(view);
	}

	public void setDisplayHomeAsUpEnabled(final boolean showHomeAsUp) {
		bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	public void setBackgroundDrawable(final Drawable drawable) {
		bar.setBackgroundDrawable(drawable);
	}

	public void show() {
		bar.show();
	}

	public void hide() {
		bar.hide();
	}
}
