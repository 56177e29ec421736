package org.alreto.core;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
	A session representing a client that is using Q-Tunes.
 */
abstract public class Session {
	/** To fetch the currently active session. */
	private static ThreadLocal<Session> currentSession;

  /** Get the session identifier. */
  abstract public int getId();

	abstract public Service getService();

  /** Get an unmodifiable map of properties. */
  abstract public Map getProperties();

  abstract public void touch();

  abstract public int getCreated();
  
  abstract public int getLastActivity();

  /** Get the session expiry time. */
  abstract public int getExpiryTime();

	abstract public boolean isAllowed(String allowance);

	abstract public Collection<String> getAllowances();

	/** Whether the session has been marked as expired. */
	public boolean isExpired() { return expired; }
	
	/** Mark the session as expired. */
	public void expire() { expired = true; }
	
	/** Count that a track was started. */
	public void bumpTracksStarted() { tracksStarted++; touch(); }
	
	/** Count that a track was completed. */
	public void bumpTracksCompleted() { tracksCompleted++; touch(); }

	/** Count traffic. */
	public void bumpTraffic(long bytes) { traffic += bytes; touch(); }

	/** Get total traffic. */
	public long getTraffic() { return traffic; }
	
	/** Get tracks started. */
	public int getTracksStarted() { return tracksStarted; }

	/** Get tracks completed. */
	public int getTracksCompleted() { return tracksCompleted; }
	
	
	/**
	 * Counters are volatile for visibility only; the increments in the bump methods are not
	 * atomic, so concurrent bumps may lose counts.
	 */
	private volatile boolean expired;
	private volatile int tracksStarted;
	private volatile int tracksCompleted;
	private volatile long traffic;
	
	/** An empty session instance. */
	public static final Session NONE = new Session() {
    @Override
		public String toString() { return "<NOSESSION>"; }
    @Override
		public int getId() { return 0; }
    @Override
		public Map getProperties() { return Collections.EMPTY_MAP; }
    @Override
		public Service getService() { return null; }
    @Override
		public void touch() { }
    @Override
    public int getCreated() { return 0; }
    @Override
    public int getLastActivity() { return 0; }
    @Override
    public int getExpiryTime() { return 0; }
    @Override
    public boolean isAllowed(String allowance) { return "".equals(allowance); }
		@Override
		public Collection<String> getAllowances() { 
			return Collections.emptySet();
		}
  };
	
	static {
		// Inheritable, so threads spawned while a session is active start with the parent's
		// session; NONE is the default, never null.
		currentSession = new InheritableThreadLocal<Session>() {
      @Override
			protected Session initialValue() { return NONE; }
		};
	}

  /** Get the current session for this thread. */
  public static final synchronized Session getCurrentSession() {
		Session session = currentSession.get();
		// An expired session is replaced by NONE on read, so callers never see an expired session
		// through this accessor.
		if (session != NONE && session.isExpired()) {
			currentSession.set(session = NONE);
		}
		return session;
	}

  /** Set the current session for this thread. */
  public static final synchronized void setCurrentSession(Session session) {
  	// Null is stored as NONE, which keeps the invariant that the thread-local never holds null.
  	currentSession.set(session == null ? NONE : session);
  }
}
