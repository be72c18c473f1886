// Stand-in for Play Games Services' PlayGames: the signed-in player is the one a caller puts on the
// device; server auth codes are issued to that player and remembered in memory.
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

public class PlayGames {
    private static Player devicePlayer;
    private static final Map<String, Player> serverAuthCodes = new HashMap<>();

    /** Puts the player signed in to Play Games on the device; a null playerId signs out. */
    public static void setDevicePlayer(String playerId, String displayName) {
        devicePlayer = playerId == null ? null : new Player(playerId, displayName);
    }

    /** For the Firebase Auth stand-in: the player a server auth code was issued to. */
    public static Player playerOfServerAuthCode(String serverAuthCode) {
        return serverAuthCodes.get(serverAuthCode);
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient();
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient();
    }

    static boolean isSignedIn() {
        return devicePlayer != null;
    }

    static String issueServerAuthCode(Player player) {
        String code = "4/" + UUID.randomUUID();
        serverAuthCodes.put(code, player);
        return code;
    }

    static <T> Task<T> withPlayer(Function<Player, T> answer) {
        if (devicePlayer == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "No player is signed in.")));
        }
        return Tasks.forResult(answer.apply(devicePlayer));
    }
}
