/*
 * Keeps one SocketPool per key in a concurrent map and lends out, takes back and periodically
 * sweeps pooled connections. Client pools are keyed "protocol@port@host", with "@certKey" appended
 * when a cert key is given. Reverse-invoke pools are keyed by the local listener port as a decimal
 * string. getCurrent lazily creates one shared manager and starts a daemon monitor thread; every
 * sweeperInterval seconds that thread calls run(), which asks each pool to drop stale sockets and
 * removes pools left empty. Callers borrow with getSocketWrapper and return with put, and both
 * read the keep-alive limits from the caller's context.
 */
package com.wm.net.socket.pool;

import com.wm.util.Config;
import com.wm.util.Values;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class SocketPoolManager implements Runnable {
 
    public static final String PROP_MAX_KEEPALIVE_CONNS = "watt.net.maxClientKeepaliveConns";
    public static final String PROP_KEEPALIVE_TIMEOUT = "watt.net.clientKeepaliveTimeout";
    public static final String PROP_SWEEPER_INTERVAL = "watt.net.socketpool.sweeperInterval";

    private static final String PROP_DEBUG = "watt.net.socketpool.debug";
    private static final String PROP_DEBUG_FILE = "watt.net.socketpool.debugFile";

    //Default values
    public static final String DEFAULT_MAX_KEEPALIVE_CONNS = "5";
    public static final String DEFAULT_KEEPALIVE_TIMEOUT = "180";

    public static final String KEY_MAX_KEEPALIVE_CONNS = "maxKeepAliveConns";
    public static final String KEY_KEEPALIVE_TIMEOUT = "clientKeepAliveTimeout";
    
    /**
     * Boolean.getBoolean reads a JVM system property and is true only for the text "true",
     * ignoring case. enableDebug and disableDebug can change the flag later.
     */
    public static boolean DEBUG = Boolean.getBoolean(PROP_DEBUG);
    private static String debugFile = null;


    // Interval in seconds between sweeps for stale sockets, if not configured
    private static final int DEFAULT_SWEEPER_INTERVAL = 60;

    /**
     * The field is volatile so that the unlocked fast path in getCurrent sees a fully built
     * manager.
     */
    private static volatile SocketPoolManager _instance;
    private static Object lock = new Object();
	
    // Concurrent hash map - no synchronization required.
    private ConcurrentHashMap<String, SocketPool> socketPools;

    /**
     * Static, so only one monitor thread is tracked across all managers; starting a new one
     * interrupts the previous one.
     */
    private static SocketPoolMonitor poolMonitor = null;

	/**
	 * Measured in seconds. The monitor thread reads it before each sleep, so a newly constructed
	 * manager's value applies from the next cycle.
	 */
	protected static int sweeperInterval;

	private static PrintWriter fileWriter = null;

	/**
	 * Writes the static sweeperInterval and fileWriter, so constructing another manager replaces
	 * them for every instance; the previous debug file is closed first.
	 */
	public SocketPoolManager() {

		this.socketPools = new ConcurrentHashMap<String, SocketPool>();

		// Allow sweeper interval be to read from Config.
		sweeperInterval = Config.getPositiveIntProperty( DEFAULT_SWEEPER_INTERVAL, PROP_SWEEPER_INTERVAL);
		
		debugFile = Config.getProperty(PROP_DEBUG_FILE) ;

		if ( debugFile != null ) {

		    if ( fileWriter != null ) fileWriter.close();
		    try {
                fileWriter = new PrintWriter(debugFile);
            } catch (FileNotFoundException fnf) {
                // debug output then goes to the console only
            }
		}
	}

	/**
	 * This is double-checked locking: the common case returns without locking, and the second
	 * check inside the lock keeps two racing first callers from each creating a manager and a
	 * monitor.
	 */
	public static SocketPoolManager getCurrent() {
		if (_instance != null)
			return _instance;
		
		synchronized (lock) {
			if (_instance == null) {
				//create instance
				_instance = new SocketPoolManager();
				//start socket pool monitor
				_instance.startPoolMonitor();
			}
		}
		return _instance;
	}

	/**
	 * The monitor's target is the static _instance, not this object. The old thread is only
	 * interrupted, and it stops at its next sleep or loop check.
	 */
	public void startPoolMonitor() {
		//shutdown old monitor (if any)
		if ( poolMonitor != null ) {
        	poolMonitor.interrupt();
		}
		//create new monitor
		poolMonitor = new SocketPoolMonitor("SocketPool Monitor", _instance);
        	poolMonitor.start();
	}

	public void shutdown() {
		stopPoolMonitor();
	}

	/**
	 * This only interrupts the thread. Pooled sockets stay open, and the poolMonitor field keeps
	 * its reference.
	 */
	public void stopPoolMonitor() {
        //shutdown monitor
		if ( poolMonitor != null ) {
        	poolMonitor.interrupt();
		}
	}

	public SocketWrapper getSocketWrapper(String host, int port, String protocol, boolean handshake, Values context) throws IOException {

		String key = makeKey(host, port, protocol);
		return _getSocketWrapper(host, port, protocol, handshake, null, key, context);

	}

	public SocketWrapper getSocketWrapper(String host, int port, String protocol, boolean handshake, String certKey, Values context) throws IOException {

		String key = makeKey(host, port, protocol, certKey);
		return _getSocketWrapper(host, port, protocol, handshake, certKey, key, context);
	}

	/**
	 * connectTimeout stays -1 unless the context holds "connectTimeout"; a non-numeric value
	 * throws NumberFormatException. The pool uses a timed connect only for values above 0. Limits
	 * are rewritten from the context on every request, so the latest caller's values govern the
	 * shared pool. For example, maxKeepAliveConns 0 makes the pool close sockets returned to it
	 * instead of keeping them.
	 */
	private SocketWrapper _getSocketWrapper(String host,int port,String protocol,boolean handshake, String certKey, String key, Values context)throws IOException{

		if (DEBUG)
			log ("<SockPool> sock request for key " + key);

		SocketPool pool = socketPools.get(key);
		int connectTimeout = -1;
		
		String timeout = context.getString("connectTimeout");
		if (timeout != null) 
			connectTimeout = Integer.parseInt(timeout);
		if ( pool  != null) {
			//update pool config
			pool.setMaxKeepAliveConns( context.getInt( KEY_MAX_KEEPALIVE_CONNS ) );
			pool.setKeepAliveTimeout( context.getInt( KEY_KEEPALIVE_TIMEOUT ));

			return pool.getSocketWrapper(connectTimeout);
		}
		else {
			if (DEBUG)
				log("\tsocket pool NOT found... creating a new one for key " + key);
			
			// Two threads may both find no pool; cachePool makes them share whichever pool reached
			// the map first.
			if (certKey == null)
			  pool = createPool(host, port, protocol, key, handshake);
			else
				pool = createPool(host, port, protocol, certKey, key, handshake);
			//update pool config
			pool.setMaxKeepAliveConns( context.getInt ( KEY_MAX_KEEPALIVE_CONNS ) );
			pool.setKeepAliveTimeout( context.getInt ( KEY_KEEPALIVE_TIMEOUT ));

			return pool.getSocketWrapper(connectTimeout);
		}
	}

	public void put ( String host,int port,String protocol, SocketWrapper socketwrap, Values context){
		String key = makeKey(host, port, protocol);
		_put(host, port, protocol, socketwrap, null, key, context);

	}

	public void put ( String host,int port,String protocol, SocketWrapper socketwrap,String certKey, Values context){
		String key = makeKey(host, port, protocol, certKey);
		_put(host, port, protocol, socketwrap, certKey, key, context);
	}

	/**
	 * The last-used time and the not-new flag are set before pooling, so staleness is measured
	 * from the moment of return. A pool created here does the handshake only for the "http"
	 * protocol, ignoring case. A full pool closes the socket instead of keeping it.
	 */
	public void _put(String host,
				int port,
				String protocol, 
				SocketWrapper socketwrap,
				String certKey, 
				String key,
				Values context){
		
		SocketPool pool = socketPools.get(key);

		socketwrap.setLastused(System.currentTimeMillis());
		socketwrap.setIsNew(false);
			
		if (pool != null)
		{ 
			pool.put(socketwrap);
		}
		else
		{
			if (DEBUG)
				log("\tsocket pool NOT found... creating a new one - key " + key);

			if( certKey == null )
			    pool = createPool(host, port, protocol,key, protocol.equalsIgnoreCase("http"));
			else
			    pool = createPool(host, port, protocol, certKey, key, protocol.equalsIgnoreCase("http"));
			//update pool config data
			pool.setMaxKeepAliveConns( context.getInt ( KEY_MAX_KEEPALIVE_CONNS ) );
			pool.setKeepAliveTimeout( context.getInt ( KEY_KEEPALIVE_TIMEOUT ));

			pool.put(socketwrap);
		}		
		
	}

	//useful for reverse polling requests to check if socket is valid
	public Socket get(int port){
		SocketPool pool = socketPools.get(Integer.toString(port));
		if (pool!=null) 
			return pool.getSocket();
		else
			return null;
	}

        /**
         * With test true, each candidate is pinged, and sockets that fail are closed until one
         * passes or the pool runs dry.
         */
        public Socket get(int port, boolean test ){
            SocketPool pool = socketPools.get(Integer.toString(port));
            if (pool!=null)
                return pool.getSocket(test);
            else
                return null;
            }



	/**
	 * Reverse-invoke pools ignore maxKeepAliveConns, so every socket handed in here is kept.
	 */
	public void put(String hostAddress, int localPort, Socket socket){
		SocketWrapper sockwrap = new SocketWrapper( hostAddress, localPort,socket);
		
		SocketPool pool = socketPools.get(Integer.toString(localPort));
		if (pool != null) 
		{
			pool.put(sockwrap);
		}
		else 
		{
			pool = createPool(localPort);
			pool.put(sockwrap);
		}		
	}

    public void close(Socket socket) {
        SocketWrapper.close(socket);
    }

	/**
	* Check if the passed in exception is
	* an socket error deriving class.
	*/
    public static boolean isSocketFailure ( Exception e, boolean checkExceptionClass) 
	{
		if (checkExceptionClass)
		{
			String className = (e.getClass().getName()).toLowerCase();
			if (isSocketExceptionClass ( className ))
				return true;
		}

		// check for exception message

		String message = e.getMessage();
		if ( message != null)
		{	
			String exceptionMsg = message.toLowerCase();
			return isSocketExceptionMessage (exceptionMsg);
		}
		else
			return false;
    }

	/**
	 * Matching any one of the listed fragments anywhere in the lowercased message is enough.
	 */
	private static boolean isSocketExceptionMessage (String exceptionMsg)
	{
		if ( exceptionMsg.indexOf ("broken pipe") != -1)
			return true;

		if ( exceptionMsg.indexOf ("software caused connection abort") != -1)
			return true;

		if ( exceptionMsg.indexOf ("socket is closed") != -1)
			return true;

        if ( exceptionMsg.indexOf ("connection reset") != -1)
			return true;

		if ( exceptionMsg.indexOf ("connection closed") != -1)
			return true;

		if ( exceptionMsg.indexOf ("server unreachable") != -1)
			return true;

		if ( exceptionMsg.indexOf ("bac.0006.0023") != -1)
			return true;
		if ( exceptionMsg.indexOf ("connection refused") != -1)
			return true;
	
		return false;
	}

	private static boolean isSocketExceptionClass (String className)
	{
		if ( className.indexOf ("java.net.connectionexception") != -1)
			return true;
		
		if ( className.indexOf ("java.net.socketexception") != -1)
			return true;

		return false;
	}
    public boolean sendRGPing ( Socket socket ) {
        //calls static method sendRGPing on SocketWrapper
        return SocketWrapper.sendRGPing ( socket );
    }

	/**
	 * This empties the pool but leaves it in the map.
	 */
	public void flush(int localPort) {
		SocketPool pool = socketPools.get(Integer.toString(localPort));
		if (pool!=null) 
			pool.flush();
	}

	/**
	 * The key has no cert key, so pools created with a cert key are not reached.
	 */
	public void flush(String host, int port, String protocol) {
		String key = makeKey(host, port, protocol);
		SocketPool pool = socketPools.get(key);
		if (pool != null) {
			pool.flush();		
		}
	}
	
	/**
	 * Every pool is closed out but stays registered; empty pools leave the map only through the
	 * sweep.
	 */
	public synchronized void flush() {
		
		if (DEBUG)
			log ("<SocketPoolManager> flushing all pools");
		
		Collection<SocketPool> pools = socketPools.values();
		Iterator<SocketPool> itr = pools.iterator();
		while (itr.hasNext()) {
			SocketPool pool = itr.next();
			pool.flush();
		}
		
	}
    
    public static int getSweeperInterval() {
        return sweeperInterval;
    }
 
	/**
	 * This is the map's live view, so later additions and removals show through it.
	 */
	public Collection<SocketPool> getPools() {
		return socketPools.values();
	}
	
	public static void enableDebug() {
		DEBUG = true;
	}

	public static void disableDebug() {
		DEBUG = false;
	}
	
	private SocketPool createPool(String host,int port,String protocol,String key,boolean handshake) {
		SocketPool pool = new SocketPool(host, port, protocol, handshake);
		return cachePool(key, pool);
	}

	private SocketPool createPool(String host, int port, String protocol, String certKey, String key, boolean handshake) {
		SocketPool pool = new SocketPool(host, port, protocol, handshake, certKey);
		return cachePool(key, pool);
	}
	
	private SocketPool createPool(int rgListener) {
		SocketPool pool = new SocketPool(rgListener);
		return cachePool(Integer.toString(rgListener), pool);
	}
	
	/**
	 * putIfAbsent returns the pool already stored under the key, if any, so racing creators all
	 * end up using one instance.
	 */
	private SocketPool cachePool(String key, SocketPool pool) {
		SocketPool existingPool = socketPools.putIfAbsent(key, pool);
		if (existingPool != null ) 
			return existingPool;
		else 
			return pool;
	}
	
	/**
	 * makeKey("h", 80, "http") yields "http@80@h".
	 */
	private String makeKey(String host, int port, String protocol) {
		// Kludge to make sure that keys for the pools are the same for the same protocol/host/port combination
		StringBuilder sb = new StringBuilder(protocol);
		sb.append('@');
		sb.append(port);
		sb.append('@');
        sb.append(host);
		return sb.toString();
	}

	/**
	 * With certKey "k" this yields "http@80@h@k"; a null certKey gives the same key as the
	 * three-argument form.
	 */
	private String makeKey(String host, int port, String protocol, String certKey) {
		// Kludge to make sure that keys for the pools are the same for the same protocol/host/port combination
		StringBuilder sb  = new StringBuilder(protocol);
		sb.append('@');
        sb.append(port);
        sb.append('@');
        sb.append(host);
        if(certKey != null) {
            sb.append('@');
            sb.append(certKey);
        }
		return sb.toString();
	}

	/**
	 * On ConcurrentHashMap, contains checks values, so a pool removed concurrently since the
	 * iterator saw it is skipped. Pools emptied by the sweep are dropped through the iterator.
	 */
	private void removeStaleSockets() {
		if (DEBUG)
			log ("<SocketMonitor> sweeping for stale sockets");
		
		Collection<SocketPool> pools = socketPools.values();
		Iterator<SocketPool> itr = pools.iterator();
		SocketPool pool = null;
		while (itr.hasNext()) {
			pool = itr.next();
			if (!socketPools.contains(pool)) continue; 
			pool.removeStaleSockets();
			if (pool.isEmpty()) {
				itr.remove();
			}
		}
	}

    /**
     * Each line goes to standard output and, when a debug file opened, to that file too. The file
     * is flushed per line so output survives an abrupt stop.
     */
    public static void log(String msg) {
        StringBuilder sb = new StringBuilder();
        sb.append("SocketPool> ");
        sb.append((new Timestamp(System.currentTimeMillis())).toString());
        sb.append(" : ");
        sb.append(msg);
		System.out.println(sb.toString());
		if ( fileWriter != null ) {
			fileWriter.println(sb.toString());
            fileWriter.flush();
	    }
	}
	
	/**
	 * Runs on the monitor thread once per sweep interval.
	 */
	public void run() {
		removeStaleSockets();
	}

	static class SocketPoolMonitor extends Thread {

		Runnable target = null;

		public SocketPoolMonitor(String name, Runnable target) {
			setName(name);
			this.target = target;
			setDaemon(true);
		}

		@Override
		public void run() {

			// The loop sleeps before each sweep, so the first sweep comes one interval after
			// start. For example, an interval of 60 gives 60000 ms. An interrupt during the sleep
			// ends the thread. Any other Throwable from a sweep is swallowed so the monitor keeps
			// running.
			while (!isInterrupted()) {
				try {
					sleep(sweeperInterval * 1000);
					target.run();
				}
				catch (InterruptedException e) {
					break;
				}
	 			catch (Throwable t) {
					if (DEBUG) { t.printStackTrace(); }
					continue;
				}
			}
		}
	}
	
}
