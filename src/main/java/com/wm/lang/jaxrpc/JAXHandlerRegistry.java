package com.wm.lang.jaxrpc;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.soap.handler.HandlerExceptionErrorMsgType;
import com.wm.soap.handler.HandlerExceptionErrorMsgUtil;
import com.wm.soap.handler.HandlerType;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.handler.HandlerInfo;

/**
 * Maintains the          
 *      Handler descriptor names vs Handler-Object mapping
 *      QName (SOAP HeaderTypes) vs Handler descriptor names mapping
 */
 
public class JAXHandlerRegistry
{
    /**
     * This single shared instance is reached through current(); the private constructor prevents
     * others. Inbound and outbound each have their own set of maps, so a name or header registered
     * in one direction is invisible to the other.
     */
    static final JAXHandlerRegistry _JAXHandlerRegistry = new JAXHandlerRegistry();
   
    /**
     * Pass these as the boolean direction argument "in" of the methods below.
     */
    public static final boolean INBOUND = true;
    public static final boolean OUTBOUND = false;
    
    // datastructures to keep logical name or handler to an inverse mapping for quicker lookup
    // map key := logical name, value := Object Handler instance
    private java.util.Hashtable<String, Object> logical2HandlerIn = new java.util.Hashtable<String, Object>();
    private java.util.Hashtable<String, Object> logical2HandlerOut = new java.util.Hashtable<String, Object>();

    // map key := logical name, value := HandlerInfo
    private java.util.Hashtable<String, HandlerInfo> logical2HandlerInfoIn = new java.util.Hashtable<String, HandlerInfo>();
    private java.util.Hashtable<String, HandlerInfo> logical2HandlerInfoOut = new java.util.Hashtable<String, HandlerInfo>();
   
    /**
     * The name-to-handler and handler-to-name maps are kept in step by register and unregister,
     * and clear empties all eight maps.
     */
    private java.util.Hashtable<Object, String> handlerIn2Logical = new java.util.Hashtable<Object, String>();
    private java.util.Hashtable<Object, String> handlerOut2Logical = new java.util.Hashtable<Object, String>();

    // map key := QName, value := ArrayList list of handler logical names
    private java.util.Hashtable<QName, java.util.ArrayList<String>> qname2HandlerIn = new java.util.Hashtable<QName, java.util.ArrayList<String>>();
    /**
     * The lists hold logical names, not handlers. findHandlers resolves each name through find
     * when the lookup runs.
     */
    private java.util.Hashtable<QName, java.util.ArrayList<String>> qname2HandlerOut = new java.util.Hashtable<QName, java.util.ArrayList<String>>();

    /**
     * Codes come in pairs: the SOAP codes are used for HandlerType.JAXRPC_HANDLER and the SERVICE
     * codes for any other type. Each SERVICE code is its SOAP code plus 20, for example 8 and 28.
     */
    public static final int FAC_SOAP_HANDLER_ALREADY_REGISTERED = 8;
    public static final int FAC_SOAP_HANDLER_INIT_ERROR = 9;
    public static final int FAC_SOAP_HANDLER_DESTROY_FAILED = 10;
    public static final int FAC_SOAP_HANDLER_NOT_REGISTERED = 12;
    public static final int FAC_SERVICE_HANDLER_ALREADY_REGISTERED = 28;
    public static final int FAC_SERVICE_HANDLER_INIT_ERROR = 29;
    public static final int FAC_SERVICE_HANDLER_DESTROY_FAILED = 30;
    public static final int FAC_SERVICE_HANDLER_NOT_REGISTERED = 32;
   
    public static JAXHandlerRegistry current()
    {
        return _JAXHandlerRegistry;
    }
    
    private JAXHandlerRegistry()
    {
    }
    
    // clear existing handlers
    public void clear()
    {
        qname2HandlerIn.clear();
        qname2HandlerOut.clear();

        logical2HandlerIn.clear();
        logical2HandlerOut.clear();

        logical2HandlerInfoIn.clear();
        logical2HandlerInfoOut.clear();

        handlerIn2Logical.clear();
        handlerOut2Logical.clear();
    }
    
    /**
     * This is the same lookup as find(Object, boolean) and returns null for a handler not
     * registered in that direction.
     */
    public String getHandlerLogicalName(Object handler, boolean isInbound)
    {
        java.util.Hashtable<Object, String> instance;
        if(isInbound)
            instance = handlerIn2Logical;
        else
            instance = handlerOut2Logical;
        
        return instance.get(handler);
    }
    
    /**
     * Only handlers registered with a non-null HandlerInfo have an entry; all others yield null.
     */
    public javax.xml.rpc.handler.HandlerInfo getHandlerInfo(String logicalName, boolean isInbound)
    {
        java.util.Hashtable<String, HandlerInfo> handlerInfo;
        if(isInbound)
            handlerInfo = logical2HandlerInfoIn;
        else
            handlerInfo = logical2HandlerInfoOut;
        
        return handlerInfo.get(logicalName);
    }

    /**
     * Register the specified handler without a HandlerInfo 
     * for future invocations based on the header QNames.
     * Programmatically registered handlers will be of type 
     * com.wm.soap.handler.HandlerType.JAXRPC_HANDLER
     *
     * @param logicalName a logical name for this handler
     * @param handler the Handler Object
     * @param in if true the Handler is registered for 
     *           inbound communication, else for outbound
     * @return true if the Handler was successfully registered, false otherwise
     * @throws JAXRPCException if a handler with the given name was already registered
     *                         or if the handler couldn't be initialized, or if the
     *                         handler's getHeaders() method throws an exception.
     */
    public boolean register(String logicalName, Object handler, boolean in)
        throws JAXRPCException
    {
        // Passes a null HandlerInfo, so the handler's init receives null and no handler type is
        // recorded for unregister.
        return register(logicalName, handler, null, in);
    }

    /**
     * Register the specified handler using the specified HandlerInfo 
     * for future invocations based on the header QNames.
     * Also initializes the specified handler with the provided HandlerInfo.
     *
     * @param logicalName a logical name for this handler
     * @param handler the Handler Object
     * @param info the HandlerInfo used to initialize the Handler
     * @param in if true the Handler is registered for 
     *           inbound communication, else for outbound
     * @return true if the Handler was successfully registered, false otherwise
     * @throws JAXRPCException if a handler with the given name was already registered
     *                         or if the handler couldn't be initialized, or if the
     *                         handler's getHeaders() method throws an exception.
     */
    public boolean register(String logicalName, Object handler, HandlerInfo info, boolean in)
        throws JAXRPCException
    {
       // Registrations without an explicit type default to HandlerType.JAXRPC_HANDLER.
       return register(logicalName, handler, info, in, HandlerType.JAXRPC_HANDLER);
    }

   /**
     * Register the specified handler using the specified HandlerInfo 
     * for future invocations based on the header QNames.
     * Also initializes the specified handler with the provided HandlerInfo.
     *
     * @param logicalName a logical name for this handler
     * @param handler the Handler Object
     * @param info the HandlerInfo used to initialize the Handler
     * @param in if true the Handler is registered for 
     *           inbound communication, else for outbound
     * @param handlerType the handler type (stored in the HandlerInfo config map if any)
     * @return true if the Handler was successfully registered, false otherwise
     * @throws JAXRPCException if a handler with the given name was already registered
     *                         or if the handler couldn't be initialized, or if the
     *                         handler's getHeaders() method throws an exception.
     */
   public synchronized boolean register(String logicalName, Object handler, HandlerInfo info, boolean in, HandlerType handlerType)
         throws JAXRPCException
   {
        String handlerName = logicalName;
        // A null handler or name returns false without logging or throwing; every other failure
        // throws.
        if(handler == null || handlerName == null)
            return false;
      
        java.util.Hashtable<Object, String> instance;
        java.util.Hashtable<String, Object> logical;
        java.util.Hashtable<String, HandlerInfo> handlerInfo;
        java.util.Hashtable<QName, ArrayList<String>> qname;

        if(in)
        {
            instance = handlerIn2Logical;
            logical = logical2HandlerIn;
            handlerInfo = logical2HandlerInfoIn;
            qname = qname2HandlerIn;
        }
        else
        {
            instance = handlerOut2Logical;  
            logical = logical2HandlerOut;
            handlerInfo = logical2HandlerInfoOut;
            qname = qname2HandlerOut;
        }
            
        // The duplicate check runs before init, so a rejected duplicate is never initialized. The
        // check is per direction, so one name may be registered once inbound and once outbound.
        if(logical.containsKey(handlerName))
        {
            int journalLogErrorMsg = FAC_SERVICE_HANDLER_ALREADY_REGISTERED;
            if(HandlerType.JAXRPC_HANDLER == handlerType)
            {
                journalLogErrorMsg = FAC_SOAP_HANDLER_ALREADY_REGISTERED;
            }
            JournalLogger.logError(journalLogErrorMsg, 88, handlerName);
            throw HandlerExceptionErrorMsgUtil.buildJAXRPCException(handlerType, HandlerExceptionErrorMsgType.HANDLER_ALREADY_REGISTERED, "", handlerName);
        }

        // initialize
        try
        {
            //initialize with the HandlerInfo
            if(handler instanceof javax.xml.rpc.handler.Handler)
            {
                ((javax.xml.rpc.handler.Handler)handler).init(info);
            }
            else if(handler instanceof IHandler)
            {
                ((IHandler)handler).init(info);
            }
        }
        catch(Exception ex)
        {
            // Nothing has been stored yet, so a failing init leaves the registry unchanged. Any
            // Exception from init is logged and wrapped, with the original passed along as an
            // argument.
            int journalLogErrorMsg = FAC_SERVICE_HANDLER_INIT_ERROR;
            if(HandlerType.JAXRPC_HANDLER == handlerType)
            {
                journalLogErrorMsg = FAC_SOAP_HANDLER_INIT_ERROR;
            }
            JournalLogger.logError(journalLogErrorMsg, 88, handlerName, ex.getMessage());
            throw HandlerExceptionErrorMsgUtil.buildJAXRPCException(handlerType, HandlerExceptionErrorMsgType.HANDLER_INIT_ERROR, "", new Object[]{handlerName, ex});
        }
      
        // Headers are read only after init succeeds, because handlers like HandlerDynamic answer
        // from the HandlerInfo given to init. An exception from getHeaders is not caught, and
        // since nothing has been stored yet the registry stays unchanged.
        QName[] qnames = null;
        if(handler instanceof javax.xml.rpc.handler.Handler)
        {
            qnames = ((javax.xml.rpc.handler.Handler)handler).getHeaders();
        }
        else if(handler instanceof IHandler)
        {
            qnames = ((IHandler)handler).getHeaders();
        }
      
        // this list is null if the soap handler only handles body blocks or has no declared headers.
        if(qnames != null)
        {
            ArrayList<String> existingList;
            for(int i=0;i<qnames.length;i++)
            {
                // register the soap header
                existingList = qname.get(qnames[i]);
                if(existingList == null)
                    existingList = new ArrayList<String>();
               
                // Names are appended in registration order, and findHandlers returns handlers in
                // that order. Example: after init, inbound ns1/local1 holds [InOne, InTwo]. A
                // header repeated in one getHeaders result adds the name twice.
                existingList.add(handlerName);
                qname.put(qnames[i], existingList);
            }
        }
                  
        // A handler implementing neither Handler nor IHandler is never initialized or asked for
        // headers but is still stored, so find reaches it and findHandlers never does.
        logical.put(handlerName, handler);
        if(info != null)
        {
            Map handlerConfig = info.getHandlerConfig();
            if(handlerConfig != null)
            {
                // Stores the type in the HandlerInfo's config map under "handlerType" so that
                // unregister can read it back and pick the matching log code and exception type.
                // With no HandlerInfo, or a HandlerInfo whose config map is null, nothing is
                // stored, and unregister then treats the handler as HandlerType.SERVICE_HANDLER.
                handlerConfig.put("handlerType", handlerType);
            }
            handlerInfo.put(handlerName, info);
        }
        
        // The reverse map is keyed by the handler object, so one instance registered under two
        // names in one direction maps back to the later name.
        instance.put(handler, handlerName);
        return true;
   }

    /**
     * Deregisters and destroys the specified handler.
     *
     * @param logicalName the logical name for this handler
     * @param in if true the Handler was registered for 
     *           inbound communication, else for outbound
     * @return true if the Handler was successfully unregistered
     * @throws JAXRPCException if a handler for the given name was NOT registered
     *                         or if the handler couldn't be destroyed, or if the
     *                         handler's getHeaders() method throws an exception.
     */
    public synchronized boolean unregister(String logicalName, boolean in)
        throws JAXRPCException
    {
        String handlerName = logicalName;

        java.util.Hashtable<Object, String> instance;
        java.util.Hashtable<String, Object> logical;
        java.util.Hashtable<String, HandlerInfo> handlerInfo;
        java.util.Hashtable<QName, ArrayList<String>> qname;

        if(in)
        {
            instance = handlerIn2Logical;
            logical = logical2HandlerIn;
            handlerInfo = logical2HandlerInfoIn;
            qname = qname2HandlerIn;
        }
        else
        {
            instance = handlerOut2Logical;  
            logical = logical2HandlerOut;
            handlerInfo = logical2HandlerInfoOut;
            qname = qname2HandlerOut;
        }
            
        // A null or unknown name throws before the handler type is looked up, so this case always
        // uses the service-handler log code and exception type.
        if(handlerName == null || !logical.containsKey(handlerName))
        {
            JournalLogger.logError(FAC_SERVICE_HANDLER_NOT_REGISTERED, 88, handlerName);
            throw HandlerExceptionErrorMsgUtil.buildJAXRPCException(HandlerType.SERVICE_HANDLER, HandlerExceptionErrorMsgType.HANDLER_NOT_REGISTERED, "", new Object[]{handlerName});
        }
        HandlerType handlerType = HandlerType.SERVICE_HANDLER;
          
        if(handlerInfo != null)
        {
            HandlerInfo tempHandlerInfo = handlerInfo.get(handlerName);
            if(tempHandlerInfo != null)
            {
                Map handlerConfig = tempHandlerInfo.getHandlerConfig();
                if(handlerConfig != null)
                {
                    handlerType = (HandlerType)handlerConfig.get("handlerType");
                    if(handlerType == null)
                    {
                        handlerType = HandlerType.SERVICE_HANDLER;
                    }
                }
            }
        }
          
        Object handler;
        // The result of remove is checked again because containsKey and remove are separate
        // synchronized Hashtable calls, and another thread may remove the name in between.
        handler = logical.remove(handlerName);
        // check if this handler has been unregistered by another thread
        if(handler == null)
        {
            int journalLogErrorMsg = FAC_SERVICE_HANDLER_NOT_REGISTERED;
            if(HandlerType.JAXRPC_HANDLER == handlerType)
            {
                journalLogErrorMsg = FAC_SOAP_HANDLER_NOT_REGISTERED;
            }
            JournalLogger.logError(journalLogErrorMsg, 88, handlerName);
            throw HandlerExceptionErrorMsgUtil.buildJAXRPCException(handlerType, HandlerExceptionErrorMsgType.HANDLER_NOT_REGISTERED, "", handlerName);
        }
          
        if(handlerInfo != null)
            handlerInfo.remove(handlerName);
          
        // Only a reverse entry that names this registration goes; the same handler may stand under
        // a later name.
        instance.remove(handler, handlerName);
          
        // Headers are read before destroy because a handler may need state set by init to answer;
        // HandlerDynamic returns the headers of the HandlerInfo it was given. If getHeaders throws
        // here, the name, HandlerInfo and reverse entries are already removed while the header
        // lists still hold the name.
        QName[] qnames = null;
        if(handler instanceof javax.xml.rpc.handler.Handler)
        {
            qnames = ((javax.xml.rpc.handler.Handler)handler).getHeaders();
        }
        else if(handler instanceof IHandler)
        {
            qnames = ((IHandler)handler).getHeaders();
        }
            
        try
        {
            if(handler instanceof javax.xml.rpc.handler.Handler)
            {
                ((javax.xml.rpc.handler.Handler)handler).destroy();
            }
            else if(handler instanceof IHandler)
            {
                ((IHandler)handler).destroy();
            }
        }
        catch(Exception ex)
        {
            int journalLogErrorMsg = FAC_SERVICE_HANDLER_DESTROY_FAILED;
            if(HandlerType.JAXRPC_HANDLER == handlerType)
            {
                journalLogErrorMsg = FAC_SOAP_HANDLER_DESTROY_FAILED;
            }
            JournalLogger.logError(journalLogErrorMsg, 88, handlerName, ex.getMessage());
            throw HandlerExceptionErrorMsgUtil.buildJAXRPCException(handlerType, HandlerExceptionErrorMsgType.HANDLER_DESTROY_ERROR, "", new Object[]{handlerName, ex, ex.getMessage()});
        }
        finally
        {
            // even if the handler fails to destroy, remove it from the handler registration chain
            if(qnames != null)
            {
                // This cleanup runs even when destroy throws, and the exception still propagates
                // afterwards. Callers then see a failure for a handler that has already been fully
                // deregistered.
                ArrayList<String> handlerList;
                // Cleanup uses the headers the handler reports now. If they differ from those
                // reported at registration, the name stays in the lists of headers reported only
                // at registration.
                for(int i=0;i<qnames.length;i++)
                {
                    // remove the handler from this soap header's list
                    handlerList = qname.get(qnames[i]);
                    if(handlerList != null)
                    {
                        // ArrayList.remove drops only the first occurrence. A name added twice,
                        // because getHeaders listed one header twice, keeps one copy. Lists left
                        // empty are removed, so the table holds only non-empty lists.
                        handlerList.remove(handlerName);
                        if(handlerList.isEmpty())
                            qname.remove(qnames[i]);
                        else
                            qname.put(qnames[i], handlerList);
                      }
                }
            }
        }
        return true;
	}

    /**
     * Find the handler and return the registered handler instance.
     *
     * @param key the logical name for this handler
     * @param in use the input registry
     * @return the Object handler instance
     */
    public Object find(String key, boolean in)
    {
        if(in)
            return logical2HandlerIn.get(key);
        else
            return logical2HandlerOut.get(key);
    }

    /**
     * Find the handler and return the registered handler logical name.
     *
     * @param handler the registered handler instance
     * @param in use the input registry
     * @return the logical name for this handler
     */
    public String find(Object handler, boolean in)
    {
        if(in)
            return handlerIn2Logical.get(handler);
        else
            return handlerOut2Logical.get(handler);
    }
   
    /**
     * find registered handlers based on the SOAP Header types.
     * 
     * @param qname the SOAP header type
     * @param in use the input registry
     * @return an array of handler Objects
     */
    public Object[] findHandlers(QName qname, boolean in)
    {
        java.util.Hashtable<String, Object> logical;
        java.util.Hashtable<QName, ArrayList<String>> qn;
        if(in)
        {
            logical = logical2HandlerIn;
            qn = qname2HandlerIn;
        }
        else
        {
            logical = logical2HandlerOut;
            qn = qname2HandlerOut;
        }
        
        // check if a header mapping is available for this direction
        if(qn == null)
            return null;
        
        java.util.ArrayList<String> handlerList = qn.get(qname);
       
        // Returns null, not an empty array, when no handler is registered for the header. Example:
        // in main, unregistering InTwo empties and removes the list for ns1/local2, so that lookup
        // returns null.
        if(handlerList == null || handlerList.isEmpty())
            return null;
          
        Object handlers[] = new Object[handlerList.size()];
        for(int i=0;i<handlers.length;i++)
        {
            // the name at this index is the logical name, get the handler
            handlers[i] = find(handlerList.get(i), in);
        }
        
        return handlers;
	}
   
    /**
     * Similar to the above method but returns the handlers that implement IHandler
     * unless compatibilityMode is set.
     * @param qname the SOAP header type
     * @param in use the input registry
     * @param compatibilityMode if true all handlers are returned
     * @return Object[] handlers, or null if none match
     */
    public Object[] findHandlers(QName qname, boolean in, boolean compatibilityMode)
    {
        java.util.Hashtable<String, Object> logical;
        java.util.Hashtable<QName, ArrayList<String>> qn;
        if(in)
        {
            logical = logical2HandlerIn;
            qn = qname2HandlerIn;
        }
        else
        {
            logical = logical2HandlerOut;
            qn = qname2HandlerOut;
        }
        
        // check if a header mapping is available for this direction
        if(qn == null)
            return null;
        
        java.util.ArrayList<String> handlerList = qn.get(qname);
       
        if(handlerList == null || handlerList.isEmpty())
            return null;
          
        java.util.List<Object> handlers = new ArrayList<Object>(handlerList.size());
        
        int size = handlerList.size();
        Object handlerObj;
        for(int i=0; i<size; i++)
        {
            // the name at this index is the logical name, get the handler
            handlerObj = find(handlerList.get(i), in);
            // Without compatibilityMode only IHandler instances are kept, and
            // javax.xml.rpc.handler.Handler implementations are dropped.
            if (compatibilityMode || handlerObj instanceof IHandler)
                handlers.add(handlerObj);
        }
        
        // A result with every handler filtered out returns null, the same as a header with no
        // registration.
        if (handlers.size() == 0)
            handlers = null;
        
        return (handlers == null) ? null : handlers.toArray(new Object[handlers.size()]);
	}

   /**
    * list all the handlers.
    *
    * @param in use the input registry
    * @return an IData Array of IData[] of all handlers
    */
   public IData[] list(boolean in)
   {
      java.util.Vector<IData> v = new java.util.Vector<IData>();

      java.util.Hashtable<String, Object> logical;
      java.util.Hashtable<String, HandlerInfo> handlerInfo;
      java.util.Hashtable<QName, ArrayList<String>> qname;
      if(in)
      {
          logical = logical2HandlerIn;
          handlerInfo = logical2HandlerInfoIn;
          qname = qname2HandlerIn;
      }
      else
      {
          logical = logical2HandlerOut;
          handlerInfo = logical2HandlerInfoOut;
          qname = qname2HandlerOut;
      }

      String key;
      Object handler;
      HandlerInfo info;
      IData tuple;
      IDataCursor tuplecr;
      IDataCursor qncr;
      IData[] qn;

      // Hashtable enumeration order is unspecified, so the array does not follow registration
      // order.
      Enumeration<String> keys = logical.keys();
      while (keys.hasMoreElements())
      {
         key = keys.nextElement();
         handler = find(key, in);
         // a handler unregistered since the keys were read is left out
         if (handler == null)
            continue;

         tuple = IDataFactory.create();
         tuplecr = tuple.getCursor();

         // Each entry has descriptiveName and className. policyType is added only when non-blank,
         // and Headers only when getHeaders returns non-null. getHeaders is called again on every
         // listing.
         tuplecr.insertAfter("descriptiveName", key);
         tuplecr.insertAfter("className", handler.getClass().getName());

         info = handlerInfo.get(key);
         if(info != null)
         {
            Map config = info.getHandlerConfig();
            if (config != null) {
               String policyType = (String) config.get("policyType");
               if( (policyType != null) && (policyType.trim().length() >0) ) {
                  tuplecr.insertAfter("policyType", policyType);
               }
            }
         }
         QName[] qnames = null;
         // this list is null if the soap handler only handles body blocks or has no declared headers.
         if(handler instanceof javax.xml.rpc.handler.Handler)
         {
            qnames = ((javax.xml.rpc.handler.Handler)handler).getHeaders();
         }
         else if(handler instanceof IHandler)
         {
            qnames = ((IHandler)handler).getHeaders();
         }

         if(qnames != null)
         {
            qn = new IData[qnames.length];

            for(int i=0;i<qnames.length;i++)
            {
               qn[i] = IDataFactory.create();
               qncr = qn[i].getCursor();
               qncr.insertAfter("namespace", qnames[i].getNamespaceURI());
               qncr.insertAfter("localName", qnames[i].getLocalPart());
               qncr.destroy();
            }
            tuplecr.insertAfter("Headers", qn);
         }
         // add the tuple to the vector
         v.addElement(tuple);
      }
      IData[] list = new IData[v.size()];
      for (int i = 0; i < v.size(); i++)
      {
         list[i] = v.elementAt(i);
      }
      return list;
   }
   
    /**
     * list Handlers and return an array of IData.
     *
     * @param in use the input discovery registry
     * @param compatibilityMode if false only handlers implementing IHandler are listed
     * @return an array of IData
     */
    public IData[] list(boolean in, boolean compatibilityMode)
    {
        java.util.Vector<IData> v = new java.util.Vector<IData>();
      
        java.util.Hashtable<String, Object> logical;
        java.util.Hashtable<String, HandlerInfo> handlerInfo;
        java.util.Hashtable<QName, ArrayList<String>> qname;
        if(in)
        {
            logical = logical2HandlerIn;
            handlerInfo = logical2HandlerInfoIn;
            qname = qname2HandlerIn;
        }
        else
        {
            logical = logical2HandlerOut;
            handlerInfo = logical2HandlerInfoOut;
            qname = qname2HandlerOut;
        }
        
        String key;
        Object handler;
        HandlerInfo info;
        IData tuple;
        IDataCursor tuplecr;
        IDataCursor qncr;
        IData[] qn;
        
        Enumeration<String> keys = logical.keys();
        while (keys.hasMoreElements())
        {
            key = keys.nextElement();
            handler = find(key, in);
            
            // With compatibilityMode false, handlers that don't implement IHandler are skipped,
            // the same as in findHandlers; so is one unregistered since the keys were read.
            if(handler == null || !compatibilityMode && !(handler instanceof IHandler))
                continue;

            tuple = IDataFactory.create();
            tuplecr = tuple.getCursor();

            tuplecr.insertAfter("descriptiveName", key);
            tuplecr.insertAfter("className", handler.getClass().getName());
            
            info = handlerInfo.get(key);
            if(info != null)
            {
                Map config = info.getHandlerConfig();
                if (config != null) {
                    String policyType = (String) config.get("policyType");
                    if( (policyType != null) && (policyType.trim().length() >0) ) {
                        tuplecr.insertAfter("policyType", policyType);
                    }
                }
            }
            QName[] qnames = null;
            // this list is null if the soap handler only handles body blocks or has no declared headers.
            if(handler instanceof javax.xml.rpc.handler.Handler)
            {
                qnames = ((javax.xml.rpc.handler.Handler)handler).getHeaders();
            }
            else if(handler instanceof IHandler)
            {
                qnames = ((IHandler)handler).getHeaders();
            }
        
            if(qnames != null)
            {
                qn = new IData[qnames.length];
            
                for(int i=0;i<qnames.length;i++)
                {
                    qn[i] = IDataFactory.create();
                    qncr = qn[i].getCursor();
                    qncr.insertAfter("namespace", qnames[i].getNamespaceURI());
                    qncr.insertAfter("localName", qnames[i].getLocalPart());
                    qncr.destroy();
                }
            tuplecr.insertAfter("Headers", qn);
            }
          // add the tuple to the vector
          v.addElement(tuple);
        }
        IData[] list = new IData[v.size()];
        for (int i = 0; i < v.size(); i++)
        {
            list[i] = v.elementAt(i);
        }
        return list;
    }
   
	public String toString()
	{
		return toString("List of registered handlers:");
	}
   
    public String toString(String title)
    {
        StringBuffer sb = new StringBuffer();
        sb.append(title+"\n Inbound:\n");

        Object handler;
        int index = 1;
        String logicalName;

        Enumeration<String> keys = logical2HandlerIn.keys();
        while (keys.hasMoreElements())
        {
            logicalName = keys.nextElement();
            handler = find(logicalName, true);
            String handlerName = handler.getClass().getName();
            sb.append("  ("+index+") "+logicalName+" : "+handlerName+"\n");
            index++;
        }
        
        sb.append("\n\n Outbound:\n");
        keys = logical2HandlerOut.keys();
        // Numbering restarts at 1 for the outbound section.
        index = 1;
        while (keys.hasMoreElements())
        {
            logicalName = keys.nextElement();
            handler = find(logicalName, false);
            String handlerName = handler.getClass().getName();
            sb.append("  ("+index+") "+logicalName+" : "+handlerName+"\n");
            index++;
        }
        return sb.toString();
    }
   
    /**
     * Exercises the registry with the nested test handlers; results are not checked, only printed
     * by the handlers. Unregistering InTwo first shrinks ns1/local1 to [InOne].
     */
    public static void main(String[] args)
    {
        try
        {
            JAXHandlerRegistry jaxReg = JAXHandlerRegistry.current();
            jaxReg.init();
            IData[] hList = null;

            // Test hList = jaxReg.list(boolean);
            hList = jaxReg.list(true);
            hList = jaxReg.list(false);

            // Test Registry.find(logical-name)
            Object h = jaxReg.find("InThree", true);
            h = jaxReg.find("InOne", true);
            h = jaxReg.find("InTwo", true);
            h = jaxReg.find("InSix", true);        
            h = jaxReg.find("noneIn", true);  // should return null
            h = jaxReg.find("noneOut", false);  // should return null
            
            // Test Registry.findHandlers(qname)
            Object[] hList2 = jaxReg.findHandlers(new QName("ns1", "local1"), true);
            hList2 = jaxReg.findHandlers(new QName("ns1", "local2"), true);
            hList2 = jaxReg.findHandlers(new QName("ns1", "local3"), true);
            hList2 = jaxReg.findHandlers(new QName("ns1", "local4"), true);
            hList2 = jaxReg.findHandlers(new QName("ns1", "local6"), true);
            hList2 = jaxReg.findHandlers(new QName("ns1", "local7"), true);
            hList2 = jaxReg.findHandlers(new QName("ns1", "none"), true);
            
            // Test unregister
            jaxReg.unregister("InTwo", true);
            jaxReg.unregister("InThree", true);
            jaxReg.unregister("InOne", true);
            jaxReg.unregister("InSix", true);
            jaxReg.unregister("OutTwo", false);
            jaxReg.unregister("OutThree", false);
            jaxReg.unregister("OutOne", false);
            jaxReg.unregister("OutSix", false);
            
            hList = jaxReg.list(true);
            hList = jaxReg.list(false);

            // The second registration of "DuplicateIn" throws, and the catch below prints it.
            jaxReg.initDuplicate();  // should throw error

        }
        catch(JAXRPCException ex)
        {
            ex.printStackTrace();
        }
    }
    
    private void init()
        throws JAXRPCException
    {
        boolean inbound = true;
        boolean outbound = false;

        register("InOne", new HandlerOne(), inbound);
        register("InTwo", new HandlerTwo(), inbound);
        register("InThree", new HandlerThree(), inbound);
        // HandlerDynamic has no fixed headers and reports those of this HandlerInfo, so ns1/local6
        // and ns1/local7 both map to InSix.
        register("InSix", new HandlerDynamic(), new HandlerInfo(HandlerDynamic.class, null, new QName[]{new QName("ns1", "local6"), new QName("ns1", "local7")}), inbound);

        register("OutSix", new HandlerDynamic(), new HandlerInfo(HandlerDynamic.class, null, new QName[]{new QName("ns1", "local6"), new QName("ns1", "local7")}), outbound);
        register("OutThree", new HandlerThree(), outbound);
        register("OutTwo", new HandlerTwo(), outbound);
        register("OutOne", new HandlerOne(), outbound);
    }

    private void initDuplicate()
        throws JAXRPCException
    {
        register("DuplicateIn", new HandlerOne(), true);
        register("DuplicateIn", new HandlerOne(), true);
    }        

    /**
     * A test handler whose init ignores the HandlerInfo and whose headers are fixed at ns1/local1.
     * The subclasses override getHeaders to declare other headers.
     */
    class HandlerOne implements IHandler
    {
        public boolean handleRequest(Object messageContext)
        {
            return true;
        }
        public boolean handleResponse(Object messageContext)
        {
            return true;
        }
        public boolean handleFault(Object messageContext)
        {
            return true;
        }

        public void init(HandlerInfo info)
        {
            System.out.println("HandlerOne:init invoked with:"+info);
        }

        public void destroy()
        {
            System.out.println("HandlerOne:destroy invoked");
        }

        public QName[] getHeaders()
        {
            System.out.println("HandlerOne:getHeaders invoked");
            return new QName[]{new QName("ns1", "local1")};
        }
    }

    class HandlerTwo extends HandlerOne
    {
        public void init(HandlerInfo info)
        {
            System.out.println("HandlerTwo:init invoked with:"+info);
        }

        public void destroy()
        {
            System.out.println("HandlerTwo:destroy invoked");
        }

        public QName[] getHeaders()
        {
            System.out.println("HandlerTwo:getHeaders invoked");
            return new QName[]{new QName("ns1", "local1"), new QName("ns1", "local2")};
        }
    }

    class HandlerThree extends HandlerOne
    {
        public void init(HandlerInfo info)
        {
            System.out.println("HandlerThree:init invoked with:"+info);
        }

        public void destroy()
        {
            System.out.println("HandlerThree:destroy invoked");
        }

        public QName[] getHeaders()
        {
            System.out.println("HandlerThree:getHeaders invoked");
            // ns1/local5 is registered for InThree even though main never queries it.
            return new QName[]{new QName("ns1", "local3"), new QName("ns1", "local4"), new QName("ns1", "local5")};
        }
    }

    class HandlerDynamic extends HandlerOne
    {
        private javax.xml.rpc.handler.HandlerInfo info;

        public void init(HandlerInfo info)
        {
            System.out.println("HandlerDynamic:init invoked with:"+info);
            this.info = info;
        }

        public void destroy()
        {
            System.out.println("HandlerDynamic:destroy invoked");
            return;
        }

        public QName[] getHeaders()
        {
            System.out.println("HandlerDynamic:getHeaders invoked");
            // info is set only by init, so this must not be called before init; register always
            // calls init before reading headers.
            return info.getHeaders();
        }
    }
}
