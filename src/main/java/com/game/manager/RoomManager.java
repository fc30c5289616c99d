/*
 * Handles a client's request to join a Redis-backed game room, and dismisses rooms. joinRoom finds
 * the session hash, reads its room key and locks that key with a RedisLock. While holding the lock
 * it checks the room's Redis hash, then finds or builds the in-memory Room. The join itself is
 * queued on the room's runnable queue, so it may run after the lock is released.
 */
package com.game.manager;

import com.game.Global;
import com.game.MainServer;
import com.game.data.JoinRoomData;
import com.game.data.Room;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.plugin.redis.RedisLock;
import com.taurus.core.util.StringUtil;
import com.taurus.permanent.data.Session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.Jedis;

public class RoomManager {
    //保存桌子roomid对象
    public ConcurrentHashMap<String, Room> tableMap = new ConcurrentHashMap();

    public void joinRoom(Session sender, String session_key, int gid, String gps_pos) {
        Jedis jedis = Redis.use().getJedis();
        try {
            if (!jedis.exists(session_key)) {
                // A key that already starts with "robot_" is reused as it is, so the prefix is
                // never doubled. If neither form exists in Redis, the client gets code 2.
                String robotSessionKey = session_key.startsWith("robot_") ? session_key : "robot_" + session_key;
                if (!jedis.exists(robotSessionKey)) {
                    MainServer.instance.sendResponse(gid, 2, null, sender);
                    return;
                }
                session_key = robotSessionKey;
            }
            String room_key = jedis.hget(session_key, "room");
            if (StringUtil.isEmpty(room_key)) {
                MainServer.instance.sendResponse(gid, 11, null, sender);
                return;
            }
            Map<String, String> room_map = null;
            RedisLock lock = new RedisLock(room_key, jedis);
            lock.lock();
            try {
                room_map = jedis.hgetAll(room_key);
                if (room_map.size() == 0) {
                    lock.unlock(false);
                    MainServer.instance.sendResponse(gid, 80, null, sender);
                    return;
                }
                String status = room_map.get("status");
                // A missing status field, or status 2 or 3, is refused with code 80. An empty hash
                // for the room key gets the same code.
                if (status == null || Integer.parseInt(status) == 2 || Integer.parseInt(status) == 3) {
                    lock.unlock(false);
                    MainServer.instance.sendResponse(gid, 80, null, sender);
                    return;
                }
                Room room = Global.roomMgr.tableMap.get(room_key.replace("room:", ""));
                // A room seen for the first time is built from the Redis hash and cached in
                // tableMap. Its players are then loaded from Redis.
                if (room == null) {
                    room = MainServer.instance.newRoom(room_key.replace("room:", ""), room_map);

                    Global.roomMgr.tableMap.put(room_key.replace("room:", ""), room);
                    room.loadRedisPlayer();
                }
                if (!room.isActive()) {
                    room.start();
                }
                // RedisLock releases the lock in the finally below, after the join task is queued
                // but not after it runs.
                sender.setHashId(session_key);
                JoinRoomData jrd = new JoinRoomData();
                jrd.room = room;
                jrd.session_key = session_key;
                jrd.sender = sender;
                jrd.gps_pos = gps_pos;
                // A copy is needed because session_key may be reassigned above, and the anonymous
                // Runnable can only capture an effectively final variable.
                String finalSession_key = session_key;
                // Any nonzero result from gameCtr.joinRoom is sent back as the response code. An
                // exception is logged and answered with 500.
                room.enqueueRunnable(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            int result = Global.gameCtr.joinRoom(jrd, gid);
                            if (result != 0) {
                                MainServer.instance.sendResponse(gid, result, null, sender);
                            }
                            Global.logger.info(finalSession_key + " join [" + jrd.room.room_key + "]!");
                        } catch (Exception e) {
                            Global.logger.error(e);
                            MainServer.instance.sendResponse(gid, 500, null, sender);
                        }
                    }
                });
            } finally {
                lock.unlock(false);
            }
        } finally {
            jedis.close();
        }
    }

    //解散房间
    public void dismissRoom(String roomid, boolean sendEvt) {
        Room room = tableMap.get(roomid);
        // Uses the "group1_db0" pool, not joinRoom's default pool. roomid must be the stripped key
        // under which tableMap holds the room.
        Jedis jedis = Redis.use("group1_db0").getJedis();
        RedisLock lock = new RedisLock(room.room_key, jedis);
        try {
            lock.lock();
            room.destroy(sendEvt);
            tableMap.remove(roomid);
        } finally {
            lock.unlock();
        }
    }

}
