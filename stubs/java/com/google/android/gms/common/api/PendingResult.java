// Stand-in for Google Play services: a result that arrives later through a callback.
package com.google.android.gms.common.api;

public interface PendingResult<R> {
	void setResultCallback(ResultCallback<R> callback);
}
