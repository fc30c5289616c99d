/*
 * Holds one owner's current state and forwards commands to it.
 */
package com.game.state;

import com.taurus.core.entity.ITObject;

public class StateMachine<T> {
    public T owner;
    public StateBase<T> curState;

    public StateMachine(T owner) {
        this.owner = owner;
    }

    /**
     * The old state's exit runs before curState changes, and the new state's enter runs after, so
     * enter already sees itself as current.
     */
    public void changeState(StateBase<T> state) {
        if (curState != null) {
            curState.exit(owner);
        }
        curState = state;
        state.enter(owner);
    }

    public void execute(String cmd, int gid, ITObject params) {
        // Commands sent before the first changeState are dropped.
        if (curState != null) {
            curState.execute(owner, cmd, gid, params);
        }
    }
}
