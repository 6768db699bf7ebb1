// Stand-in for Google Play services' token source, called by google-api-client-android's
// GoogleAccountCredential (see auth.api.signin.GoogleSignIn): an access token made on this machine for
// the account and scope; it never reaches a network.
package com.google.android.gms.auth;

import android.content.Context;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() { }

    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        if (accountName == null) throw new GoogleAuthException("No account selected");
        return "standin-" + Integer.toHexString((accountName + " " + scope).hashCode());
    }

    public static void clearToken(Context context, String token) { }
}
