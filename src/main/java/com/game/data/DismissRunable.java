/*
 * Runs one room's vote on dismissing it. askDismiss opens the vote and a 120-second timer, and
 * responseDismiss records each answer. The vote ends through stop when someone refuses, or through
 * dismiss when everyone agrees or the timer fires; dismiss saves the results and moves the room to
 * the destroy state. The timer thread only enqueues dismiss on the room's queue, so the vote's
 * state is read and written from the room thread.
 */
package com.game.data;

import com.game.Global;
import com.game.room.state.RoomDestoryGameState;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class DismissRunable {
    private static final int TIME = 120;
    /**
     * One scheduler thread is shared by every room's timeout.
     */
    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private final Room room;
    /**
     * Non-null only while a vote is open, so it doubles as the open flag.
     */
    private Player askPlayer;
    private long endTime;
    private ScheduledFuture<?> task;

    public DismissRunable(Room room) {
        this.room = room;
    }

    public void askDismiss(Player owner, int gid) {
        // A second request while a vote is open is ignored.
        if (askPlayer != null) {
            return;
        }
        askPlayer = owner;
        for (Player player : room.playerMapById.values()) {
            // The asker counts as agreeing (1); every other player starts unanswered (0).
            player.dismissState = player == owner ? 1 : 0;
        }
        endTime = System.currentTimeMillis() + TIME * 1000L;
        // When the timer fires, the room is dismissed even if some players never answered.
        task = timer.schedule(() -> room.enqueueRunnable(this::dismiss), TIME, TimeUnit.SECONDS);
        Global.gameCtr.dismissRoom(owner, null, new ArrayList<>(room.playerMapById.values()), TIME);
    }

    public void responseDismiss(Player owner, boolean agree) {
        if (askPlayer == null) {
            return;
        }
        // dismissState values: 0 means no answer, 1 agree, 2 refuse.
        owner.dismissState = agree ? 1 : 2;
        if (!agree) {
            stop();
            Global.gameCtr.dismisRoomFail(room);
        } else if (room.playerMapById.values().stream().allMatch(p -> p.dismissState == 1)) {
            dismiss();
        } else {
            reload(null);
        }
    }

    public void reload(Player player) {
        if (askPlayer != null) {
            // Remaining seconds are truncated; for example, 45.6 seconds left are sent as 45.
            Global.gameCtr.dismissRoom(askPlayer, player, new ArrayList<>(room.playerMapById.values()), (int) ((endTime - System.currentTimeMillis()) / 1000));
        }
    }

    private void dismiss() {
        // Guards against a timer that was already queued when stop cancelled it.
        if (askPlayer != null) {
            stop();
            room.saveMilitaryTotal(true);
            room.stateMachine.changeState(Global.getState(RoomDestoryGameState.class));
        }
    }

    public void stop() {
        // Clearing askPlayer first turns any timer-queued dismiss into a no-op.
        askPlayer = null;
        if (task != null) {
            task.cancel(false);
        }
    }
}
