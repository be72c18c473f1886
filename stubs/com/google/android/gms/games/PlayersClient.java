// Stand-in for Play Games Services' PlayersClient: answers with the player on the device.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;

public class PlayersClient {
    PlayersClient() {
    }

    public Task<String> getCurrentPlayerId() {
        return PlayGames.withPlayer(Player::getPlayerId);
    }

    public Task<Player> getCurrentPlayer() {
        return PlayGames.withPlayer(player -> player);
    }
}
