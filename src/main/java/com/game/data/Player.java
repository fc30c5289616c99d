/*
 * One player in one room: account profile, connection flags, per-player game flags and its own
 * state machine. It reaches its client through MainServer's send calls and is found from its
 * session through the session manager. destroy unlinks it from both room maps and the session
 * manager, and can also free its seat in Redis.
 */
package com.game.data;

import com.game.Global;
import com.game.MainServer;
import com.game.state.StateMachine;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.permanent.data.Session;

public class Player {
    public static class Hp {
        public long cur_hp;
    }

    public int playerid;
    public Room room;
    public String session_key;
    public Session sender;
    public boolean isConnect, isReload, isDestroy, entrust, manualAutoCard, xi_pai, spectator;
    public String nick, portrait, sex, ip, gps_pos;
    /**
     * dismissState holds this player's answer in a dismiss vote: 0 none, 1 agree, 2 refuse.
     */
    public int seat, dismissState;
    public Hp hp = new Hp();
    public ITObject entrustData;
    public StateMachine<Player> stateMachine = new StateMachine<>(this);

    public Player(int playerid, Room room, String session_key) {
        this.playerid = playerid;
        this.room = room;
        this.session_key = session_key;
    }

    /**
     * Registering with the session manager lets MainServer map later commands from this session to
     * this player.
     */
    public void setSender(Session sender) {
        this.sender = sender;
        isConnect = true;
        Global.sessionMgr.putPlayer(sender, this);
    }

    public void response(ITObject data, int gid, int result) {
        // Responses are sent whether or not isConnect is set, unlike events.
        MainServer.instance.sendResponse(gid, result, data, sender);
    }

    public void sendEvent(String cmd, ITObject param) {
        // Events for an offline player are dropped, not kept for later.
        if (isConnect) {
            MainServer.instance.sendEvent(cmd, param, sender);
        }
    }

    public ITObject getInfo() {
        ITObject info = TObject.newInstance();
        info.putInt("aid", playerid);
        info.putInt("seat", seat);
        info.putUtfString("nick", nick);
        info.putUtfString("portrait", portrait);
        info.putUtfString("sex", sex);
        info.putBoolean("online", isConnect);
        return info;
    }

    public void setEntrustData(ITObject params) {
        entrustData = params;
    }

    public void exitEntrust() {
        entrust = false;
        manualAutoCard = false;
        Global.gameCtr.cancelEntrust(this);
    }

    public void destroy(boolean delSeat) {
        // The two-argument remove only drops an entry that still maps to this object, so a newer
        // Player holding the same id or seat is kept.
        room.playerMapById.remove(playerid, this);
        room.playerMapBySeat.remove(seat, this);
        Global.sessionMgr.deleteSession(sender);
        isDestroy = true;
        if (delSeat) {
            // With delSeat, the room's seat field is also removed from Redis; for example, seat 2
            // clears seat2.
            Global.gameCtr.delRoomSeat(session_key, room.room_key);
            Redis.use().hdel(room.room_key, "seat" + seat);
        }
    }
}
