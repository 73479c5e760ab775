// Stand-in for Google Play services' OptionalPendingResult (play-services-base).
package com.google.android.gms.common.api;

public class OptionalPendingResult<R extends Result> extends PendingResult<R> {
    public OptionalPendingResult(R result) {
        super(result);
    }
}
