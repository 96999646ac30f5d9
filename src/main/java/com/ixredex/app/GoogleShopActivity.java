package com.ixredex.app;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

/**
 * Launches the intent sender passed in the extra "i" and hands the result
 * to the shop of the {@link Application}.
 */
public final class GoogleShopActivity extends Activity {
  /**
   * Forwards the pending intent from extra "i" to the system and passes its result back to the
   * shop.
   */
  @Override
  protected void onCreate(Bundle inState) {
    super.onCreate(inState);
    try {
      startIntentSenderForResult(
        (IntentSender)getIntent().getParcelableExtra("i"),
        0,
        new Intent(),
        0, 0, 0
      );
    } catch (IntentSender.SendIntentException e) {
      finish();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    ((IShop)((Application)getApplication()).shop())
    .onActivityResult(requestCode, resultCode, data);
    // Finishes after every result, so each launch handles exactly one purchase flow.
    finish();
  }
}
