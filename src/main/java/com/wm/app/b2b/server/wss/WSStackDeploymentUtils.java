/*
 * Deploys, removes and inspects web service descriptors as dynamic services in an Axis2-based web
 * service stack. registerWSDProviderWithAxis and updateProviderDeployment use the inbound and
 * compatibility-mode flags to decide what happens. registerProviderWithAxis removes any existing
 * deployment, rewrites JMS binder settings, builds a dynamic service from the descriptor's
 * generated WSDL, deploys it, engages modules and attaches policies. Removal detaches policies
 * from each port's binding before undeploying, and the two pipeline services read the Axis
 * configuration held by Server to check for one service or list all of them.
 */
package com.wm.app.b2b.server.wss;

import com.zallador.wsstack.deployer.api.DynamicDeployerFactory;
import com.zallador.wsstack.deployer.api.IDynamicDeployer;
import com.zallador.wsstack.deployer.api.IDynamicPort;
import com.zallador.wsstack.deployer.api.IDynamicService;
import com.zallador.wsstack.deployer.api.exceptions.DynamicDeployerException;
import com.zallador.wsstack.deployer.api.policy.IWSPolicyManager;
import com.zallador.wsstack.deployer.api.policy.exceptions.WSSPolicyException;
import com.zallador.wsstack.deployer.impl.policy.PolicyManagerFactory;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.resources.WebServiceStackExceptionBundle;
import com.wm.app.b2b.server.wss.auth.AuthorizationModule;
import com.wm.app.b2b.server.wss.handler.GlobalServiceHandlerModule;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSDServiceName;
import com.wm.lang.websvc.WSEndpoint;
import com.wm.lang.websvc.WSEndpointManager;
import com.wm.lang.websvc.WSHandler;
import com.wm.lang.wsdl.ISImportsResolver;
import com.wm.lang.wsdl.WSDLSource;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.wsdl.Definition;
import javax.xml.namespace.QName;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.ws.commons.schema.resolver.URIResolver;
import org.xml.sax.InputSource;

/**
 * Utility class to deploy webservices using the webservice stack.
 *
 */
public class WSStackDeploymentUtils
{

    public static final String IS_ADAPTER_KEY = "com.wm.app.b2b.server.axis2.ISAdapter";

    /**
     * Exposes the provider with axis2 only if it is inbound
     * and compatibility mode is not enabled.
     *
     * @param provider
     * @throws com.wm.app.b2b.server.ServiceException
     *
     */
    public static void registerWSDProviderWithAxis(NSWSDescriptor provider)
            throws ServiceException
    {
        // Outbound descriptors and those in compatibility mode are skipped silently; no exception
        // tells the caller that nothing was deployed.
        if (shouldRegisterWithAxis(provider))
        {
            registerProviderWithAxis(provider);
        }
    }

    /**
     * Registers the provider(exposes the webservice) with axis2
     * as a dynamic service.
     *
     * @param provider
     * @throws com.wm.app.b2b.server.ServiceException
     */
    static void registerProviderWithAxis(NSWSDescriptor provider)
            throws ServiceException
    {

        try
        {
            try
            {
                // Any existing service under the same name is removed first so that the deploy
                // below replaces it. Failures here are swallowed because the descriptor may not be
                // deployed yet.
                deregisterWSDProviderWithAxis(provider);
            }
            catch (Exception e)
            {
                //file may not be exposed, so no need to throw an exception
            }
            // Runs before the WSDL bytes are written, so the JMS port addresses and settings it
            // puts on the binders are already on the descriptor. If it throws, registration fails
            // after the old deployment was already removed.
            updateJMSProperties(provider);

            DynamicDeployerFactory factory = null;
            IDynamicService service = null;
            try
            {
                // The NCName of this name object is the local part of the service QName below.
                // deregisterWSDProviderWithAxis builds it the same way, so deploy and undeploy
                // find the same service.
                WSDServiceName wsdsn = new WSDServiceName(provider, false);
                byte[] wsdlBytes = null;
                wsdlBytes = provider.writeWSDLAsBytes(null);
                InputStream wsdlStream = new ByteArrayInputStream(wsdlBytes);
                ISImportsResolver importsResolver = null;
                ISSchemaResolver schemaResolver = null;
                String contextURI = null;
                WSDLSource[] wsdlSources = provider.getExternalWSDLSources();
                // When the descriptor came from external WSDL sources, both resolvers resolve
                // relative imports and schemas against the first source's context URI. Otherwise
                // no resolvers are passed, and the context is the external WSDL URL, which may be
                // null.
                if (wsdlSources != null && wsdlSources.length > 0)
                {
                    importsResolver = new ISImportsResolver(provider, wsdlBytes, wsdlSources[0].getContextURI());
                    schemaResolver = new ISSchemaResolver(provider, wsdlBytes, wsdlSources[0].getContextURI());
                    contextURI = wsdlSources[0].getContextURI();
                }
                else
                {
                    contextURI = provider.getExternalWSDLURL();
                }
                factory = DynamicDeployerFactory.newInstance();
                QName serviceName = null;
                // The namespace comes from the external service name when one exists and from the
                // target namespace otherwise. The local part is always the NCName.
                if (provider.getExternalServiceName() != null)
                {
                    serviceName = new QName(provider.getExternalServiceName().getNamespaceURI(), wsdsn.getNCName());
                }
                else
                {
                    String name = wsdsn.getNCName();
                    serviceName = new QName(provider.getTargetNamespace(), name);
                }
                service = factory.newDynamicService(wsdlStream, serviceName, contextURI,
                        schemaResolver, importsResolver);
                // Endpoints are rewritten in place on the parsed wsdl4j definition the service
                // holds. The parameters then tell the service to use that WSDL as given and to
                // leave port addresses alone.
                Definition originalWsdl = (Definition)service.getParameterValue("wsdl4jDefinition");
                WSDLRewrite.modifyEndpoints(originalWsdl, provider);
                service.addParameter("useOriginalwsdl", "true");
                service.addParameter("modifyUserWSDLPortAddress", "false");
                service.addParameter("enableMTOM", provider.isAttachmentEnabled());
                // Receivers are keyed by message exchange pattern URI. In-out uses the
                // request-response receiver, while in-only and robust-in-only share the one-way
                // receiver.
                service.addMessageReceiver("http://www.w3.org/ns/wsdl/in-out",
                        new ISDynamicMessageReceiver());
                service.addMessageReceiver("http://www.w3.org/ns/wsdl/in-only",
                        new ISDynamicInOnlyMessageReceiver());
                service.addMessageReceiver("http://www.w3.org/ns/wsdl/robust-in-only",
                        new ISDynamicInOnlyMessageReceiver());
            }
            catch (DynamicDeployerException dde)
            {
                // The outer catch wraps this again into the COULD_NOT_DEPLOY_WSD error.
                throw new ServiceException(dde);
            }

            try
            {
                IDynamicDeployer deployer = factory.newDynamicDeployer();
                // The steps run in this order: deploy into DynamicServiceGroup, always engage the
                // authorization module, engage the handler module only when handlers exist, then
                // attach policies.
                deployer.deployService("DynamicServiceGroup", service, true, false);
                //now apply the modules
                service.engageModule(AuthorizationModule.moduleName);
                //only if some handlers are there engage the global handlers module.
                WSHandler[] wsHandlers = provider.getHandlers();
                if (wsHandlers != null && wsHandlers.length > 0)
                {
                    service.engageModule(GlobalServiceHandlerModule.moduleName);
                }
                attachPoliciesAtProvider(provider, service);
            }
            catch (Exception ex)
            {
                //clean up the garbage if there is any
                deregisterWSDProviderWithAxis(provider);
                // The partly configured service is removed before rethrowing. If that cleanup
                // throws, its exception replaces the original one.
                throw ex;
            }

        }
        catch (Exception ex)
        {
            // Every failure, including ServiceExceptions raised above, ends up here. It is
            // reported with the descriptor's full name and the cause's message.
            ServiceException se = new ServiceException(WebServiceStackExceptionBundle.class,
                    WebServiceStackExceptionBundle.COULD_NOT_DEPLOY_WSD,
                    "",
                    ex,
                    new String[]{provider.getNSName().getFullName(), ex.getMessage()});
            throw se;
        }
    }

    public static boolean shouldRegisterWithAxis(NSWSDescriptor provider)
    {
        return provider.isInbound() && !provider.isCompatibilityModeEnabled();
    }

    public static boolean deregisterWSDProviderWithAxis(NSWSDescriptor provider)
            throws ServiceException
    {
        boolean removed = false;
        // Null or outbound descriptors return false without touching the stack. Compatibility mode
        // is not checked, which lets updateProviderDeployment remove compatibility-mode
        // descriptors.
        if (provider != null && provider.isInbound())
        {
            removed = deregisterAxisService(new WSDServiceName(provider, false).getNCName());
        }
        return removed;
    }

    public static boolean deregisterAxisService(String serviceName)
            throws ServiceException
    {
        boolean removed = false;
        try
        {
            DynamicDeployerFactory factory = DynamicDeployerFactory.newInstance();
            IDynamicDeployer deployer = factory.newDynamicDeployer();
            IDynamicService service = deployer.getService(serviceName);
            // An unknown name is not an error; it returns false.
            if (service == null)
            {
                return false;
            }
            IWSPolicyManager policyManager = PolicyManagerFactory.newInstance().getPolicyManager();
            List<IDynamicPort> ports = service.getPorts();
            if (ports != null && ports.size() > 0)
            {
                // Policies are detached from every port binding before the service is undeployed.
                for (IDynamicPort onePort : ports)
                {
                    policyManager.detachPolicy(onePort.getBinding());
                }
            }
            deployer.undeployService(serviceName);
            removed = true;
        }
        catch (Exception e)
        {
            // Failures from policy detachment or undeployment are wrapped. The method returns true
            // only when undeployService returned normally.
            throw new ServiceException(e);
        }
        return removed;
    }

    public static void updateProviderDeployment(NSWSDescriptor node)
            throws ServiceException
    {
        // Outbound descriptors are ignored. An inbound one is either redeployed or removed,
        // depending on compatibility mode.
        if (node.isInbound())
        {
            if (!node.isCompatibilityModeEnabled())
            {
                registerProviderWithAxis(node);
            }
            else
            {
                deregisterWSDProviderWithAxis(node);
            }
        }
    }

    /**
     * apply policies at provider during deployment time.
     *
     * @param provider
     * @param service
     * @throws com.zallador.wsstack.deployer.api.policy.exceptions.WSSPolicyException
     *
     */
    private static void attachPoliciesAtProvider(NSWSDescriptor provider,
                                                 IDynamicService service)
            throws WSSPolicyException, DynamicDeployerException
    {
        String[] policyIDs = provider.getPolicyIds();
        // Without policy ids the whole step is skipped, including the cleanup and the rampart
        // parameters.
        if (policyIDs != null && policyIDs.length > 0)
        {
            //first cleanup any previous policies
            service.cleanPolicy(true, true);
            IWSPolicyManager policyManager = PolicyManagerFactory.newInstance().getPolicyManager();
            List<IDynamicPort> ports = service.getPorts();
            if (ports != null && ports.size() > 0)
            {
                // Every policy id is attached to every port binding. For example, 2 ports and 3
                // ids make 6 attachPolicy calls.
                for (IDynamicPort onePort : ports)
                {
                    for (String policyId : policyIDs)
                    {
                        policyManager.attachPolicy(policyId, onePort.getBinding(), false);
                    }
                }
            }
            //add rampart specific parameters
            if (service.isEngaged("rampart", true))
            {
                service.addParameter("enableRequiredPartsValidation", "true");
                service.addParameter("enableRequiredElementsXPathCompatibility", "true");
            }
        }
    }

    /**
     * for every JMS binder, builds the port address from the configured JMS endpoint
     * and sets the JMS specific properties on the binder.
     *
     * @param wsd
     * @throws Exception
     */
    private static void updateJMSProperties(NSWSDescriptor wsd)
            throws Exception
    {
        WSBinder[] binders = wsd.getBinders();
        for (int i = 0; i < binders.length; i++)
        {
            // Binders with other transports are left unchanged. The transport comparison ignores
            // case.
            if ("JMS".equalsIgnoreCase(binders[i].getTransportType()))
            {
                try
                {
                    String alias = binders[i].getPortAlias();
                    // The endpoint is looked up by the binder's port alias as a provider JMS
                    // endpoint. If there is no endpoint or no JMS info, the binder is left
                    // unchanged without an error.
                    WSEndpoint endpoint =
                            WSEndpointManager.current().getEndpoint(
                                    alias,
                                    WSEndpoint.PROVIDER,
                                    WSEndpoint.TransportInfo.TransportType.JMS);
                    if (endpoint != null)
                    {
                        WSEndpoint.JMSEndpointInfo jmsInfo = endpoint.getJMSEndpointInfo();
                        if (jmsInfo != null)
                        {
                            JMSTransportListenerInfo transportInfo = new JMSTransportListenerInfo(jmsInfo);
                            // Colons in the descriptor's full name become dots. For example,
                            // "folder.sub:myWsd" gives "soapjms/folder.sub.myWsd", and with port
                            // name "P" the target is "soapjms/folder.sub.myWsd/P".
                            String target = wsd.getNSName().getFullName().replace(':', '.');
                            target = "soapjms/" + target;
                            String portName = binders[i].getPortName();
                            transportInfo.setTarget(portName == null ? target : target + "/" + portName);
                            // Whether the connection factory name and JNDI parameters go into the
                            // URI is taken from the endpoint's JMS info. The other two flags are
                            // fixed.
                            String uri = transportInfo.getURI(jmsInfo.isIncludeConnFactoryName(), jmsInfo.isIncludeJNDIParams(), true, false);
                            String deliveryMode = jmsInfo.getDeliveryMode();
                            String priority = jmsInfo.getPriority();
                            String replyToName = jmsInfo.getReplyToName();
                            String replyToType = jmsInfo.getReplyToType();
                            String timeToLive = jmsInfo.getTimeToLive();
                            binders[i].setJmsTimeToLive(timeToLive);
                            binders[i].setJmsPriority(priority);
                            binders[i].setJmsReplyToName(replyToName);
                            binders[i].setJmsReplyToType(replyToType);
                            binders[i].setJmsDeliveryMode(deliveryMode);
                            binders[i].setPortAddress(uri);
                        }
                    }
                }
                catch (Exception ex)
                {
                    // On failure the binder gets an error-marker address, and the exception is
                    // rethrown, which aborts the registration.
                    binders[i].setPortAddress("jms:error:?reason=Unable to load JMS configuration.");
                    throw ex;
                }
            }
        }
    }

    /**
     * Resolves schema imports relative to the base URI of the WSDL source.
     *
     */
    private static class ISSchemaResolver extends ISImportsResolver
            implements URIResolver
    {
        public ISSchemaResolver(NSWSDescriptor wsd, byte[] baseSourceBytes, String baseURI)
        {
            super(wsd, baseSourceBytes, baseURI);
        }

        /**
         * The namespace and the passed base URI are ignored. Imports are always resolved against
         * the base URI given at construction.
         */
        public InputSource resolveEntity(String targetNamespace,
                                         String importLocation, String baseUri)
        {

            return super.getImportInputSource(getBaseURI(), importLocation);
        }
    }

    public static final void findServiceInStack(IData pipeline)
            throws ServiceException
    {

        // The result is the string "false" by default. Any exception during the lookup leaves it
        // unchanged.
        String retval = "false";

        try
        {
            String wsdName =
                    ValuesEmulator.getString(pipeline, "wsdName");
            WSDServiceName svcName = new WSDServiceName(wsdName);
            ConfigurationContext cfgContext =
                    Server.getAxisConfigContext();
            AxisConfiguration axisCfg =
                    cfgContext.getAxisConfiguration();
            // The service is looked up by the service name parsed from the pipeline's wsdName, not
            // by the NCName used for deployment.
            AxisService svc = axisCfg.getService(svcName.getServiceName());

            if (svc != null)
            {
                retval = "true";
            }
        }
        catch (Exception e)
        {
            // returns false
        }

        // isPresent is written as the string "true" or "false", never as a boolean.
        ValuesEmulator.put(pipeline, "isPresent", retval);

    }


    public static final void listWSSServices(IData pipeline)
            throws ServiceException
    {
        ConfigurationContext cfgContext = Server.getAxisConfigContext();
        AxisConfiguration axisCfg = cfgContext.getAxisConfiguration();

        // Service names are the keys of the configuration's service map. The order of the returned
        // array follows HashMap iteration and is not defined.
        HashMap map = axisCfg.getServices();
        Set keyset = map.keySet();
        int size = keyset.size();

        String[] retval = new String[size];

        // The array is sized from the key set, so toArray fills it exactly and returns that same
        // array.
        keyset.toArray(retval);

        ValuesEmulator.put(pipeline, "deployedServices", retval);

    }
}
