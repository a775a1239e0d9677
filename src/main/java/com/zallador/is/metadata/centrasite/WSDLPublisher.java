/*
 * Registers a WSDL as a web service in the registry, or removes a registered service by its ID,
 * through a JAXR accessor taken from a bean extraction's registry. The extraction is either
 * supplied by the caller or built by the URL/user/password constructor from a new CSConnection
 * over a CSRegistry for that URL; building that CSRegistry also registers the URL's JAAS context.
 * Each call opens its own accessor and closes it in finally, so no JAXR session outlives a single
 * call.
 */
package com.zallador.is.metadata.centrasite;

import com.centrasite.jaxr.CentraSiteRegistryService;
import com.centrasite.jaxr.JAXRAccessor;
import com.centrasite.jaxr.webservice.WebServiceAdministrator;
import com.centrasite.jaxr.webservice.WebServiceRegistrator;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.types.ProductType;
import com.zallador.metadata.Registry;
import com.zallador.metadata.RegistryException;

import javax.xml.registry.infomodel.Organization;

public class WSDLPublisher {
    BeanExtraction beanExtr;
    String url;    
    String user;
    String password;
    
    public WSDLPublisher(BeanExtraction beanExtr) {
        this.beanExtr = beanExtr;
        Registry registry = beanExtr.getBeanRegistry();
        url = registry.getURL();
        user = registry.getUsername();
        password = registry.getPassword();
    }
    
    public WSDLPublisher(String url,
                         String user,
                         String password) throws RegistryException {
        this.url = url;
        this.user = user;
        this.password = password;
        this.beanExtr = new CSConnection(new CSRegistry(url), user, password).getBeanExtraction(false);
    }

    /**
     * Publishes through the registry of beanExtr, given or, with the URL/user/password
     * constructor, made from those credentials.
     */
    public void publish(String wsdlURL)  throws APException {
        JAXRAccessor jaxrA = null;
        Registry registry = beanExtr.getBeanRegistry();
        try {
            jaxrA = registry.getJAXRAccessor();            
            CentraSiteRegistryService crs = (CentraSiteRegistryService) jaxrA
                    .getRegSrv();
            // The caller's organization becomes the organization the new service is registered
            // under.
            Organization org = crs.getCaller().getOrganization();
    
            // get product concept 
            Concept is = ProductType.WEBMETHODS_INTEGRATION_SERVER.getAsConcept(beanExtr);
            
            // publish WSDL
            WebServiceRegistrator wsr = new WebServiceRegistrator(wsdlURL, jaxrA);
            wsr.setOrganization(org);
            wsr.setProductConcept(is.getName());
    
            wsr.register();
        } catch(Exception e) {
            // Any failure, including a failed cast to CentraSiteRegistryService, is wrapped in
            // APException, and the finally block still closes the accessor.
            throw new APException(e);
        }
        finally {
            if (jaxrA != null) {
                jaxrA.close();
            }
        }   
    }
    
    /**
     * Returns the administrator's result for removing the service with the given GUID; errors are
     * wrapped in APException and the accessor is closed in every case.
     */
    public boolean retractByID(String wsGUID) throws APException {
        JAXRAccessor jaxrA = null;
        Registry registry = beanExtr.getBeanRegistry();
        try {
            jaxrA = registry.getJAXRAccessor();
            // handle the WS item
            WebServiceAdministrator wsa = new WebServiceAdministrator(jaxrA);
            return wsa.removeServiceByID(wsGUID);
        } catch(Exception e) {
            throw new APException(e);
        }
        finally {
            if (jaxrA != null) {
                jaxrA.close();
            }
        }
    }
}
