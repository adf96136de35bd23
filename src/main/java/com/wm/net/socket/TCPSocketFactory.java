/*
 * Plain TCP implementation of ISocketFactory that hands every client and server socket request to
 * the JDK's default SocketFactory and ServerSocketFactory. The Values context is stored but never
 * shapes a socket. getProperties returns its argument unchanged and setAutoHandshake does nothing,
 * since plain TCP has no handshake. getProtocol reports "tcp", the same value
 * SocketFactories.convertProtocol produces for non-secure schemes.
 */
package com.wm.net.socket;

import com.wm.util.Values;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;

public class TCPSocketFactory implements ISocketFactory {

    /**
     * Both JDK default factories are fetched once per instance and reused by every create call.
     */
    private SocketFactory socketFactory = SocketFactory.getDefault();
    private ServerSocketFactory serverSocketFactory = ServerSocketFactory.getDefault();
    
    private Values context;

    public TCPSocketFactory (Values context) {
                this.context = context;
    }

    public Socket createSocket ( InetAddress hostAddress,int port, Values context ) throws IOException {
                return socketFactory.createSocket(hostAddress, port);
    }

    /**
     * The stored context is filled from this argument only when the constructor received null;
     * once set, it is never replaced.
     */
    public Socket createSocket ( String host, int port, Values context ) throws IOException {
        if ( this.context == null )
            this.context = context;

                return socketFactory.createSocket(host, port);
    }

    public Socket createSocket ( String host, int port ) throws IOException {
            return socketFactory.createSocket(host,port);
    }

    /**
     * timeout is in milliseconds and is passed to Socket.connect, which throws
     * SocketTimeoutException when it expires; 0 there means wait indefinitely.
     */
    public Socket createSocket ( String host, int port, int timeout ) throws IOException { 
        // applies the connection timeout to the socket
        Socket s  = socketFactory.createSocket(); 
        InetSocketAddress e = new InetSocketAddress( host,port);
        s.connect (e, timeout);
        return s;                  
   }

    public Socket createSocket ( InetAddress localAddress,
                                  int localPort, 
                                  InetAddress remoteAddress, 
                                  int remotePort, 
                                  Values context) throws IOException {
                        
        // The JDK method takes the remote endpoint first and the local one second, the reverse of
        // this interface's order.
        return socketFactory.createSocket(remoteAddress, remotePort, localAddress, localPort);
    }

    /**
     * With a null address the two-argument overload binds every local interface; a localport of 0
     * lets the system choose a free port.
     */
    public ServerSocket createServerSocket (int localport, 
                                            int backlog, 
                                            InetAddress address, 
                                            Values context) throws IOException {

        // bind to the given local address when one is supplied
            if ( address  != null)
                return serverSocketFactory.createServerSocket(localport, backlog, address);
            else
                return serverSocketFactory.createServerSocket(localport, backlog);

    }

    public ServerSocket createServerSocket (int localport, 
                                            int backlog, 
                                            Values context) throws IOException {

        return serverSocketFactory.createServerSocket(localport, backlog);
    }


    public java.lang.String getProtocol() {
        return "tcp";
    }

    public Values getProperties ( Values props ) {
        return props;
    }

    /**
     * Intentionally empty, because plain TCP has nothing to negotiate.
     */
    public void setAutoHandshake ( boolean flag ) { 
    }


}
