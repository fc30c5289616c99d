/*
 * Decides when a waiting room starts its next round. The room must have status 0 and every seated
 * player must be ready. It then starts on a ready once all seats are filled, or on start_game with
 * at least two players seated. Starting sets status 1, increments round, and writes both values to
 * Redis.
 */
package com.game.room.state;

import com.game.data.Room;
import com.game.player.state.PlayerReadyState;
import com.game.state.StateBase;
import com.taurus.core.entity.ITObject;
import com.taurus.core.plugin.redis.Redis;

public class RoomInitState extends StateBase<Room> {
    @Override
    public void execute(Room owner, String cmd, int gid, ITObject params) {
        int seated = owner.playerMapBySeat.size();
        boolean allReady = owner.playerMapBySeat.values().stream().allMatch(p -> p.stateMachine.curState instanceof PlayerReadyState);
        // Example: with 3 seats and 2 ready players, ready does nothing, while start_game starts
        // the round.
        if (owner.status == 0 && allReady && (cmd.equals("ready") && seated == owner.maxPlayers || cmd.equals("start_game") && seated >= 2)) {
            owner.status = 1;
            owner.round++;
            Redis.use().hset(owner.room_key, "status", "1");
            Redis.use().hset(owner.room_key, "round", String.valueOf(owner.round));
        }
    }
}
