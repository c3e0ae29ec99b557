// Stands in for Google Identity Services' AuthorizationRequest and its builder.
package com.google.android.gms.auth.api.identity;

import com.google.android.gms.common.api.Scope;

import java.util.List;

public class AuthorizationRequest {
    List<Scope> requestedScopes;

    /**
     * Gives the request itself, not the library's AuthorizationRequest.Builder.
     */
    public static AuthorizationRequest builder() {
        return new AuthorizationRequest();
    }

    public AuthorizationRequest setRequestedScopes(List<Scope> requestedScopes) {
        this.requestedScopes = requestedScopes;
        return this;
    }

    public AuthorizationRequest build() {
        return this;
    }
}
