// Stand-in for Google Play services' PendingResult (play-services-base): the stand-in APIs answer
// at once, so the result is already there.
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }

    /**
     * Ignores the timeout and never blocks.
     */
    public R await(long time, TimeUnit units) {
        return result;
    }
}
