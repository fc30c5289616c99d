/*
 * Process-wide static holders for the controller, the room and session managers, the game logger
 * and a cache of state objects. Each state class is instantiated once, by reflection through its
 * no-argument constructor. That one instance is then shared by every room or player that enters
 * the state, so a field on a state would be shared by all owners.
 */
package com.game;

import com.game.manager.RoomManager;
import com.game.manager.SessionManager;
import com.game.state.StateBase;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Global {
    public static GameController gameCtr;
    public static RoomManager roomMgr;
    public static SessionManager sessionMgr;
    public static final Logger logger = LogManager.getLogger("game");
    public static boolean loggerDebug = false;
    /**
     * Keyed by concrete state class; the concurrent map lets room threads ask for states at the
     * same time.
     */
    private static final Map<Class<?>, StateBase<?>> states = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T extends StateBase<?>> T getState(Class<T> cls) {
        // computeIfAbsent builds the instance on the first call and returns the same one on every
        // later call. A class whose constructor cannot be invoked surfaces as
        // IllegalStateException.
        return (T) states.computeIfAbsent(cls, c -> {
            try {
                return (StateBase<?>) c.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * The format uses log4j {} placeholders, filled in from args in order.
     */
    public static void info(String format, Object... args) {
        logger.info(format, args);
    }

    public static void warn(String format, Object... args) {
        logger.warn(format, args);
    }
}
