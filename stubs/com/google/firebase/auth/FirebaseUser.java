// Stand-in for Firebase Auth's FirebaseUser: an in-memory user whose ID token is an unsigned JWT
// listing the provider ids it holds.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FirebaseUser implements UserInfo {
    private final String uid = UUID.randomUUID().toString().replace("-", "");
    private final String displayName;
    private final String email;
    final Map<String, String> providers = new LinkedHashMap<>();

    FirebaseUser(AuthCredential credential) {
        displayName = credential.displayName;
        email = credential.email;
        providers.put(credential.provider, credential.providerUid);
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public String getProviderId() {
        return "firebase";
    }

    public List<? extends UserInfo> getProviderData() {
        List<UserInfo> data = new ArrayList<>();
        for (String provider : providers.keySet()) {
            data.add(() -> provider);
        }
        return data;
    }

    /**
     * forceRefresh is ignored; unlike Firebase's signed token, this is an unsigned JWT (alg none,
     * fixed ".sig" part) whose firebase.identities claim maps each held provider to its id.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        JsonObject identities = new JsonObject();
        providers.forEach((provider, providerUid) -> {
            JsonArray ids = new JsonArray();
            ids.add(providerUid);
            identities.add(provider, ids);
        });
        JsonObject firebase = new JsonObject();
        firebase.add("identities", identities);
        JsonObject payload = new JsonObject();
        payload.addProperty("sub", uid);
        payload.addProperty("user_id", uid);
        if (email != null) {
            payload.addProperty("email", email);
        }
        payload.add("firebase", firebase);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String token = b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8)) + ".sig";
        return Tasks.forResult(new GetTokenResult(token));
    }

    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        if (providers.containsKey(credential.provider)) {
            return Tasks.forException(new FirebaseAuthException("ERROR_PROVIDER_ALREADY_LINKED",
                    "User has already been linked to the given provider."));
        }
        // Firebase raises FirebaseAuthUserCollisionException here; this stub throws a plain
        // FirebaseAuthException with the same code.
        if (FirebaseAuth.getInstance().holderOf(credential) != null) {
            return Tasks.forException(new FirebaseAuthException("ERROR_CREDENTIAL_ALREADY_IN_USE",
                    "This credential is already associated with a different user account."));
        }
        providers.put(credential.provider, credential.providerUid);
        return Tasks.forResult(new AuthResult(this));
    }
}
