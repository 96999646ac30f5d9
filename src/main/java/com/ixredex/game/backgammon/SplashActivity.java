/*
 * Decides at start-up whether to open MainActivity or show a message, keeping that decision in
 * launcher as either an Intent or a CharSequence. A device without OpenGL ES 2.0 gets the message
 * at once; otherwise the app's copy protection is triggered and reports back through
 * copyProtectionPassed or copyProtectionError. alarm carries out the decision, and dismissing the
 * message dialog ends the activity.
 */
package com.ixredex.game.backgammon;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.ixredex.Device;
import com.ixredex.app.CopyProtectedEntryPoint;
import com.ixredex.game.backgammon.dialog.Dialog;
import com.ixredex.game.backgammon.util.Analytics;

public final class SplashActivity extends Activity implements CopyProtectedEntryPoint, DialogInterface.OnDismissListener
{
    /**
     * Holds either the Intent to launch or the text to show; alarm tells them apart with
     * instanceof.
     */
    private Object launcher;

    private transient App app;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            getSupportActionBar().hide();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


        if (!Device.supportsOpenGLES20(this))
        {
            this.launcher = getText(R.string.device_not_supported);
            alarm();
        }
        else
        {
            this.app = (App)getApplication();

            this.app.copyProtection().trigger(this);
        }
        try {
            // app is only set on the OpenGL ES 2.0 path, so unsupported devices send no start
            // event.
            if (this.app != null) {
                Analytics.APP_STARTED(this);
            }
        }
        catch (SecurityException securityException) {}
    }

    @Override
    public void copyProtectionPassed()
    {
        this.launcher = new Intent(this, MainActivity.class);

        alarm();
    }

    @Override
    public void copyProtectionError(CharSequence message)
    {
        // The first message is kept; later errors neither replace it nor open another dialog.
        if (this.launcher == null)
        {
            this.launcher = message;

            alarm();
        }
    }

    public void alarm()
    {
        if (this.launcher instanceof Intent)
        {
            // On a false result the Intent is replaced by a text, so the dialog below shows that
            // text instead of launching.
            if (this.app.initBgblitzAndCplusplus())
            {
                // Launch on success!?!

                finish();
                startActivity((Intent)this.launcher);
                return;
            }
            else
            {
                this.launcher = "BGBlitz not installed. Disk full?";
            }
        }

        Dialog dialog = new Dialog(this, false, (CharSequence)this.launcher);

        dialog.setOnDismissListener(this);
        dialog.show();
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        finish();
    }

    @Override
    protected void onDestroy()
    {
        this.launcher = null;

        super.onDestroy();
    }
}
