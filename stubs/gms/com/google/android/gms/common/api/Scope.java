// Stand-in for Google Play services' OAuth scope (see GoogleSignIn): accepted and not used.
package com.google.android.gms.common.api;

public final class Scope {
    public Scope(String scopeUri) { }
}
