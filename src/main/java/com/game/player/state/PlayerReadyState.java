package com.game.player.state;

import com.game.data.Player;
import com.taurus.core.entity.ITObject;

// a ready player keeps only exit_room and xi_pai of the waiting state
public class PlayerReadyState extends PlayerInitState {
    @Override
    public void execute(Player owner, String cmd, int gid, ITObject params) {
        if (cmd.equals("exit_room") || cmd.equals("xi_pai")) {
            super.execute(owner, cmd, gid, params);
        }
    }
}
