/*
 * On entry, marks the room destroyed with status 3, in memory and in Redis, then has the room
 * manager dismiss it and notify its players.
 */
package com.game.room.state;

import com.game.Global;
import com.game.data.Room;
import com.game.state.StateBase;
import com.taurus.core.plugin.redis.Redis;

public class RoomDestoryGameState extends StateBase<Room> {
    @Override
    public void enter(Room owner) {
        owner.status = 3;
        Redis.use().hset(owner.room_key, "status", "3");
        Global.roomMgr.dismissRoom(owner.roomid, true);
    }
}
