// Stand-in for the Taurus framework's Redis plugin: a cache per name "group1_db<n>", over a JedisPool
// on redis.host/redis.port and database n.
package com.taurus.core.plugin.redis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class Redis {
    private static final Map<String, Redis> caches = new ConcurrentHashMap<>();
    private final JedisPool pool;

    private Redis(String name) {
        JedisPoolConfig config = new JedisPoolConfig();
        config.setMaxTotal(64); // a join holds one connection while its room loads with another
        pool = new JedisPool(config, System.getProperty("redis.host", "localhost"),
                Integer.getInteger("redis.port", 6379), 2000, null, Integer.parseInt(name.substring(name.indexOf("_db") + 3)));
    }

    public static Redis use() {
        return use("group1_db0");
    }

    public static Redis use(String name) {
        return caches.computeIfAbsent(name, Redis::new);
    }

    public Jedis getJedis() {
        return pool.getResource();
    }

    public String hget(String key, String field) {
        try (Jedis jedis = getJedis()) { return jedis.hget(key, field); }
    }

    public void hset(String key, String field, String value) {
        try (Jedis jedis = getJedis()) { jedis.hset(key, field, value); }
    }

    public void hdel(String key, String field) {
        try (Jedis jedis = getJedis()) { jedis.hdel(key, field); }
    }

    public long hincrBy(String key, String field, long value) {
        try (Jedis jedis = getJedis()) { return jedis.hincrBy(key, field, value); }
    }

    public Map<String, String> hgetAll(String key) {
        try (Jedis jedis = getJedis()) { return jedis.hgetAll(key); }
    }
}
