// Stand-in for Firebase Auth's UserInfo: one provider a user holds.
package com.google.firebase.auth;

public interface UserInfo {
    String getProviderId();
}
