/*
 * Reads a group member's hp from the group1_db10 Redis hash. A missing field counts as 0, and a
 * non-numeric value throws NumberFormatException.
 */
package com.game;

import com.data.cache.GroupMemberCache;
import com.taurus.core.plugin.redis.Redis;

public class Util {
    public static long readRedisHp(int groupId, int playerid) {
        String hp = Redis.use("group1_db10").hget(GroupMemberCache.genKey(groupId, playerid), "hp");
        return hp == null ? 0 : Long.parseLong(hp);
    }
}
