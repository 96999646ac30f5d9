// Stand-in for Google Play Games: a signed-in player (none exist here).
package com.google.android.gms.games;

public interface Player {
}
