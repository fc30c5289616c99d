/*
 * Builds an AccountBean from the Redis hash stored under a session key. Each field is copied as a
 * string, except id, which is parsed as an int.
 */
package com.data.cache;

import com.data.bean.AccountBean;
import com.taurus.core.plugin.redis.Redis;

import java.util.Map;

public class AccountCache {
    public static AccountBean getAccount(String session) {
        Map<String, String> map = Redis.use().hgetAll(session);
        AccountBean acc = new AccountBean();
        // A hash with no id field makes parseInt receive null and throw NumberFormatException.
        acc.id = Integer.parseInt(map.get("id"));
        acc.nick = map.get("nick");
        acc.portrait = map.get("portrait");
        acc.sex = map.get("sex");
        acc.ip = map.get("ip");
        return acc;
    }
}
