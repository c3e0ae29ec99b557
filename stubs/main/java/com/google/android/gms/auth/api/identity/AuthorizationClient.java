// Stands in for Google Identity Services' AuthorizationClient: asks for consent once, then grants a local token.
package com.google.android.gms.auth.api.identity;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;

public class AuthorizationClient {
    public static final String CONSENT_ACTION = "com.google.android.gms.auth.CONSENT";
    private static final String SCOPES = "scopes";
    private final Activity activity;
    private final SharedPreferences consent;

    AuthorizationClient(Activity activity) {
        this.activity = activity;
        consent = activity.getSharedPreferences("identity-standin", Context.MODE_PRIVATE);
    }

    private static String token(String account) {
        // The token is just "token-" plus the account name; Google issues an opaque OAuth access
        // token.
        return "token-" + account;
    }

    public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
        ArrayList<String> scopes = new ArrayList<>();
        for (Scope scope : request.requestedScopes) scopes.add(scope.getScopeUri());
        String account = consent.getString(AccountManager.KEY_ACCOUNT_NAME, null);
        if (account != null) {
            // Consent given once is kept in shared preferences and reused for any scopes, with no
            // expiry.
            return Tasks.forResult(new AuthorizationResult(token(account), scopes, null));
        }
        Intent ask = new Intent(CONSENT_ACTION).putStringArrayListExtra(SCOPES, scopes);
        PendingIntent pending = PendingIntent.getActivity(activity, 0, ask, PendingIntent.FLAG_IMMUTABLE);
        return Tasks.forResult(new AuthorizationResult(null, scopes, pending));
    }

    public AuthorizationResult getAuthorizationResultFromIntent(Intent data) throws ApiException {
        if (data == null) throw new ApiException("No consent result");
        String account = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (account == null) account = "local-user";
        ArrayList<String> scopes = data.getStringArrayListExtra(SCOPES);
        if (scopes == null) scopes = new ArrayList<>();
        consent.edit().putString(AccountManager.KEY_ACCOUNT_NAME, account).apply();
        return new AuthorizationResult(token(account), scopes, null);
    }
}
