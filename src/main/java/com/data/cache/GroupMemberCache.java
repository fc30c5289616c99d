/*
 * Builds the Redis key of a group member's hash; for example, group 1 and player 7 give gm:1:7.
 */
package com.data.cache;

public class GroupMemberCache {
    public static String genKey(int groupId, int playerid) {
        return "gm:" + groupId + ":" + playerid;
    }
}
