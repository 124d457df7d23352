/*
 * Keeps a shared, lock-protected map from token digests to the time each token was recorded, with
 * a background thread dropping entries older than a day. `getTokenDigest` turns raw token bytes
 * into the key (Base64 of SHA-1), `addMapping` records it and `getMapping` looks it up. Creating
 * the singleton through `getInstance` starts the purge thread. Writers and the purge take the fair
 * write lock; lookups share the read lock.
 */
package proxy;

import common.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TokenMapping implements Runnable
{
	public final static String TOKEN = "TOKEN";
	
	/**
	 * One day in milliseconds (86,400,000), small enough for the int sleep time below.
	 */
	private static final int PURGE_TIME = 24*60*60*1000;
	
	private long m_nextRun;
	private HashMap<String, Date> m_mappings;
	private final ReentrantReadWriteLock m_lock;
	private static TokenMapping m_instance;
	
	private static final Logger log = Logger.getLogger(TokenMapping.class.getName());
	
	public static TokenMapping getInstance()
	{
		if (m_instance == null)
			m_instance = new TokenMapping();
		return m_instance;
	}
	
	protected TokenMapping()
	{
		// The first purge runs one day after construction.
		m_nextRun = System.currentTimeMillis() + PURGE_TIME;
		m_mappings = new HashMap<String, Date>();
		m_lock = new ReentrantReadWriteLock(true);
		Thread t = new Thread(this, "TokenMapping thread");
		t.start();
	}
	
	public void run()
	{
		// Interruption only re-enters the wait; other failures are logged and push the next purge
		// a full day ahead.
		while (true)
		{
			try
			{
				while (true)
				{
					long now = System.currentTimeMillis();
					// Sleep may end early; `continue` rechecks the clock before purging.
					int sleepTime = (int)(m_nextRun - now);
					if (sleepTime > 0)
					{
						Thread.sleep(sleepTime);
						continue;
					}
					purgeCache(now);
					m_nextRun = System.currentTimeMillis() + PURGE_TIME;
				}
			} 
			catch (InterruptedException e)
			{
			}
			catch (Exception e)
			{
				log.log(Level.WARNING, "Failed to purge cache: {0}", e);
				m_nextRun = System.currentTimeMillis() + PURGE_TIME;
			}
		}
	}
	
	private void purgeCache(long now)
	{
		final ReentrantReadWriteLock.WriteLock lock = m_lock.writeLock();
		lock.lock();
		try
		{
			// Keys are gathered first and removed afterwards, because removing while iterating
			// `keySet` would throw ConcurrentModificationException.
			ArrayList<String> expired = new ArrayList<String>();
			for (String key : m_mappings.keySet())
			{
				Date d = m_mappings.get(key);
				// A null date counts as expired; an entry dated t is dropped by the first purge
				// where now - t >= 86,400,000.
				if (d == null || now - d.getTime() >= PURGE_TIME)
					expired.add(key);
			}
			log.log(Level.FINE, "Purging {0} entries from the cache.", expired.size());
			for (String k : expired)
			{
				m_mappings.remove(k);
				log.log(Level.FINEST, "Purging token : {0}", k);
			}
		}
		finally
		{
			lock.unlock();
		}
	}
	
	public void addMapping(String digest, Date d)
	{
		final ReentrantReadWriteLock.WriteLock lock = m_lock.writeLock();
		lock.lock();
		try
		{
			// A digest added again overwrites its earlier date, restarting its day.
			m_mappings.put(digest, d);
			log.log(Level.FINEST, "Adding entry {0} = {1}", new Object[]{digest, d});
		}
		finally
		{
			lock.unlock();
		}
	}
	
	/**
	 * Gets the date that a token was cached.
	 * @param digest The digest of the token to check in the cache.
	 * @return The date that the token was entered into the cache. Null if no matching entries in the cache were found.
	 */
	public Date getMapping(String digest)
	{
		final ReentrantReadWriteLock.ReadLock lock = m_lock.readLock();
		lock.lock();
		try
		{
			return m_mappings.get(digest);
		}
		finally
		{
			lock.unlock();
		}
	}
	
	/**
	 * Returns null when the runtime lacks SHA-1, so callers must handle a null key.
	 */
	public static String getTokenDigest(byte[] token)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(token);
			return Base64.encode(md.digest());
		}
		catch (NoSuchAlgorithmException nae)
		{
			return null;
		}
	}

}
