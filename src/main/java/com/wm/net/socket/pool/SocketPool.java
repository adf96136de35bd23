package com.wm.net.socket.pool;

import com.wm.net.socket.ISocketFactory;
import com.wm.net.socket.SocketFactories;
import com.wm.util.Values;

import java.io.IOException;
import java.net.Socket;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * There is one pool associated with each host, port and protocol combination.
 */
public class SocketPool {

	/**
	 * Copied once when the class loads, so a later SocketPoolManager.enableDebug or disableDebug
	 * does not change this class.
	 */
	private static boolean DEBUG = SocketPoolManager.DEBUG;
	private ConcurrentLinkedQueue<SocketWrapper> socketCache;
	private String hostname;
	private int port;
	private String protocol;
	private String certKey;
	private boolean handshake;
	private boolean isRG = false;

	/**
	 * ConcurrentLinkedQueue.size() walks the whole queue, so this counter gives getSize in
	 * constant time. Queue and counter change in separate steps, so under concurrency they can
	 * briefly disagree.
	 */
	private AtomicInteger count;
	private int maxKeepAliveConns;
	private int keepAliveTimeout;
	
	public SocketPool(String host, int port, String protocol, boolean handshake) {
		this.hostname = host;
		this.port = port;
		this.protocol = protocol;
		this.handshake = handshake;
		this.socketCache = new ConcurrentLinkedQueue<SocketWrapper>();
		count = new AtomicInteger();
	}

	public SocketPool(String host, int port, String protocol, boolean handshake, String certKey) {
		this.hostname = host;
		this.port = port;
		this.protocol = protocol;
		this.certKey = certKey;
		this.handshake = handshake;
		this.socketCache = new ConcurrentLinkedQueue<SocketWrapper>();
		count = new AtomicInteger();
	}
	
	/**
	 * Create a Socket Pool for use with Reverse Invokes
	 * @param port the local listener port
	 */
	public SocketPool (int port) {
		this.port = port;
		this.setRG(true); //isRG = true always
		this.socketCache = new ConcurrentLinkedQueue<SocketWrapper>();
		count = new AtomicInteger();
	}
	
	//
	// Basic getters/setters
	//
	
	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getCertKey() {
		return certKey;
	}
	
	public void setCertKey(String certKey) {
		this.certKey = certKey;
	}
	
	public void setRG(boolean isRG) {
		this.isRG = isRG;
	}
	
	public boolean isRG() {
		return isRG;
	}
	
	public int getMaxKeepAliveConns() {
		return maxKeepAliveConns;
	}

	public void setMaxKeepAliveConns(int maxKeepAliveConns) {
		this.maxKeepAliveConns = maxKeepAliveConns;
	}

	public int getKeepAliveTimeout() {
		return keepAliveTimeout;
	}

	public void setKeepAliveTimeout(int keepAliveTimeout) {
		this.keepAliveTimeout = keepAliveTimeout;
	}

	public int getSize() {
		return count.intValue();
	}

	public boolean isEmpty() {				
		return socketCache.isEmpty();
	}

	public void put(SocketWrapper sockwrap) {
           addToCache(sockwrap);
	}	
	
    /*
	* add a socket to the pool.
	*/
	private void addToCache(SocketWrapper sockwrap) {
		
	        // Reverse-invoke pools accept any number of sockets. Other pools accept one only while
	        // count is below maxKeepAliveConns, so 0 or a negative limit disables pooling. For
	        // example, with a limit of 5 and 5 pooled, a sixth socket is closed.
	        if ( isRG() || 
			( maxKeepAliveConns != 0 &&
				count.intValue() < maxKeepAliveConns ) ) {

		     // add to the end of the pool
			socketCache.add(sockwrap);
			count.incrementAndGet();
		} else { //pool is full
		    if (DEBUG) {
		        if  (maxKeepAliveConns == 0)
		            log ("<SocketPool> Discarding socket; max cache size is set to 0");
		        else
		            log("<SocketPool> Discarding socket; already pooled " + count.intValue() + " sockets");
		    }
		    //discard this connection. 
		    sockwrap.close();
		}		
	}

	/**
	 * Never waits for a pooled socket. When the queue is empty a new connection is made and handed
	 * straight to the caller, who returns it later through put.
	 */
	public SocketWrapper getSocketWrapper(int connectTimeout) throws IOException{
		
		while (true) {
			//check for the availability of connections in the pool.
			if (this.isEmpty() ) {
				// No sockets available, so create a new one.
				Socket sock = null;
				long begin = System.currentTimeMillis();
				long end = -1;
				boolean created = true;
				ISocketFactory fac = SocketFactories.getFactory(protocol, new Values());
				fac.setAutoHandshake(handshake);
				try {
					// A connectTimeout of 0 or less connects with no explicit timeout.
					if (connectTimeout > 0) {
						sock = fac.createSocket(hostname, port, connectTimeout);
					} else {
						sock = fac.createSocket(hostname, port);
					}
					end = System.currentTimeMillis();
				} catch (IOException ioe) {
					if (DEBUG)
						ioe.printStackTrace();
					end = System.currentTimeMillis();
					created = false;
					throw ioe;
				} finally {
					if (DEBUG) {
						if(created) {
				            System.out.println( ">>>>> Connection attempt SUCCEEDED in " + (end - begin) + "milli-seconds");
						} else {
	                        System.out.println( ">>>>> Connection attempt FAILED in " + (end - begin) + "milli-seconds");
						}
				    } 
				} 
				// Disables Nagle's algorithm, so small writes are sent immediately instead of
				// being coalesced.
				sock.setTcpNoDelay(true);
			
				if (DEBUG) 
					log ("\tSocketpool is empty... created new socket " + sock.hashCode());

				
				SocketWrapper sw  = new SocketWrapper(sock, true);
				//******** NEVER ADD THE NEWLY CREATED SOCKET TO THE POOL **********************
 
				return sw;
			}
			SocketWrapper sw; 
			try {
				//get a reference to the SocketWrapper and remove it from the collection.  
				//because someone might have pulled the SocketWrapper out from under us..
				sw = removeFromCache();
			} catch (NoSuchElementException ne) {
				// Another thread emptied the queue after the isEmpty check, so the loop runs again
				// and will create a new socket.
				continue;
			}
			if (DEBUG) 
				log ("\tSocketpool is not empty... returning existing socket " + sw.getSocket().hashCode());
			return sw;
		}

	}

	public Socket getSocket() {
		return getSocket(false);
	}

	/**
	 * Returns null when the pool is empty. With test false, the head socket is returned unchecked.
	 * With test true, each socket is probed, failures are closed, and the next one is tried.
	 */
	public Socket getSocket(boolean test) {

		if (this.isEmpty() ) {
			return null;
		}
		
		Socket socket = null;
		SocketWrapper sw = null;
		while ( true ) {
			try {
				//get a reference to the SocketWrapper and remove it from the collection.  
				//because someone might have pulled the SocketWrapper out from under us..
				sw = removeFromCache();
			} catch ( NoSuchElementException nse ) {
				socket = null;
				break;
			}

                        if ( !test ) {
                            socket = sw.getSocket();
                            break;
                        }

			//make sure to ping all sockets used for R.G. as they
			//might have been half-closed by a load balancer/firewall
			//etc. in the middle.
			if ( SocketWrapper.isValidRGSocket(sw.getSocket() ) ){
                            socket = sw.getSocket();
                            break;
			}
			else
                            sw.close();
		}

		if (DEBUG)
                    log ("<SocketPool> getSocket is returning socket " +( (socket != null )?socket.hashCode():"NULL" ));            
		return socket;
	}
	

	/**
	 * remove() throws NoSuchElementException on an empty queue, so count is decremented only after
	 * a socket was actually taken.
	 */
	private SocketWrapper removeFromCache() {
		SocketWrapper sw = socketCache.remove();
		count.decrementAndGet();
		return sw;		
	}

	
	
	/**
	 * Each socket is taken from the head and either closed or appended to the tail. Re-adding goes
	 * through the size limit, so after maxKeepAliveConns is lowered, surplus healthy sockets are
	 * closed here. The loop visits as many sockets as were pooled when the sweep began.
	 */
	public void removeStaleSockets() {
		if (socketCache.isEmpty() ) {
			return;
		}

		if (DEBUG)
			log ("<SocketMonitor> Now processing pool " + hostname + "@" + port);

                int timeout = getKeepAliveTimeout();
		SocketWrapper sw = null;
		for (int i=0, pooled=count.intValue(); i<pooled; i++) {
			try {
				sw = socketCache.remove();
				count.decrementAndGet();
			} catch (NoSuchElementException nse) {
				sw = null;
			}
			if (sw == null) {
				return;
			}
			// if socket is STALE, then close it; otherwise add it back into the pool
			if (sw.isStale( timeout,isRG())) {
				if (DEBUG)
					log ("<SocketMonitor> socket " + sw.getSocket().hashCode() + " is Stale; closing it");
				sw.close();
			} else {
				addToCache (sw);
				if (DEBUG)
					log ("<SocketMonitor> socket " + sw.getSocket().hashCode() + " is NOT Stale");
			}
		}

		if (DEBUG)
			log ("<SocketMonitor> Finished processing pool " + hostname + "@" + port);

	}

	//Flushes the socket cache
	public void flush() {
		
		Iterator<SocketWrapper> itr = socketCache.iterator();
		while (itr.hasNext()) {
			SocketWrapper sw = itr.next();
			// remove succeeds for only one thread, so a socket taken concurrently by getSocket is
			// not closed here as well.
			if (socketCache.remove(sw)) {
				count.decrementAndGet();
				sw.close();
			}
		}		
	}
	
 
	private void log(String msg) {
		SocketPoolManager.log(msg);
	}
}
