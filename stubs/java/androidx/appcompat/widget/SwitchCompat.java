// Stand-in for androidx.appcompat's SwitchCompat: the framework Switch under the support name.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

public class SwitchCompat extends Switch {

	public SwitchCompat(final Context context) {
		super(context);
	}

	public SwitchCompat(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
}
