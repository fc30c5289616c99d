/*
 * Starts the socket server and routes each incoming command to the GameController method whose
 * ActionKey carries that command. A command marked validate 1 runs straight away on the calling
 * thread with (session, params, gid). Any other command needs a player registered for the session.
 * It is queued on that player's room executor, so these commands run one at a time per room and
 * receive the player as a fourth argument.
 */
package com.game;

import com.game.data.Player;
import com.game.data.Room;
import com.game.manager.RoomManager;
import com.game.manager.SessionManager;
import com.taurus.core.entity.ITObject;
import com.taurus.core.routes.ActionKey;
import com.taurus.permanent.SocketServer;
import com.taurus.permanent.data.Session;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class MainServer extends SocketServer {
    public static MainServer instance;
    /**
     * Maps each command string to its controller method. It is filled once in main, before start,
     * and only read afterwards.
     */
    private final Map<String, Method> actions = new HashMap<>();

    public static void main(String[] args) throws Exception {
        instance = new MainServer();
        Global.sessionMgr = new SessionManager();
        Global.roomMgr = new RoomManager();
        Global.gameCtr = new GameController();
        // getMethods returns only public methods, so an action must be public to be registered.
        for (Method m : GameController.class.getMethods()) {
            ActionKey key = m.getAnnotation(ActionKey.class);
            if (key != null) {
                instance.actions.put(key.value(), m);
            }
        }
        // The port comes from the game.port system property and defaults to 8701 when that is
        // unset.
        int port = Integer.getInteger("game.port", 8701);
        instance.start(port);
        Global.info("game server listening on {}", port);
    }

    protected void onRequest(Session sender, String cmd, ITObject params, int gid) {
        Method action = actions.get(cmd);
        if (action == null) {
            Global.warn("unknown cmd {}", cmd);
        } else if (action.getAnnotation(ActionKey.class).validate() == 1) {
            invoke(action, sender, params, gid);
        } else {
            Player owner = Global.sessionMgr.getPlayer(sender);
            if (owner == null) {
                Global.warn("cmd {} from a session with no player", cmd);
                return;
            }
            // The room must have been started; enqueueRunnable uses its executor directly.
            owner.room.enqueueRunnable(() -> invoke(action, sender, params, gid, owner));
        }
    }

    /**
     * Reflection errors and exceptions thrown inside the action are logged under the method name,
     * so they never propagate to the network thread or the room queue.
     */
    private void invoke(Method action, Object... args) {
        try {
            action.invoke(Global.gameCtr, args);
        } catch (Exception e) {
            Global.logger.error(action.getName(), e);
        }
    }

    protected void onDisconnect(Session sender) {
        Global.sessionMgr.disconnect(sender);
    }

    public Player newPlayer(int playerid, Room room, String session_key) {
        return new Player(playerid, room, session_key);
    }

    public Room newRoom(String roomid, Map<String, String> redis_room_map) {
        return new Room(roomid, redis_room_map);
    }
}
