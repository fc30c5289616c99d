// Stand-in for the Taurus framework's Redis lock: a lock key set with NX and an expiry.
package com.taurus.core.plugin.redis;

import java.util.UUID;
import java.util.concurrent.locks.LockSupport;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

public class RedisLock {
    private final String key;
    private final String token = UUID.randomUUID().toString();
    private final Jedis jedis;

    public RedisLock(String key, Jedis jedis) {
        this.key = "lock:" + key;
        this.jedis = jedis;
    }

    public void lock() {
        while (jedis.set(key, token, SetParams.setParams().nx().px(30000)) == null) {
            LockSupport.parkNanos(5_000_000);
        }
    }

    public void unlock() {
        unlock(true);
    }

    public void unlock(boolean close) {
        if (token.equals(jedis.get(key))) {
            jedis.del(key);
        }
        if (close) {
            jedis.close();
        }
    }
}
