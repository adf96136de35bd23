/*
 * Chooses which proxies a connection to a given URI should use, drawing on proxy servers listed by
 * ISProxyManager, on watt.net.* system properties and on a host bypass list. getDefault builds one
 * shared instance, whose constructor loads the configured proxies into one map and one default
 * slot per protocol and then loads the bypass list. select checks the bypass list first, then the
 * protocol's system properties, then the configured proxies, and falls back to Proxy.NO_PROXY, so
 * it never returns an empty list. The bypass maps are static, so every instance shares them, and
 * setProxyBypassList swaps them out whole.
 */
package com.wm.net;

import com.wm.util.Config;
import com.wm.util.ISProxyManager;
import com.wm.util.StringMatcher;
import com.wm.util.Values;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class ISProxySelector extends ProxySelector {

    /**
     * Assigned inside the constructor rather than by getDefault, so any construction replaces the
     * shared instance.
     */
    private static ISProxySelector instance = null;

    /**
     * Keyed by proxy alias; loadProxies clears and refills these maps and the default slots.
     */
    Map<String, ISProxy> configuredHTTPProxies = new HashMap<String, ISProxy>();
    Map<String, ISProxy> configuredHTTPSProxies = new HashMap<String, ISProxy>();
    Map<String, ISProxy> configuredFTPProxies = new HashMap<String, ISProxy>();
    
    /**
     * When several proxies of one protocol are flagged default, the last one met in alias order
     * wins.
     */
    ISProxy defaultHTTPProxy = null;
    ISProxy defaultHTTPSProxy = null;
    ISProxy defaultFTPProxy = null;

    // when set, this selector replaces the system-wide default ProxySelector
    public static final String OVERRIDE_SYSTEM_PROXYSELCECTOR_PROP = "watt.net.overrideSystemProxyselector";
    
    /**
     * Exact host names, stored lower-case, as both key and value; the map is used only for key
     * lookups.
     */
    private static HashMap<String,String> bypassHosts = new HashMap<String,String>();
    /**
     * Patterns that contain '*', matched against hosts with StringMatcher.
     */
    private static HashMap<String,String> bypassWildcardHosts = new HashMap<String,String>();
    
    private ISProxySelector()
    {
        loadProxies();
        bypassHosts.put("localhost","localhost");
        loadProxyBypassList();
        
        instance = this;

        // Off unless the property is set, so by default this selector only serves callers that ask
        // for it explicitly.
        boolean override = Config.getBooleanProperty(false, OVERRIDE_SYSTEM_PROXYSELCECTOR_PROP);
        if (override) {
            ProxySelector.setDefault(this);
        }
    }
    
    /**
     * Synchronized so that two threads calling for the first time do not both construct a
     * selector.
     */
    public synchronized static ISProxySelector getDefault()
    {
        if(instance==null){
            new ISProxySelector();
        }
        return instance;
    }
    
    
    // replaces the bypass lists with the hosts from the given list
    public static final void setProxyBypassList(String bypassList)
    {
        HashMap<String,String> hosts = new HashMap<String,String>();
        HashMap<String,String> wildcardHosts = new HashMap<String,String>();
    
        // Both commas and spaces separate entries, so "localhost, *.local" yields the exact host
        // localhost and the wildcard *.local, with empty tokens skipped.
        StringTokenizer st = new StringTokenizer(bypassList,", ");
        String host;
        while(st.hasMoreTokens()){
            host = st.nextToken().toLowerCase();
            if(host.indexOf('*')>=0){
                wildcardHosts.put(host,host);
            }else{
                hosts.put(host,host);
            }
        }
        // New maps are assigned instead of clearing the old ones, so entries from an earlier list
        // never carry over.
        bypassHosts = hosts;
        bypassWildcardHosts = wildcardHosts;
    }
    
    public static final void loadProxyBypassList()
    {
        // With the property unset, the list is just "localhost".
        String bypassList = System.getProperty("watt.net.proxySkipList", "localhost");
        if(bypassList!=null){
            setProxyBypassList(bypassList);
        }
    }
    
    final static boolean bypassProxy(String host)
    {
        // A URI with no host, such as a file path, always goes direct.
        if (host == null || host.length()==0) {
            return true;
        }
        // Lower-cased because setProxyBypassList stores every entry lower-case.
        host = host.toLowerCase();
        if(bypassHosts.containsKey(host)){
            return true;
        }
        
        String   wcHost;
        for (Iterator<String> keyIterator = bypassWildcardHosts.keySet().iterator();keyIterator.hasNext(); )
        {
            wcHost = keyIterator.next();
            // The first pattern that matches ends the search; a new matcher is built for each
            // pattern on each call.
            if(new StringMatcher(wcHost).match(host)){
                return true;
            }
        }
        return false;
    }

    /**
     * Resets every map and default before reading, so proxies removed from the configuration
     * disappear; with no servers or no aliases, everything is left empty.
     */
    public void loadProxies(){
        
        configuredHTTPProxies.clear();
        configuredFTPProxies.clear();
        configuredHTTPSProxies.clear();
        
        defaultHTTPProxy = null;
        defaultFTPProxy = null;
        defaultHTTPSProxy = null;
       
        Values proxies = ISProxyManager.getProxyServers(); 
        if(proxies==null){
            return;
        }
        String[] aliases = proxies.getValueKeys(); 
        if(aliases==null){
            return;
        }
        for (int i = 0; i < aliases.length; i++) {
            Values proxyDetail = (Values) proxies.get(aliases[i]);
            String protocol = (String)proxyDetail.get("protocol");
            String hostname = (String) proxyDetail.get("host");
            // A missing port becomes the protocol's usual port, or -1 for an unknown protocol.
            int port = getValidPort((Integer)proxyDetail.get("port"),protocol);
            InetSocketAddress isa = InetSocketAddress.createUnresolved(hostname, port);
            String username = (String)proxyDetail.get("username");
            String handle = (String) proxyDetail.get("handle");
            boolean isDefault = ((String) proxyDetail.get("isDefault")).equalsIgnoreCase("Y");
            boolean enabled = ((String) proxyDetail.get("status")).equalsIgnoreCase("Enabled");
            String ftpType = null;
            if("ftp".equalsIgnoreCase(protocol)) {
              ftpType = proxyDetail.getString("ftpType");
            }
            // Every proxy is built as Proxy.Type.HTTP whatever its protocol, and a missing
            // username becomes an empty string.
            ISProxy proxy = new ISProxy(Proxy.Type.HTTP, isa, protocol, username==null?"":username, null , handle, ftpType, isDefault, enabled);
           
            // Proxies whose protocol is not http, https or ftp are built but kept in no map, so
            // select never offers them.
            if (proxy.getProtocol().equalsIgnoreCase("http")) {
                configuredHTTPProxies.put(aliases[i], proxy);
                if (isDefault) {
                    defaultHTTPProxy = proxy;
                }
            } else if (proxy.getProtocol().equalsIgnoreCase("https")) {
                configuredHTTPSProxies.put(aliases[i], proxy);
                if (isDefault) {
                    defaultHTTPSProxy = proxy;
                }
            } else if (proxy.getProtocol().equalsIgnoreCase("ftp")) {
                configuredFTPProxies.put(aliases[i], proxy);
                if (isDefault) {
                    defaultFTPProxy = proxy;
                }
            }
        }
    }
    
    /**
     * A non-null port is returned as given; for null, "http" gives 80, "HTTPS" gives 443 and "ftp"
     * gives 21 (case ignored), and any other protocol gives -1.
     */
    private int getValidPort (Integer port, String protocol) {
      int validPort = -1;
      
      if (port!=null) {
        try {
          validPort = port;
        } catch (NumberFormatException nfe) {
          if (protocol.equalsIgnoreCase("http")) {
            validPort = 80;
          } else if (protocol.equalsIgnoreCase("https")) {
            validPort = 443;
          } else if (protocol.equalsIgnoreCase("ftp")) {
            validPort = 21;
          }
        }
      } else {
        // empty port is allowed only if it is of known types
        if (protocol.equalsIgnoreCase("http")) {
          validPort = 80;
        } else if (protocol.equalsIgnoreCase("https")) {
          validPort = 443;
        } else if (protocol.equalsIgnoreCase("ftp")) {
          validPort = 21;
        }
      }
      
      return validPort;
    }
    
    /**
     * Disabled proxies are skipped; order follows the HashMap, so it is unspecified.
     */
    private void addProxies(List<Proxy> arraylist, Map<String, ISProxy> configuredProxies) 
    {
        ISProxy proxy;
        for(Iterator<ISProxy> iter = configuredProxies.values().iterator();iter.hasNext();)
        {
            proxy = iter.next();
            if(proxy.isEnabled()){
                arraylist.add(proxy);
            }
        }
    }

    /**
     * Order of precedence: bypass list, then the protocol's system properties, then the configured
     * proxies, with NO_PROXY on every path that finds nothing.
     */
    public List<Proxy> select(URI uri)
    {
        if (uri == null) {
            throw new IllegalArgumentException("URI can't be null.");
        }
        List<Proxy> selectedProxies = new ArrayList<Proxy>();
        if (bypassProxy(uri.getHost())) {
            selectedProxies.add(Proxy.NO_PROXY);

        } else {
            String protocol = uri.getScheme();
            // Once the host property for this protocol exists, configured proxies are ignored even
            // if the property yields no usable proxy; in that case the result is NO_PROXY.
            if(checkSystemProperties(protocol)){
                readSystemProperties(selectedProxies, protocol);
                if (selectedProxies.size() > 0) {
                    return selectedProxies;
                } else {
                    selectedProxies.add(Proxy.NO_PROXY);
                }
            } else if ("http".equalsIgnoreCase(protocol)) {
                select(uri, defaultHTTPProxy , configuredHTTPProxies,selectedProxies);
            } else if ("https".equalsIgnoreCase(protocol)) {
                select(uri, defaultHTTPSProxy, configuredHTTPSProxies ,selectedProxies);
            } else if ("ftp".equalsIgnoreCase(protocol)) {
                select(uri, defaultFTPProxy, configuredFTPProxies,selectedProxies);
            } else {
                selectedProxies.add(Proxy.NO_PROXY);
            }
        }
        return selectedProxies;
    }
    
    /**
     * An enabled default proxy is offered alone; otherwise every enabled configured proxy is
     * offered.
     */
    private void select(URI uri, ISProxy defaultProxy, Map<String, ISProxy> configuredProxies ,List<Proxy> selectedProxies){
        if (defaultProxy != null && defaultProxy.isEnabled()) {
            selectedProxies.add(defaultProxy);
        } else {
            // add all configured proxies first
            addProxies(selectedProxies, configuredProxies);
            
            // fall back to a direct connection when no proxy is enabled
            if(selectedProxies.size()==0){
                selectedProxies.add(Proxy.NO_PROXY);
            }
        }
    }

     private boolean checkSystemProperties(String protocol) {
         // Only checks that the host property exists, so a blank value still counts and leads to
         // NO_PROXY.
         if((protocol.equalsIgnoreCase("http") && ((System.getProperties().getProperty("watt.net.proxyHost")!=null))) ||
           (protocol.equalsIgnoreCase("https") && ((System.getProperties().getProperty("watt.net.secureProxyHost")!=null))) ||
           (protocol.equalsIgnoreCase("ftp") && ((System.getProperties().getProperty("watt.net.ftpProxyHost")!=null)))){
             return true;
         }
         return false;
     }
    
    private void readSystemProperties(List<Proxy> proxyList, String protocol){
        String pHost = null,pPort = null,pUser = null,pPass = null;
        if(protocol.equalsIgnoreCase("http")){
            pHost = System.getProperty("watt.net.proxyHost");
            pPort = System.getProperty("watt.net.proxyPort");
            pUser = System.getProperty("watt.net.proxyUser");
            pPass = System.getProperty("watt.net.proxyPass");

        }else if(protocol.equalsIgnoreCase("https")){
            pHost = System.getProperty("watt.net.secureProxyHost");
            pPort = System.getProperty("watt.net.secureProxyPort");
            pUser = System.getProperty("watt.net.secureProxyUser");
            pPass = System.getProperty("watt.net.secureProxyPass");
        }else if(protocol.equalsIgnoreCase("ftp")){
            pHost = System.getProperty("watt.net.ftpProxyHost");
            pPort = System.getProperty("watt.net.ftpProxyPort");
            pUser = System.getProperty("watt.net.ftpProxyUser");
            pPass = System.getProperty("watt.net.ftpProxyPass");
        }
        // Example: with the HTTP host set and watt.net.proxyPort set to "abc", parsing fails,
        // portValue stays null and getValidPort gives 80.
        if (pHost != null && pHost.trim().length() > 0) {
            // a missing or malformed port falls back to the protocol's default port
            Integer portValue = null;
            if (pPort != null) {
                try {
                    portValue = Integer.valueOf(pPort.trim());
                } catch (NumberFormatException nfe) {
                    portValue = null;
                }
            }
            InetSocketAddress host_port = InetSocketAddress.createUnresolved(pHost, getValidPort(portValue,protocol));
            // A proxy from system properties is always marked default and enabled, and a missing
            // user or password becomes an empty string.
            ISProxy proxy = new ISProxy(Proxy.Type.HTTP, host_port, protocol, pUser==null?"":pUser, pPass==null?"":pPass, null , null, true, true);
            proxyList.add(proxy);
        }
    }

    public void connectFailed(URI uri, SocketAddress socketaddress, IOException ioexception)
    {
        // Apart from checking its arguments, nothing happens, so a failed proxy stays in later
        // selections in the same order.
        if (uri == null || socketaddress == null || ioexception == null) {
            throw new IllegalArgumentException("Arguments can't be null.");
        } else {
            return;
        }
    }
} // end of ISProxySelector class
