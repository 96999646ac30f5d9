/*
 * Shows a short-lived screen that closes itself after 2000 ms, or earlier when onDestroyPrevious
 * is called, and then starts the Intent carried in its "wrapped" extra. The static list of pending
 * instances ensures that each instance finishes and starts its target only once.
 */
package com.ixredex.game.backgammon;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ixredex.Utils;

import java.util.ArrayList;
import java.util.List;

public class TransitionActivity extends Activity implements Runnable
{
    private static List<Runnable> pendingActivities = new ArrayList<Runnable>(3);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Finish after a short delay unless finished earlier

        TransitionActivity.pendingActivities.add(this);
        Utils.MAIN_HANDLER.postDelayed(this, 2000L);
    }

    public static void onDestroyPrevious()
    {
        // Iterate over a copy, run() removes the entry from the list
        for (Runnable pending : new ArrayList<Runnable>(TransitionActivity.pendingActivities))
        {
            pending.run();
        }
    }

    @Override
    public void run()
    {
        finish();
    }

    @Override
    public void finish()
    {
        // remove returns true only on the first call for this instance, so a delayed run after an
        // early finish, or a second finish, does nothing.
        if (TransitionActivity.pendingActivities.remove(this))
        {
            Utils.MAIN_HANDLER.removeCallbacks(this);

            super.finish();

            startActivity((Intent)getIntent().getParcelableExtra("wrapped"));
        }
    }

    public static Intent wrap(Context context, Intent intent)
    {
        return new Intent(context, TransitionActivity.class).putExtra("wrapped", intent);
    }
}
