// Stand-in for Firebase Auth's AuthCredential: a provider and the id the provider gives the account.
package com.google.firebase.auth;

public class AuthCredential {
    final String provider;
    final String providerUid;
    final String displayName;
    final String email;

    AuthCredential(String provider, String providerUid, String displayName, String email) {
        this.provider = provider;
        this.providerUid = providerUid;
        this.displayName = displayName;
        this.email = email;
    }
}
