package eu.ixtator.core.redis;

import java.util.Set;
import java.util.UUID;

import redis.clients.jedis.Jedis;

/**
 * A Redis client whose keys are namespace.key, plus :uuid when a uuid is given.
 */
public final class Redis {
	private final String namespace;
	private final Jedis jedis;
	
	Redis(String namespace, Jedis jedis) {
		this.namespace = namespace;
		this.jedis = jedis;
	}
	
	private final String key(String key, UUID uuid) {
		// E.g. namespace "pvlistener" with key "votes" gives "pvlistener.votes", followed by ':'
		// and the uuid when one is given.
		return namespace + "." + key + (uuid == null ? "" : ":" + uuid);
	}
	
	public final String get(String key, UUID uuid) {
		return jedis.get(key(key, uuid));
	}
	
	/** A null value deletes the key. */
	public final void set(String key, UUID uuid, String value) {
		// Null deletes the key, since Redis SET takes no null value.
		if (value == null)
			jedis.del(key(key, uuid));
		else
			jedis.set(key(key, uuid), value);
	}
	
	public final Set<String> smembers(String key, UUID uuid) {
		return jedis.smembers(key(key, uuid));
	}
	
	public final void sadd(String key, UUID uuid, String member) {
		jedis.sadd(key(key, uuid), member);
	}
	
	public final void srem(String key, UUID uuid, String member) {
		jedis.srem(key(key, uuid), member);
	}
	
	/** @return the new value */
	public final long incr(String key, UUID uuid) {
		// A missing key counts from 0, so the first call returns 1.
		return jedis.incr(key(key, uuid));
	}
	
	/** The raw connection (its keys are not namespaced) */
	public final Jedis getJedis() {
		return jedis;
	}
	
	/** Gives the connection back to the pool. */
	public final void close() {
		// This client must not be used after closing.
		jedis.close();
	}
}
