package eu.ixtator.core.redis;

import eu.ixtator.core.TaigaPlugin;

import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;

/**
 * A pool of connections to one Redis server; connects lazily, on the first client.
 */
public final class RedisPool {
	private final JedisPool pool;
	
	/**
	 * @param password null or empty for a server without AUTH
	 */
	public RedisPool(TaigaPlugin plugin, String host, int port, String password) {
		// An empty password is passed as null, so no AUTH is sent. The timeout is Jedis' default.
		pool = new JedisPool(new JedisPoolConfig(), host, port, Protocol.DEFAULT_TIMEOUT, password == null || password.isEmpty() ? null : password);
	}
	
	/** A client over a pooled connection; close it to give the connection back. */
	public final Redis getClient(String namespace) {
		// Each call takes its own connection; a client that is never closed keeps it out of the
		// pool.
		return new Redis(namespace, pool.getResource());
	}
}
