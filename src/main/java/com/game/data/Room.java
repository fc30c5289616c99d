/*
 * A game room rebuilt from its Redis hash. Settings are read in the constructor, players are kept
 * in maps by id and by seat, and room and player state machines drive the game. Commands for a
 * room run on a single-thread executor created by start and shut down by destroy, so tasks given
 * to enqueueRunnable run one after another. Seat changes, offline flags, shuffle requests, hp
 * deductions and results are written back to the room hash or to the group member hash.
 */
package com.game.data;

import com.data.bean.AccountBean;
import com.data.cache.AccountCache;
import com.data.cache.GroupMemberCache;
import com.game.GPSUtil;
import com.game.Global;
import com.game.MainServer;
import com.game.room.state.RoomInitState;
import com.game.state.StateMachine;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TArray;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.util.StringUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class Room {
    /**
     * room_key is "room:" plus roomid; for example, room 123 uses the hash room:123.
     */
    public String roomid, room_key;
    /**
     * isOpenGPSCheck and isOpenIPCheck look their flags up in this map on every call, rather than
     * keeping them in fields.
     */
    public Map<String, String> redis_room_map;
    /**
     * status is 0 while waiting, 1 once a game starts and 3 once destroyed, as the room states set
     * it. round counts the games started.
     */
    public int owner_id, maxPlayers, status, round, groupId;
    public boolean agent, openEntrust;
    public ITObject hpData;
    /**
     * addPlayer with onseat false fills only this map, so a player can be here without a seat.
     */
    public Map<Integer, Player> playerMapById = new ConcurrentHashMap<>();
    /**
     * Seat numbers start at 1.
     */
    public Map<Integer, Player> playerMapBySeat = new ConcurrentHashMap<>();
    public StateMachine<Room> stateMachine = new StateMachine<>(this);
    public DismissRunable dismissRunable = new DismissRunable(this);
    public Player join_player;
    /**
     * Null until start, and shut down by destroy; isActive is false in both cases.
     */
    private ExecutorService queue;

    public Room(String roomid, Map<String, String> redis_room_map) {
        this.roomid = roomid;
        this.room_key = "room:" + roomid;
        this.redis_room_map = redis_room_map;
        // Missing or empty fields read as 0; for example, no agent field means agent is false.
        owner_id = intValue("owner");
        maxPlayers = intValue("maxPlayers");
        status = intValue("status");
        round = intValue("round");
        groupId = intValue("group");
        agent = intValue("agent") == 1;
        openEntrust = intValue("entrust") == 1;
        String hp = redis_room_map.get("hpData");
        // hpData stays null when the room has no hp settings, so readers must check it for null.
        hpData = StringUtil.isEmpty(hp) ? null : new TObject(new JSONObject(hp));
        // Every room begins in the init state, waiting for players to get ready.
        stateMachine.changeState(Global.getState(RoomInitState.class));
    }

    private int intValue(String field) {
        String v = redis_room_map.get(field);
        // A non-numeric value throws NumberFormatException, from the constructor or from the check
        // methods.
        return StringUtil.isEmpty(v) ? 0 : Integer.parseInt(v);
    }

    public boolean isEntrust() {
        return openEntrust;
    }

    public boolean isOpenGPSCheck() {
        return intValue("gps_check") == 1;
    }

    public boolean isOpenIPCheck() {
        return intValue("ip_check") == 1;
    }

    public void start() {
        // Must run before enqueueRunnable; a later call replaces the executor.
        queue = Executors.newSingleThreadExecutor();
    }

    public boolean isActive() {
        return queue != null && !queue.isShutdown();
    }

    public void enqueueRunnable(Runnable task) {
        // Throws NullPointerException before start and RejectedExecutionException after destroy.
        queue.execute(task);
    }

    public void addPlayer(Player player, boolean reload, boolean onseat) {
        // A player already in the map under the same id is replaced.
        playerMapById.put(player.playerid, player);
        if (onseat) {
            // Takes the lowest free seat: with seats 1 and 3 taken, the player gets 2. Nothing
            // here limits the seat to maxPlayers.
            int seat = 1;
            while (playerMapBySeat.containsKey(seat)) {
                seat++;
            }
            player.seat = seat;
            playerMapBySeat.put(seat, player);
            // On reload the seat is already stored in Redis, so only the maps change.
            if (!reload) {
                Redis.use().hset(room_key, "seat" + seat, player.session_key);
                Redis.use().hset(player.session_key, "seat", String.valueOf(seat));
            }
        }
    }

    public void loadRedisPlayer() {
        // Rebuilds seated players from the fields seat1 to seatN. Each rebuilt player is marked
        // isReload and gets only id, nick and seat from the account, not portrait, sex or ip.
        for (int seat = 1; seat <= maxPlayers; seat++) {
            String session_key = redis_room_map.get("seat" + seat);
            if (StringUtil.isNotEmpty(session_key)) {
                // Each listed session hash must still exist and hold an id.
                AccountBean acc = AccountCache.getAccount(session_key);
                Player player = MainServer.instance.newPlayer(acc.id, this, session_key);
                player.nick = acc.nick;
                player.seat = seat;
                player.isReload = true;
                playerMapById.put(player.playerid, player);
                playerMapBySeat.put(seat, player);
            }
        }
    }

    public boolean checkGps(String gps_pos) {
        // True when some player with GPS on is less than 100 metres from the given position.
        // Players at 0,0 or with no position are skipped.
        return playerMapById.values().stream().anyMatch(p -> GPSUtil.isOpenGPS(p.gps_pos) && GPSUtil.distance(p.gps_pos, gps_pos) < 100);
    }

    public boolean checkIp(String ip) {
        // Exact string match: ip must be non-null, and a player whose ip is null never matches.
        return playerMapById.values().stream().anyMatch(p -> ip.equals(p.ip));
    }

    /**
     * Skips only the player whose id equals exceptId; sendEvent then skips players who are
     * offline.
     */
    public void broadCastToClient(int exceptId, String cmd, ITObject param) {
        for (Player player : playerMapById.values()) {
            if (player.playerid != exceptId) {
                player.sendEvent(cmd, param);
            }
        }
    }

    /**
     * playerData lists every player in playerMapById, seated or not.
     */
    public ITObject getRoomInfo() {
        ITObject info = TObject.newInstance();
        info.putUtfString("id", roomid);
        info.putInt("maxPlayers", maxPlayers);
        info.putInt("round", round);
        info.putInt("status", status);
        ITArray playerData = TArray.newInstance();
        for (Player player : playerMapById.values()) {
            playerData.addTObject(player.getInfo());
        }
        info.putTArray("playerData", playerData);
        return info;
    }

    public ITObject getReloadInfo(Player player) {
        ITObject info = TObject.newInstance();
        info.putInt("round", round);
        info.putBoolean("xi_pai", player.xi_pai);
        info.putBoolean("entrust", player.entrust);
        return info;
    }

    public boolean exitSeat(Player player) {
        // Removes the seat only if it still belongs to this player; the id map and Redis are left
        // unchanged.
        return playerMapBySeat.remove(player.seat, player);
    }

    public void updatePlayerOffline(Player player) {
        // offlineN is "1" while the player is disconnected and "0" otherwise; for example, seat 2
        // dropping sets offline2 to 1.
        Redis.use().hset(room_key, "offline" + player.seat, player.isConnect ? "0" : "1");
    }

    public void redisUpdateXiPaiPlayer(Player player) {
        Redis.use().hset(room_key, "xi_pai" + player.seat, "1");
    }

    public void redisUpdateAnchouPlayer(Player player) {
        // Takes anchou from both the Redis hp and the in-memory hp: with anchou 5, 100 becomes 95.
        // Zero, a negative value or no hpData changes nothing.
        int anchou = hpData == null ? 0 : hpData.getInt("anchou");
        if (anchou > 0) {
            Redis.use("group1_db10").hincrBy(GroupMemberCache.genKey(groupId, player.playerid), "hp", -anchou);
            player.hp.cur_hp -= anchou;
        }
    }

    /**
     * Writes one JSON record to the room's military field: the dismiss flag, the round, and each
     * player's aid, nick and current hp.
     */
    public void saveMilitaryTotal(boolean dismiss) {
        JSONArray list = new JSONArray();
        for (Player player : playerMapById.values()) {
            list.put(new JSONObject().put("aid", player.playerid).put("nick", player.nick).put("hp", player.hp.cur_hp));
        }
        Redis.use().hset(room_key, "military", new JSONObject().put("dismiss", dismiss).put("round", round).put("list", list).toString());
    }

    public void destroy(boolean sendEvt) {
        // Iterates over a copy, because each player's destroy removes that player from
        // playerMapById.
        for (Player player : new ArrayList<>(playerMapById.values())) {
            if (sendEvt) {
                // 3001 tells each client that the room is gone.
                player.sendEvent("3001", null);
            }
            player.destroy(true);
        }
        // Closes any open dismiss vote, so its timer cannot act on this room.
        dismissRunable.stop();
        // Tasks already queued still run; later enqueueRunnable calls are rejected.
        queue.shutdown();
    }
}
