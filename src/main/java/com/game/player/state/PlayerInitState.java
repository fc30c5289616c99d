/*
 * Handles commands from a player who is not ready yet. ready and entrust tell the controller and
 * then let the room check whether the game can start; ready_and_xipai does the same after a
 * shuffle request. xi_pai records a shuffle request once, and exit_room leaves the room. Other
 * commands are ignored.
 */
package com.game.player.state;

import com.game.Global;
import com.game.data.Player;
import com.game.state.StateBase;
import com.taurus.core.entity.ITObject;

public class PlayerInitState extends StateBase<Player> {
    @Override
    public void execute(Player owner, String cmd, int gid, ITObject params) {
        switch (cmd) {
            case "ready":
            case "entrust":
                Global.gameCtr.ready(owner);
                // The room counts a player only if that player's state machine is in
                // PlayerReadyState, so this check relies on the controller call just before it.
                owner.room.stateMachine.execute("ready", gid, params);
                break;
            case "ready_and_xipai":
                Global.gameCtr.readyAndXipai(owner);
                owner.room.stateMachine.execute("ready", gid, params);
                break;
            case "xi_pai":
                // A repeated xi_pai writes to Redis only once.
                if (!owner.xi_pai) {
                    owner.xi_pai = true;
                    owner.room.redisUpdateXiPaiPlayer(owner);
                }
                break;
            case "exit_room":
                Global.gameCtr.exitRoom(owner, gid, false);
                break;
        }
    }
}
