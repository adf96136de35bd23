/*
 * Picks one local IP address by scanning the addresses of every network interface. A site-local
 * address wins, then any other non-loopback address, then a loopback address.
 * getUniqueIPAddressName turns that choice into a host name, falling back to "localhost" when
 * nothing is found.
 */
package com.zallador.net;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetUtil
{
    /**
     * Returns the "best" unique IP address.
     * 
     */
    public static InetAddress getUniqueIPAddress()
    {
        try
        {
            InetAddress ipaddress = null;
            InetAddress loopback = null;
            final Enumeration<NetworkInterface> nen = NetworkInterface.getNetworkInterfaces();
            while ( nen.hasMoreElements() )
            {
                final NetworkInterface ni = nen.nextElement();
                final Enumeration<InetAddress> ien = ni.getInetAddresses();
                while ( ien.hasMoreElements() )
                {
                    final InetAddress ip = ien.nextElement();
                    // A later site-local address overwrites any earlier choice, so the last one
                    // seen wins. Other non-loopback addresses are taken only while nothing is
                    // chosen yet.
                    if ( ip.isSiteLocalAddress() ) ipaddress = ip;
                    else if ( ip.isLoopbackAddress() ) loopback = ip;
                    else if ( ipaddress == null ) ipaddress = ip;
                }
            }
            
            // Loopback is the fallback only when no other address turned up.
            if ( ipaddress == null ) ipaddress = loopback;
            
            return ipaddress;
        }
        catch ( final SocketException se )
        {
            // If the interfaces can't be listed, null is returned, and the name method maps that
            // to "localhost".
            return null;
        }
    }
    
    /**
     * Returns the "best" unique IP address name.
     * 
     */
    public static String getUniqueIPAddressName()
    {
        final InetAddress addr = getUniqueIPAddress();
        return ( addr == null ) ? "localhost" : addr.getHostName();
    }
}
