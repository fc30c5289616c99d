/*
 * Keeps track of which Player belongs to each live client Session in a concurrent map, and turns a
 * dropped connection into a player state change. disconnect removes the mapping at once and passes
 * the rest to the player's room queue. There, the player's current sender is compared with the
 * dropped session, so a player who no longer holds that session is not marked offline.
 */
package com.game.manager;

import com.game.Global;
import com.game.data.Player;
import com.taurus.permanent.data.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class SessionManager {
    private ConcurrentMap<Session, Player> sessionMap = null;

    public SessionManager() {
        this.sessionMap = new ConcurrentHashMap<Session, Player>();
    }

    public Player getPlayer(Session session) {
        return sessionMap.get(session);
    }

    public void putPlayer(Session session, Player player) {
        sessionMap.put(session, player);
    }

    public Player deleteSession(Session session) {
        if (session == null) {
            return null;
        }
        // Clearing the hash id undoes the key that RoomManager.joinRoom set. A session with no
        // player returns null.
        session.setHashId(null);
        Player player = getPlayer(session);
        sessionMap.remove(session);
        return player;
    }

    public int size() {
        return this.sessionMap.size();
    }

    public List<Player> getPlayerList() {
        // Returns a copy, so callers can iterate over it or change it without touching the map.
        List<Player> list = new ArrayList<Player>();
        list.addAll(sessionMap.values());
        return list;
    }

    /**
     * Synchronized so only one disconnect runs at a time. The other methods here take no
     * lock.
     */
    public synchronized void disconnect(Session sender) {
        System.out.println("SessionManager.disconnect called for sender: " + sender);
        Player player = this.deleteSession(sender);
        
        if (player != null) {
            System.out.println("SessionManager.disconnect - Processing disconnection for player: " + player.nick + ", PlayerId: " + player.playerid);
            // The map entry is already gone when this task runs, so getPlayer on this session
            // returns null while the room handles the disconnect.
            player.room.enqueueRunnable(new Runnable() {
                public void run() {
                    // Check if player is still valid before updating connection state
                    if (player.isDestroy) {
                        System.out.println("SessionManager.disconnect - Player already destroyed: " + player.playerid);
                        // Player already destroyed, no need to update state
                        return;
                    }
                    
                    // Only account for disconnection if the player's sender matches the disconnecting sender
                    if (player.sender == sender) {
                        System.out.println("SessionManager.disconnect - Setting player to disconnected state: " + player.playerid);
                        // The sender check is by reference, so this update happens only when the
                        // player still holds exactly the dropped session.
                        player.isConnect = false;
                        Global.gameCtr.playerNetState(player);
                    } else {
                        System.out.println("SessionManager.disconnect - Sender mismatch, not updating connection state for player: " + player.playerid);
                    }
                }
            });
        } else {
            System.out.println("SessionManager.disconnect - No player found for sender: " + sender);
        }
    }
}
