/* Stand-in for the maker's web service stack layer (not available): builds services from WSDL with Axis2's WSDL 1.1 builder and deploys them into the
   configuration context set on DeployerConfigurationContext. */
package com.zallador.wsstack.deployer.api;

import com.zallador.wsstack.commons.config.DeployerConfigurationContext;
import com.zallador.wsstack.deployer.api.exceptions.DynamicDeployerException;
import com.zallador.wsstack.deployer.impl.DynamicServiceImpl;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.Service;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLLocator;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.AxisServiceGroup;
import org.apache.axis2.description.WSDL11ToAxisServiceBuilder;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.ws.commons.schema.resolver.URIResolver;
import org.xml.sax.InputSource;

public class DynamicDeployerFactory
{
    public static DynamicDeployerFactory newInstance()
    {
        return new DynamicDeployerFactory();
    }

    /**
     * A service of the given name from a WSDL: the WSDL's service of that name, else its only
     * service, else the first in the name's namespace. The imports locator, when given, reads the
     * WSDL and its imports; the schema resolver reads the schemas the types import.
     */
    public IDynamicService newDynamicService(InputStream wsdl, QName serviceName, String contextURI,
                                             URIResolver schemaResolver, WSDLLocator importsResolver)
        throws DynamicDeployerException
    {
        try
        {
            WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
            reader.setFeature("javax.wsdl.verbose", false);
            reader.setFeature("javax.wsdl.importDocuments", true);
            Definition def = importsResolver != null ? reader.readWSDL(importsResolver)
                    : reader.readWSDL(contextURI, new InputSource(wsdl));
            QName wsdlServiceName = findService(def, serviceName);
            WSDL11ToAxisServiceBuilder builder = new WSDL11ToAxisServiceBuilder(def, wsdlServiceName, null);
            builder.setServerSide(true);
            builder.setAllPorts(true);
            if (schemaResolver != null)
                builder.setCustomResolver(schemaResolver);
            if (importsResolver != null)
                builder.setCustomWSDLResolver(importsResolver);
            if (contextURI != null)
                builder.setDocumentBaseUri(contextURI);
            ConfigurationContext ctx = DeployerConfigurationContext.getConfigurationContext();
            if (ctx != null)
                builder.useAxisConfiguration(ctx.getAxisConfiguration());
            AxisService service = builder.populateService();
            service.setName(serviceName.getLocalPart());
            if (service.getParameter("wsdl4jDefinition") == null)
                service.addParameter("wsdl4jDefinition", def);
            service.setWsdlFound(true);
            return new DynamicServiceImpl(service);
        }
        catch (Exception e)
        {
            throw new DynamicDeployerException(e);
        }
    }

    private static QName findService(Definition def, QName name)
    {
        Map services = def.getAllServices();
        if (services.containsKey(name) || services.size() == 0)
            return name;
        if (services.size() == 1)
            return ((Service) services.values().iterator().next()).getQName();
        for (Iterator it = services.keySet().iterator(); it.hasNext();)
        {
            QName q = (QName) it.next();
            if (q.getLocalPart().equals(name.getLocalPart()))
                return q;
        }
        for (Iterator it = services.keySet().iterator(); it.hasNext();)
        {
            QName q = (QName) it.next();
            if (q.getNamespaceURI().equals(name.getNamespaceURI()))
                return q;
        }
        return name;
    }

    public IDynamicDeployer newDynamicDeployer()
    {
        return new Deployer();
    }

    static AxisConfiguration axisConfiguration() throws DynamicDeployerException
    {
        ConfigurationContext ctx = DeployerConfigurationContext.getConfigurationContext();
        if (ctx == null)
            throw new DynamicDeployerException("The web service stack is not initialized");
        return ctx.getAxisConfiguration();
    }

    private static class Deployer implements IDynamicDeployer
    {
        public void deployService(String serviceGroupName, IDynamicService service, boolean hotDeploy,
                                  boolean persistent)
            throws DynamicDeployerException
        {
            try
            {
                AxisConfiguration cfg = axisConfiguration();
                AxisServiceGroup group = new AxisServiceGroup(cfg);
                group.setServiceGroupName(service.getName());
                group.addService(service.getAxisService());
                cfg.addServiceGroup(group);
            }
            catch (AxisFault e)
            {
                throw new DynamicDeployerException(e);
            }
        }

        public IDynamicService getService(String name)
        {
            try
            {
                AxisService s = axisConfiguration().getService(name);
                return s == null ? null : new DynamicServiceImpl(s);
            }
            catch (Exception e)
            {
                return null;
            }
        }

        public void undeployService(String name) throws DynamicDeployerException
        {
            try
            {
                AxisConfiguration cfg = axisConfiguration();
                AxisService s = cfg.getService(name);
                if (s == null)
                    return;
                if (s.getAxisServiceGroup() != null && cfg.getServiceGroup(s.getAxisServiceGroup().getServiceGroupName()) != null)
                    cfg.removeServiceGroup(s.getAxisServiceGroup().getServiceGroupName());
                else
                    cfg.removeService(name);
            }
            catch (AxisFault e)
            {
                throw new DynamicDeployerException(e);
            }
        }
    }
}
