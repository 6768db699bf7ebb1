// Stand-in for Google Play services' Google sign-in (a sign-in service, not rebuilt): it keeps the
// signed-in account's email in the app's preferences and never reaches a network. The account comes from
// the answer to the sign-in intent (AccountManager.KEY_ACCOUNT_NAME), given by whoever plays the chooser.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    static final String PREFS = "google_sign_in_standin";
    static final String KEY_EMAIL = "email";
    private static Context appContext;

    private GoogleSignIn() { }

    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        appContext = context.getApplicationContext();
        return new GoogleSignInClient(appContext);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String email = prefs(context).getString(KEY_EMAIL, null);
        return email == null ? null : new GoogleSignInAccount(email);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (email == null || appContext == null) {
            return Task.failed(new IllegalStateException("Sign-in was cancelled"));
        }
        prefs(appContext).edit().putString(KEY_EMAIL, email).apply();
        return Task.succeeded(new GoogleSignInAccount(email));
    }
}
