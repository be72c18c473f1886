// Stand-in for Firebase Auth's GoogleAuthProvider: a credential for the Google account named by the
// "sub" of a Google ID token (an unsigned JWT).
package com.google.firebase.auth;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class GoogleAuthProvider {
    public static AuthCredential getCredential(String idToken, String accessToken) {
        String payload = new String(Base64.getUrlDecoder().decode(idToken.split("\\.")[1]), StandardCharsets.UTF_8);
        JsonObject claims = JsonParser.parseString(payload).getAsJsonObject();
        return new AuthCredential("google.com", claims.get("sub").getAsString(), text(claims.get("name")), text(claims.get("email")));
    }

    private static String text(JsonElement claim) {
        return claim == null || claim.isJsonNull() ? null : claim.getAsString();
    }
}
