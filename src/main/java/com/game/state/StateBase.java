/*
 * No-op default hooks: changeState calls exit and enter, and execute receives commands.
 */
package com.game.state;

import com.taurus.core.entity.ITObject;

public class StateBase<T> {
    public void enter(T owner) {
    }

    public void exit(T owner) {
    }

    public void execute(T owner, String cmd, int gid, ITObject params) {
    }

    public void reload(T owner) {
    }
}
