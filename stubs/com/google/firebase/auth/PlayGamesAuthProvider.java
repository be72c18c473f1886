// Stand-in for Firebase Auth's PlayGamesAuthProvider: a credential for the player a Play Games
// server auth code was issued to.
package com.google.firebase.auth;

import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.Player;

public class PlayGamesAuthProvider {
    public static AuthCredential getCredential(String serverAuthCode) {
        Player player = PlayGames.playerOfServerAuthCode(serverAuthCode);
        return new AuthCredential("playgames.google.com", player.getPlayerId(), player.getDisplayName(), null);
    }
}
