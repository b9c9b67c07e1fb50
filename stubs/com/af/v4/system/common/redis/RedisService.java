// 替身: af-v4 的 RedisService, 经 Jedis 连接真实的 redis-server (系统属性 redis.host / redis.port, 默认 localhost:6379)
package com.af.v4.system.common.redis;

import org.springframework.stereotype.Component;

import redis.clients.jedis.JedisPooled;

@Component
public class RedisService {
    private final JedisPooled jedis = new JedisPooled(System.getProperty("redis.host", "localhost"), Integer.getInteger("redis.port", 6379));

    public Boolean hasKey(String key) {
        return jedis.exists(key);
    }

    /**
     * @param timeout 过期时间, 毫秒
     */
    public void set(String key, String value, long timeout) {
        jedis.psetex(key, timeout, value);
    }

    public String get(String key) {
        return jedis.get(key);
    }
}
