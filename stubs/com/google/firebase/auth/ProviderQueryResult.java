// Stand-in for Firebase Auth: the providers of the account that has an e-mail.
package com.google.firebase.auth;

import java.util.List;

public class ProviderQueryResult {

    private final List<String> providers;

    ProviderQueryResult(List<String> providers) {
        this.providers = providers;
    }

    public List<String> getProviders() {
        return providers;
    }
}
