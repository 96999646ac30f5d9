/*
 * Callback a host activity implements to receive the gate's outcome and arguments.
 */
package com.ixredex.parentalgate;

import android.os.Bundle;

public interface ParentalGateListener {
    public abstract void parentalGatePassed(boolean isPassed, Bundle optionalArguments);
}
