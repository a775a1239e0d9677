package com.wm.app.b2b.ws.util;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.jms.consumer.JMSTriggerFacade;
import com.wm.app.b2b.server.ns.Interface;
import com.wm.app.b2b.server.ns.InterfaceFilter;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.wss.JMSTransportListenerInfo;
import com.wm.app.b2b.server.wss.JMSTransportSenderInfo;
import com.wm.app.b2b.server.wss.WSStackDeploymentUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSEndpoint;
import com.wm.lang.websvc.WSEndpoint.HTTPTransportInfo;
import com.wm.lang.websvc.WSEndpoint.JMSEndpointInfo;
import com.wm.lang.websvc.WSEndpoint.MessageInfo;
import com.wm.lang.websvc.WSEndpoint.TransportInfo;
import com.wm.lang.websvc.WSEndpoint.TransportInfo.TransportType;
import com.wm.lang.websvc.WSEndpointManager;
import com.wm.passman.PasswordManagerException;
import com.wm.util.JournalLogger;
import com.wm.util.security.WmSecureString;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/** 
 * A facade for WSEndpoint manager that
 * takes care of JMS provider endpoint triggers updates.
 * 
 */

public class WSEndpointManagerFacade {

    /**
     * Event type passed to every security audit entry this class writes.
     */
    private static final String secEventType = "WEB SERVICES";
    private static final String SUCCESS = "SUCCESS";
    /**
     * Set only by initializeEndpointManager. Every other method dereferences it, so it must run
     * first.
     */
    private static WSEndpointManager endpointManager = null;

    /**
     * Password handles are this prefix plus endpoint type, transport type and alias, joined with
     * dots. For example, CONSUMER, HTTP and alias "a" produce
     * "wm.is.admin.WSEndpoint.transport.CONSUMER.HTTP.a" (assuming those toString values).
     */
    public static final String DEFAULT_TRANSPORT_PASSWORD_HANDLE_PREFIX = "wm.is.admin.WSEndpoint.transport.";
    public static final String DEFAULT_MESSAGE_PASSWORD_HANDLE_PREFIX = "wm.is.admin.WSEndpoint.message.";
    /**
     * Mask written in place of a non-blank password in IData views.
     */
    public static final String PASSWORD_STRING="*****";
	
    /**
     * Initialize the endpoint manager objects and 
     * load JMS provider endpoint triggers.
     * 
     */
    public static void initializeEndpointManager() {
        File parentFile = new File(Server.getConfDir(), "endpoints");
        
        endpointManager = new WSEndpointManager(
            new File(parentFile, "consumerHTTP.cnf"),
            new File(parentFile, "consumerHTTPS.cnf"),
            new File(parentFile, "consumerJMS.cnf"),
            new File(parentFile, "providerHTTP.cnf"),
            new File(parentFile, "providerHTTPS.cnf"),
            new File(parentFile, "providerJMS.cnf"));
        
        // read all JMS Provider endpoints and dynamically load JMS triggers
        List<IData> triggerDataArray = endpointManager.getEndpointTriggersAsData();
        
        if (triggerDataArray != null && !triggerDataArray.isEmpty()) {
            Iterator<IData> it = triggerDataArray.iterator();
            IData trigger;
            
            while(it.hasNext()) {
                try {
                    trigger = it.next();    
                    // Each trigger is loaded in its own try, so one failing trigger is logged and
                    // does not stop the others from loading.
                    JMSTriggerFacade.dynamicallyLoadTrigger(null, trigger);
                } catch (Exception ex) {
                    JournalLogger.logError(2, 141, ex.toString());
                }
            }
        }
    }

    
    /**
     * Fetch a consumer endpoint, with the specified name, supporting
     * the specified transport.
     *
     * @param alias
     * 		the endpoint's alias name
     *
     * @param transportType
     *		the transport for which the endpoint is configured
     *
     * @throws Exception
     * 		a problem occurs while fetching the endpoint
     *
     * @return the endpoint, or null
     */
    public static WSEndpoint getConsumerEndpoint(String alias,
                                                 TransportType transportType)
        throws Exception {
        return getEndpoint(alias, WSEndpoint.CONSUMER, transportType);
    }
	

    /**
     * Fetch a provider endpoint, with the specified name, supporting
     * the specified transport.
     *
     * @param alias
     * 		the endpoint's alias name
     *
     * @param transportType
     *		the transport for which the endpoint is configured
     *
     * @throws Exception
     * 		a problem occurs while fetching the endpoint
     *
     * @return the endpoint, or null
     */
    public static WSEndpoint getProviderEndpoint(String alias,
                                                 TransportType transportType)
        throws Exception {
        return getEndpoint(alias, WSEndpoint.PROVIDER, transportType);
    }

	
    /**
     * A generalized endpoint fetcher.
     *
     * @param alias
     * 		the endpoint's alias name
     *
     * @param endpointType
     * 		the type of endpoint required
     *
     * @param transportType
     *		the transport for which the endpoint is configured
     *
     * @throws Exception
     * 		a problem occurs while fetching the endpoint
     *
     * @return the endpoint, or null
     */
    public static WSEndpoint getEndpoint(String alias,
                                         WSEndpoint.WSEndpointAliasType endpointType,
                                         TransportType transportType)
        throws Exception {
        // A null alias returns null without consulting the manager.
        if (alias == null)
            return null;

        WSEndpoint endpoint = endpointManager.getEndpoint(alias, endpointType, transportType);	
        // Only consumer endpoints carry outbound credentials, so only they are filled from the
        // password store.
        if(endpoint != null && endpoint.isConsumerAlias()){
            populateEndpointWithPasswords(endpoint);
        }
        return endpoint;
    }

    
    /**
     * Return all consumer endpoints supporting
     * the specified transport.
     *
     * @param endpointType
     * 		ignored; consumer endpoints are always listed
     *
     * @param transportType
     *		the transport for which the endpoints are configured
     *
     * @throws Exception
     * 		a problem occurs while listing the endpoints
     *
     * @return a list of endpoints
     */
    public static WSEndpoint[] listConsumerEndpoints(WSEndpoint.WSEndpointAliasType endpointType,
                                                     TransportType transportType)
        throws Exception
    {
       return listEndpoints(WSEndpoint.CONSUMER, transportType);
    }


    /**
     * Return all provider endpoints supporting
     * the specified transport.
     *
     * @param endpointType
     * 		ignored; provider endpoints are always listed
     *
     * @param transportType
     *		the transport for which the endpoints are configured
     *
     * @throws Exception
     * 		a problem occurs while listing the endpoints
     *
     * @return a list of endpoints
     */
    public static WSEndpoint[] listProviderEndpoints(WSEndpoint.WSEndpointAliasType endpointType,
                                                     TransportType transportType)
        throws Exception
    {
       return listEndpoints(WSEndpoint.PROVIDER, transportType);
    }

    
    /**
     * Return all endpoints of the specified type supporting
     * the specified transport.
     *
     * @param endpointType
     * 		the type of endpoints required
     *
     * @param transportType
     *		the transport for which the endpoints are configured
     *
     * @throws Exception
     * 		a problem occurs while listing the endpoints
     *
     * @return a list of endpoints
     */
    public static WSEndpoint[] listEndpoints(WSEndpoint.WSEndpointAliasType endpointType,
                                             TransportType transportType)
        throws Exception
    {
        // Consumer entries in the returned array have missing passwords filled in place from the
        // password store.
        WSEndpoint []endpoints =  endpointManager.listEndpoints(endpointType, transportType);
        
        if (endpoints != null && endpoints.length > 0) {
            for (WSEndpoint endpoint : endpoints) {
                if (endpoint.isConsumerAlias()) {
                    populateEndpointWithPasswords(endpoint);
                }
            }
        }
        
        return endpoints;
    }
	
    
    /**
     * Add a new WSEndpoint.
     *
     * @param alias
     * 		the new aliasname
     *
     * @param oldAlias
     * 		the old alias name or null if its a new alias, in which case
     *		a null oldAlias param is OK
     *
     * @param description
     * 		alias description
     *
     * @param endpointType
     * 		PROVIDER or CONSUMER
     *
     * @param tInfo
     * 		the endpoint's transport info, may be null if the endpoint
     *		type requires no additional information
     *
     * @param mInfo
     * 		the endpoint's message info, may be null if the endpoint
     *		requires no additional information
     */
    public static WSEndpoint addEndpoint(String alias,
                                         String oldAlias,
                                         String description,
                                         WSEndpoint.WSEndpointAliasType endpointType,
                                         TransportInfo tInfo,
                                         MessageInfo mInfo)
        throws Exception {
        String transportPasswordHandle = null;
        WSEndpoint oldEndpoint = null;

        // fetch the old endpoint on rename so its passwords can be removed later.
        if(!(oldAlias == null) && !oldAlias.equals(alias) && tInfo != null){
            // The old endpoint must be fetched before the manager replaces it; otherwise its
            // password handles could no longer be derived.
            oldEndpoint = getEndpoint(oldAlias, endpointType, tInfo.getTransportType());
        }

        if (tInfo != null) {
            if (tInfo.isTransportTypeHTTP() || tInfo.isTransportTypeHTTPS()) {
                HTTPTransportInfo httpTransportInfo = (HTTPTransportInfo) tInfo;
                // The handle is built from the new alias, so on a rename the password is saved
                // under the new name.
                transportPasswordHandle = generateTransportPasswordHandle(alias,
                                                                          endpointType,
                                                                          tInfo.getTransportType());
            } else if (tInfo.isTransportTypeJMS() &&
                endpointType == WSEndpoint.WSEndpointAliasType.PROVIDER) { // process JMS provider
                JMSEndpointInfo jmsEndpointInfo = (JMSEndpointInfo) tInfo;

                // The JMS provider trigger is registered before the endpoint is saved to the
                // manager.
                JMSTriggerFacade.addWSProviderEndpoint(alias, jmsEndpointInfo);
            }
        }

        String messagePasswordHandle = null;
        if (mInfo != null) {
            // The manager keeps an endpoint without transport info as an HTTP one.
            messagePasswordHandle = generateMessagePasswordHandle(alias,
                                                                  endpointType,
                                                                  (tInfo != null) ? tInfo.getTransportType() : TransportInfo.HTTP);
        }
        
        // add it to the endpoint manager.    
        WSEndpoint addedEndpoint = endpointManager.addEndpoint(alias,
                                                               oldAlias, description,
                                                               endpointType, tInfo, mInfo);

        if (addedEndpoint != null && addedEndpoint.isConsumerAlias()) {
            if(!(oldAlias == null) && !oldAlias.equals(alias)) {
                deletePassowrds(oldEndpoint);
            }
            //Save Passwords.
            if (tInfo != null) {
                if ((tInfo.isTransportTypeHTTP()) || (tInfo.isTransportTypeHTTPS())) {

                    HTTPTransportInfo httpTransportInfo = (HTTPTransportInfo) tInfo;

                    //Storing and set passowrd into TransportInfo for returning to caller.
                    if (httpTransportInfo.getUser() != null && httpTransportInfo.getPassword() != null) {
                        OutboundPasswordManager.storePassword(transportPasswordHandle, new WmSecureString(httpTransportInfo.getPassword()));
                        ((HTTPTransportInfo) addedEndpoint.getTransportInfo()).setPassword(httpTransportInfo.getPassword());
                    }

                    // No transport password given: remove any stored one.
                    if (httpTransportInfo.getPassword() == null) {
                        // A null password removes the stored one. A password given without a user
                        // is neither stored nor removed.
                        OutboundPasswordManager.removePassword(transportPasswordHandle);
                    }
                }
            }

            if (mInfo != null) {

                if (mInfo.getUser() != null && mInfo.getPassword() != null) {
                    OutboundPasswordManager.storePassword(messagePasswordHandle, new WmSecureString(mInfo.getPassword()));
                    addedEndpoint.getMessageInfo().setPassword(mInfo.getPassword());
                }
                // No message password given: remove any stored one.
                if (mInfo.getPassword() == null) {
                    OutboundPasswordManager.removePassword(messagePasswordHandle);
                }
            }       
            
            // An update (oldAlias present) is logged with the transport data, minus the password,
            // plus message settings. A new alias is logged by name only.
            if(AuditLogManager.isSecurityLogEnabled()){
                if(oldAlias != null){
                    IData tData = (tInfo != null) ? tInfo.getAsData(endpointType) : IDataFactory.create();
                    //remove passwords from logging
                    IDataCursor tDataCursor = tData.getCursor();
                    // Drops the password from the transport data before it goes into the audit
                    // text.
                    if (tDataCursor.first("password")) {
                        tDataCursor.delete();
                    }
                    tDataCursor.destroy();
        		
                    StringBuffer transportInfo = new StringBuffer(tData.toString());
                    StringBuffer messageInfo = new StringBuffer(50);

                    if (mInfo != null) {
                        if (mInfo.getKeyStoreAlias() != null) {
                            messageInfo.append(" Server Private key KeyStore alias:").append(mInfo.getKeyStoreAlias());
                        }
                        if (mInfo.getTrustStoreAlias() != null) {
                            messageInfo.append(" TrustStore alias:").append(mInfo.getTrustStoreAlias());
                        }
                        if (mInfo.getUser() != null) {
                            messageInfo.append(" User Name:").append(mInfo.getUser());
                        }
                        if (mInfo.getPartnerPublicKeyFileName() != null) {
                            messageInfo.append(" Partner Public Key File Name:").append(mInfo.getPartnerPublicKeyFileName());
                        }
                    }
		
                    AuditLogManager.securityLog(secEventType, "138", SUCCESS, 
				new Object[]{ alias, " { " + transportInfo.toString() + " }", " { " + messageInfo.toString() + " }" });
		} else {
		    AuditLogManager.securityLog(secEventType, "137", SUCCESS, new Object[]{alias});
		}
		
            }
        }     
        return addedEndpoint;
    }
    
    /**
     * Handles must match between saving and lookup: any change to this format orphans passwords
     * stored under the old form.
     */
    private static String generateMessagePasswordHandle(String alias, WSEndpoint.WSEndpointAliasType aliasType, TransportType tranType) {
        return DEFAULT_MESSAGE_PASSWORD_HANDLE_PREFIX+aliasType.toString()+"."+tranType.toString()+"."+alias;
    }

    private static String generateMessagePasswordHandle(WSEndpoint endpoint){
        TransportInfo tInfo = endpoint.getTransportInfo();
        return generateMessagePasswordHandle(endpoint.getAliasName(), endpoint.getAliasType(), (tInfo != null) ? tInfo.getTransportType() : TransportInfo.HTTP);
    }
    
    private static String generateTransportPasswordHandle(String alias, WSEndpoint.WSEndpointAliasType aliasType, TransportType tranType) {
        return DEFAULT_TRANSPORT_PASSWORD_HANDLE_PREFIX+aliasType.toString()+"."+tranType.toString()+"."+alias;
    }
    
    private static String generateTransportPasswordHandle(WSEndpoint endpoint){
        return generateTransportPasswordHandle(endpoint.getAliasName(), endpoint.getAliasType(), endpoint.getTransportInfo().getTransportType());
    }


    /**
     * Delete an endpoint.
     *
     * @param alias
     * 		the alias name
     *
     * @param endpointType
     * 		the endpoint type (PROVIDER or CONSUMER).
     *
     * @param transportType
     *		the transport
     */
    public static boolean deleteEndpoint(String alias,
                                         WSEndpoint.WSEndpointAliasType endpointType,
                                         TransportType transportType)
        throws Exception {
        // stop and remove the endpoint trigger if present. 
        if (transportType == TransportInfo.JMS &&
            endpointType == WSEndpoint.WSEndpointAliasType.PROVIDER) {
            JMSTriggerFacade.deleteWSEndpointTrigger(alias);
        }

        // Delete it from the endpoint manager.
        WSEndpoint deletedEndpoint = endpointManager.deleteEndpoint(alias, endpointType, transportType);

        deletePassowrds(deletedEndpoint);

        if(AuditLogManager.isSecurityLogEnabled()){
            AuditLogManager.securityLog(secEventType, "139", SUCCESS, new Object[]{alias});
        }
        // False when no endpoint was found. The audit entry is written regardless.
        return (deletedEndpoint != null);
    }

    /**
     * Removes both stored passwords of a consumer endpoint. Providers and nulls are ignored.
     */
    private static void deletePassowrds(WSEndpoint deletedEndpoint) throws Exception{
        String passwordHandle = null;
        if(deletedEndpoint != null && deletedEndpoint.isConsumerAlias()){
            if(deletedEndpoint.getTransportInfo() != null) {		
                passwordHandle = generateTransportPasswordHandle(deletedEndpoint);
                OutboundPasswordManager.removePassword(passwordHandle);
            }

            if(deletedEndpoint.getMessageInfo() != null){
                passwordHandle = generateMessagePasswordHandle(deletedEndpoint);
                OutboundPasswordManager.removePassword(passwordHandle);
            }
        }
    }

    /**
     * Return the specified WSEndpoint as an IData.
     *
     * @param endpoint
     * 		the webservice endpoint
     *
     * @return an IData representation of the WSEndpoint, empty if the
     *		endpoint is null.
     */
    public static IData getEndpointAsIData(WSEndpoint endpoint) {
        // Builds a view of the endpoint with passwords masked. Null transport or message info
        // becomes an empty IData, so both keys are always present for a non-null endpoint.
        IData endpointData = IDataFactory.create();

        if (endpoint == null)
            return endpointData;

        IDataCursor endpC = endpointData.getCursor();
        endpC.insertAfter("alias", endpoint.getAliasName());
        endpC.insertAfter("description", endpoint.getDescription());

		
        //Add transport info
        if(endpoint.getTransportInfo() != null) {
            TransportInfo transportInfo = endpoint.getTransportInfo();
            IData transportInfoData = transportInfo.getAsData(endpoint.getAliasType());
            IDataCursor transportInfoDataCursor = transportInfoData.getCursor();

            // Store the transport type as a string.
            IDataUtil.put(transportInfoDataCursor, "transportType", transportInfo.getTransportType().toString());
            
            if(transportInfo.isTransportTypeHTTP() || transportInfo.isTransportTypeHTTPS()){					
                HTTPTransportInfo httpTransportInfo = (HTTPTransportInfo)transportInfo;
                String pwd = httpTransportInfo.getPassword();
                // Blank or null passwords are left as they are, so only real passwords show the
                // mask.
                if(pwd != null && pwd.trim().length() != 0) {
                    transportInfoDataCursor.first("password");
                    transportInfoDataCursor.setValue(PASSWORD_STRING);
                }
            }
			
            // The cursor is released before the JMS helpers open their own cursors on the same
            // data.
            transportInfoDataCursor.destroy();
            if(transportInfo.isTransportTypeJMS()){
                if(endpoint.isProviderAlias()) { 					
                    // JMS helper failures are logged and the endpoint is still returned without
                    // the extra info.
                    try {
                        // Add server side WSDL info
                        addJMSProviderInfo(transportInfoData);
                    }catch (Exception ex) {
                        JournalLogger.logError(1, 141, endpoint.getAliasName(), ex.toString());
                    }
                }
                else { 					
                    try {
                        // Add client side transport settings
                        addJMSConsumerInfo(transportInfoData); 
                    }
                    catch (Exception ex) {
                        JournalLogger.logError(1, 141, endpoint.getAliasName(), ex.toString());
                    }
                }
            }
            endpC.insertAfter("transportInfo", transportInfoData);
        } else {	
            endpC.insertAfter("transportInfo", IDataFactory.create());
        }


        //add message info
        MessageInfo messageInfo = endpoint.getMessageInfo();
        if(messageInfo != null){
            IData messageInfoData = messageInfo.getAsData(endpoint.getAliasType());
            String pwd = messageInfo.getPassword();
            if(pwd != null && pwd.trim().length() != 0) {
                IDataCursor messageInfoDataCursor = messageInfoData.getCursor();
                messageInfoDataCursor.first("password");
                messageInfoDataCursor.setValue(PASSWORD_STRING);
                messageInfoDataCursor.destroy();
            }
            endpC.insertAfter("messageInfo", messageInfoData);
        } else {	
            endpC.insertAfter("messageInfo", IDataFactory.create());
        }
		
        endpC.destroy();
        return endpointData;
    }


    /**
     * Update WS JMS provider endpoint triggers.
     * 
     * @param alias 
     *          the endpoint alias
     * @param endpointTriggerData 
     *          IData contains the new provider information
     */
    public static void updateJMSEndpointInfo(String alias, IData endpointTriggerData) {
        endpointManager.updateJMSEndpointTrigger(alias, endpointTriggerData);
    }


    /**
     * Add wsdl info for JMS Provider endpoints
     * 
     * @param transportInfoData 
     *          IData contains the transport info for the endpoint.
     */
    private static void addJMSProviderInfo(IData transportInfoData) throws Exception {

        if(transportInfoData != null) {
            JMSEndpointInfo endpointTransportInfo = new JMSEndpointInfo(transportInfoData);					
            JMSTransportListenerInfo transportInfo = new JMSTransportListenerInfo (endpointTransportInfo);
            IDataCursor ic = transportInfoData.getCursor();
            IDataUtil.put(ic,"wsdlInfo", transportInfo.getSettingsAsData() );				
            ic.destroy();
        }
    }


    /**
     * Add client side information for JMS consumer endpoint
     * 
     * @param transportInfoData 
     *          IData contains the transport info for the endpoint.
     */
    private static void addJMSConsumerInfo(IData transportInfoData) throws Exception {

        if(transportInfoData != null) {
            JMSEndpointInfo endpointTransportInfo = new JMSEndpointInfo(transportInfoData);					
            JMSTransportSenderInfo transportInfo = new JMSTransportSenderInfo (endpointTransportInfo);
            IDataCursor ic = transportInfoData.getCursor();
            // This cursor is not destroyed, unlike the one in addJMSProviderInfo.
            IDataUtil.put(ic,"settingsInfo", transportInfo.getSettingsAsData() );
        }
    }

    

    /**
     * populate a consumer endpoint with transport and message info  with user and password.
     * 
     * @param endpoint
     * 		webservice connector
     */
    private static void populateEndpointWithPasswords(WSEndpoint endpoint) throws PasswordManagerException
    {
        if (endpoint != null) {
            TransportInfo transportInfo = endpoint.getTransportInfo();

            if (endpoint.isConsumerAlias() &&
                transportInfo != null &&
                ((transportInfo.isTransportTypeHTTP()) || (transportInfo.isTransportTypeHTTPS()))) {

                HTTPTransportInfo httpTransportInfo = (HTTPTransportInfo) transportInfo;
                String user = httpTransportInfo.getUser();
                String passwordStriing = httpTransportInfo.getPassword();
                if (user != null && passwordStriing == null) {
                    String passwordHandle = generateTransportPasswordHandle(endpoint);

                    WmSecureString password = OutboundPasswordManager.retrievePassword(passwordHandle);
                    if (password != null) {
                        httpTransportInfo.setPassword(password.toString());
                    }
                }
            }

            MessageInfo messageInfo = endpoint.getMessageInfo();
            if (endpoint.isConsumerAlias() && messageInfo != null && messageInfo.getUser() != null && messageInfo.getPassword() == null) {
                String passwordHandle = generateMessagePasswordHandle(endpoint);
		
                WmSecureString password = OutboundPasswordManager.retrievePassword(passwordHandle);
                if (password != null) {
                    messageInfo.setPassword(password.toString());
                }
            }
        }
    }

    /**
     * Redeploys every inbound descriptor that has a binder with this port alias and transport (the
     * transport match ignores case). Each failure is logged, and the remaining descriptors are
     * still processed.
     */
    public static void redeployWSD(final String alias, final String transport) {
        Namespace ns = Namespace.current();
        Interface root = (Interface)ns.getRootNode();
        // Nodes are collected before redeploying, so deployment does not run while the namespace
        // is being walked.
        List<NSNode> visitor = new LinkedList<NSNode>();
        InterfaceFilter filter = new InterfaceFilter() {

            public boolean recurse(Interface inf) {
                return true;
            }

            public boolean include(NSNode node) {
                boolean retval = false;
                if (node.getNodeTypeObj().equals(NSWSDescriptor.TYPE)) {
                    NSWSDescriptor desc = (NSWSDescriptor)node;
                    if (desc.isInbound()) {
                        WSBinder[] binders = desc.getBinders();
                        // Stops at the first matching binder, since one match is enough to include
                        // the node.
                        for (int i=0; (i < binders.length) && (retval == false); i++) {
                            if (alias.equals(binders[i].getPortAlias()) && 
                                transport.equalsIgnoreCase(binders[i].getTransportType())) {
                                retval = true;
                            }
                        }
                    }
                }
                return retval;
            }
        };
        root.gatherNodes(filter, visitor);
        for (NSNode node : visitor) {
            try {
                WSStackDeploymentUtils.updateProviderDeployment((NSWSDescriptor)node);
            }
            catch (ServiceException e) {
                Server.logError(e);
                JournalLogger.logError(9998, 141, e.getMessage());
            }        
        }
    }
}
