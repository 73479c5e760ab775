// Stand-in for Google Play services' Api (play-services-base): names an API and its options type.
package com.google.android.gms.common.api;

public final class Api<O> {
}
