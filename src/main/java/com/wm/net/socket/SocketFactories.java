/*
 * Picks a socket factory from a URL scheme and uses it to open client sockets and listening
 * sockets. getFactory maps the scheme through convertProtocol and builds a TCPSocketFactory for
 * "tcp" or an IaikSecureSocket otherwise, both from the caller's context. The createSocket
 * overloads resolve the remote host, use the scheme's default port when the URL names none, and
 * pass the address to that factory. The overloads without a context pass an empty Values.
 */
package com.wm.net.socket;

import com.wm.ext.iaik.IaikSecureSocket;
import com.wm.util.Values;

public class SocketFactories {


    /**
     * Each call builds a new factory and caches nothing. The class-level lock makes concurrent
     * callers wait on one another. protocol must be non-null, because convertProtocol calls
     * equalsIgnoreCase on it.
     */
    public synchronized static ISocketFactory getFactory ( String protocol, Values context ) {
        
        //default is to return an insecure , regular socket factory.
        ISocketFactory fac = null;
        
        // convertProtocol yields only "tcp" or "ssl", so every scheme it does not map to "tcp"
        // gets the secure factory: "http" gives TCPSocketFactory, and "HTTPS" gives
        // IaikSecureSocket.
        if ( convertProtocol(protocol).equals("tcp") ) {
            fac = new TCPSocketFactory(context);
        }
        else {
            fac = new IaikSecureSocket ( context );
        }
        return fac;        
    }

    public static java.net.Socket createSocket (java.net.URL url, com.wm.util.Values context)  
                                                throws java.io.IOException { 
                                                    
        ISocketFactory factory = getFactory(url.getProtocol(), context);
        java.net.InetAddress inetAddress = java.net.InetAddress.getByName( url.getHost() );
        if (inetAddress == null)
            throw new java.net.UnknownHostException ( url.toString());

        // URL.getPort() is -1 when the URL names no port; the scheme's default port is used then.
        return factory.createSocket(inetAddress, url.getPort() == -1 ? url.getDefaultPort() : url.getPort(), context);
    } 

    public static java.net.Socket createSocket (java.net.URL url )  
                                                throws java.io.IOException { 

        return createSocket ( url, new Values () );
    } 

    public static java.net.Socket createSocket (java.net.URL remoteURL, java.net.URL localURL, com.wm.util.Values context)  
                                                 throws java.io.IOException { 
                                                    
        // Converting here before getFactory converts again changes nothing, since "tcp" and "ssl"
        // map to themselves: "ftps" becomes "ssl", then "ssl" again.
        ISocketFactory factory = getFactory( convertProtocol(remoteURL.getProtocol()),context);
        java.net.InetAddress inetAddress = java.net.InetAddress.getByName( remoteURL.getHost() );
        if (inetAddress == null)
            throw new java.net.UnknownHostException ( remoteURL.toString());
        int remotePort = remoteURL.getPort() == -1 ? remoteURL.getDefaultPort() : remoteURL.getPort();

        // Without a local URL or local host the socket is opened with no local binding, just as in
        // the URL-only overload.
        if ( localURL == null  || localURL.getHost() == null)
            return factory.createSocket(inetAddress, remotePort, context);

        // an unspecified local port lets the system pick one
        int port = localURL.getPort();
        if (port == -1) port = 0;
        return factory.createSocket(
                                    java.net.InetAddress.getByName(localURL.getHost()),port,
                                    inetAddress, remotePort,
                                    context);
    } 

    public static java.net.Socket createSocket (java.net.URL remoteURL, java.net.URL localURL)  
                                                 throws java.io.IOException { 

        return createSocket(remoteURL,localURL, new Values ());
    }

    public static java.net.ServerSocket createServerSocket (java.net.URL url, int backlog, com.wm.util.Values context) 
                                                    throws java.io.IOException
    {
        return createServerSocket(url, backlog, context, null);
    }

    public static java.net.ServerSocket createServerSocket (java.net.URL url, int backlog, com.wm.util.Values context,
                                                            java.net.InetAddress bindaddr) 
                                                    throws java.io.IOException
    {
        ISocketFactory factory = getFactory( convertProtocol (url.getProtocol()),  context );

        if ( factory == null )
            throw new RuntimeException ( "socket factory is not available for protocol - " + url.getProtocol () );
        
        java.net.InetAddress addr = null;

        // An explicit bind address takes precedence over the URL's host, so the URL then supplies
        // only the scheme and port.
        if (bindaddr == null)
            addr = java.net.InetAddress.getByName(url.getHost());
        else
            addr = bindaddr;

        // For an "https" URL with no port, getPort() returns -1 and getDefaultPort() supplies 443.
        return factory.createServerSocket(url.getPort() == -1 ? url.getDefaultPort() : url.getPort(), backlog, addr, context);

            
    }

    /**
     * "https", "ftps" and "ssl", in any case, become "ssl". Every other scheme, including "http" and
     * unknown ones, becomes "tcp".
     */
    public static String convertProtocol ( String protocol ) {
    
        //default TCP.
        String p = "tcp";
    
        // Matching ignores case, so "SSL" and "Https" both become "ssl".
        if ( protocol.equalsIgnoreCase("https") || 
             protocol.equalsIgnoreCase("ftps") || protocol.equalsIgnoreCase("ssl") )
                p = "ssl";
    
        return p;
    }
}
