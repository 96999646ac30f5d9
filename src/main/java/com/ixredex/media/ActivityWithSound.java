/*
 * A base activity that keeps one shared Soundtrack for all its subclasses and pauses or resumes it
 * as the whole app leaves or regains the foreground. Static flags, shared by every instance, count
 * live activities and record whether the app is active, exiting, or switching between its own
 * screens. Each instance counts as active only while it is both resumed and focused. refreshActive
 * turns those changes into app-level pause and resume, using the flags set by
 * startActivityForResult and finish.
 */
package com.ixredex.media;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;

abstract public class ActivityWithSound extends Activity {

    private static int aliveActivities = 0;
    private static boolean appActive = true;
    private static boolean appAlive = false;
    private static boolean appExiting = false;
    private static boolean appSwitching = false;

	public static Soundtrack soundtrack;
	
    protected void onSoundtrackCreate() {
    	soundtrack = new Soundtrack(this);
    }

    protected void onSoundtrackDestroy() {
        soundtrack.close();
        soundtrack = null;
    }

    private boolean resumed = false;
    private boolean windowFocused = false;
    private boolean active = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // remember lifecycle
        
        aliveActivities++;

        // Only the first activity created while no soundtrack exists builds it; later activities
        // share the static instance.
        if (!appAlive) {
            appAlive = true;
            onSoundtrackCreate();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        refreshActive();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        refreshActive();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // remember focus

        windowFocused = hasFocus;
        // Losing focus while still resumed, as when a dialog covers the window, does not pause
        // sound; onPause recomputes the state later.
        if (resumed && !hasFocus) return;
 
        refreshActive();
    }

    private void refreshActive() {

        boolean isActive = resumed && windowFocused;
        if (active == isActive) return;
        active = isActive;
        
        // Deactivation pauses sound only when no switch or finish is pending. A pending switch
        // flag is consumed by exactly one deactivation.
        if (isActive) {

            // application gets the activity

            appExiting = false;
            if (appActive) {

                // do nothing

            } else {

                // application gets active

                appActive = true;

                // resume sounds
                
                soundtrack.resumeAll();
            }
        } else {
            // application becomes deactivated

            if (appSwitching) {

                // it's just activity change

                appSwitching = false;
                
            } else if (appExiting) {
                // do nothing
            } else {

                // it's application leaving

                appActive = false;

                // pause sounds
                soundtrack.pauseAll(true);
            }
        }
    }

    @Override
    protected void onDestroy() {

        // The soundtrack closes only when the last live activity is destroyed after finish set the
        // exiting flag.
        if (--aliveActivities == 0 && appExiting) {
            appAlive = false;
            onSoundtrackDestroy();
        }
        
        super.onDestroy();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        ComponentName afterName = intent.getComponent();
        // A short class name starting with '.' means the target lies in the component's own
        // package, which is treated as moving to another screen of this app.
        if (afterName != null && afterName.getShortClassName().charAt(0) == '.') {
            appSwitching = true;
            appExiting = false;
        }
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void finish() {

        if (!appSwitching) appExiting = true;

        super.finish();

    }

}
