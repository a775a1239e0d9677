/* Stand-in for the maker's web service stack layer (not available): attaches repository policies to Axis2 bindings and their services. A policy that asks for
   WS-Security (an assertion in the security policy namespace) engages the security module. */
package com.zallador.wsstack.deployer.impl.policy;

import com.zallador.wsstack.deployer.api.policy.IWSPolicyManager;
import com.zallador.wsstack.deployer.api.policy.exceptions.WSSPolicyException;
import com.zallador.wsstack.deployer.api.policy.exceptions.WSSPolicyNotFoundException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.axis2.description.AxisBinding;
import org.apache.axis2.description.AxisEndpoint;
import org.apache.axis2.description.AxisModule;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.PolicyInclude;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.neethi.Policy;

public class PolicyManagerImpl implements IWSPolicyManager
{
    public static final String SECURITY_MODULE = "rampart";

    private final PolicyRepository repository;
    /** policy id to the bindings it is attached to */
    private final Map<String, List<AxisBinding>> attached = new HashMap<String, List<AxisBinding>>();

    PolicyManagerImpl(PolicyRepository repository)
    {
        this.repository = repository;
    }

    static boolean isSecurityPolicy(Policy p) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.xml.stream.XMLStreamWriter w = javax.xml.stream.XMLOutputFactory.newInstance().createXMLStreamWriter(out);
        p.serialize(w);
        w.flush();
        String s = out.toString("UTF-8");
        return s.indexOf("http://schemas.xmlsoap.org/ws/2005/07/securitypolicy") >= 0
                || s.indexOf("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702") >= 0;
    }

    public synchronized void attachPolicy(String policyId, AxisBinding binding, boolean persist)
        throws WSSPolicyException
    {
        Policy p = repository.getPolicy(policyId);
        if (p == null)
            throw new WSSPolicyNotFoundException(policyId);
        try
        {
            binding.getPolicyInclude().addPolicyElement(PolicyInclude.BINDING_POLICY, p);
            AxisEndpoint ep = binding.getAxisEndpoint();
            AxisService service = ep == null ? null : ep.getAxisService();
            if (service != null)
            {
                service.getPolicyInclude().addPolicyElement(PolicyInclude.AXIS_SERVICE_POLICY, p);
                if (isSecurityPolicy(p))
                {
                    AxisConfiguration cfg = service.getAxisConfiguration();
                    AxisModule module = cfg == null ? null : cfg.getModule(SECURITY_MODULE);
                    if (module == null)
                        throw new WSSPolicyException("Module " + SECURITY_MODULE + " is not in the repository");
                    service.engageModule(module);
                }
            }
            List<AxisBinding> l = attached.get(policyId);
            if (l == null)
                attached.put(policyId, l = new ArrayList<AxisBinding>());
            if (!l.contains(binding))
                l.add(binding);
        }
        catch (WSSPolicyException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new WSSPolicyException(e.toString(), e);
        }
    }

    public synchronized void detachPolicy(AxisBinding binding)
    {
        binding.getPolicyInclude().removeAllPolicyElements();
        AxisEndpoint ep = binding.getAxisEndpoint();
        if (ep != null && ep.getAxisService() != null)
            ep.getAxisService().getPolicyInclude().removeAllPolicyElements();
        for (Iterator<List<AxisBinding>> it = attached.values().iterator(); it.hasNext();)
            it.next().remove(binding);
    }

    public Map<String, String> listPolicies()
    {
        return repository.listPolicies();
    }

    public InputStream retrievePolicy(String policyId) throws WSSPolicyNotFoundException
    {
        java.io.File f = repository.getPolicyFile(policyId);
        if (f == null)
            throw new WSSPolicyNotFoundException(policyId);
        try
        {
            InputStream in = new FileInputStream(f);
            try
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0;)
                    out.write(buf, 0, n);
                return new ByteArrayInputStream(out.toByteArray());
            }
            finally
            {
                in.close();
            }
        }
        catch (java.io.IOException e)
        {
            throw new WSSPolicyNotFoundException(policyId);
        }
    }

    public synchronized Collection<String> getAssociatedServices(String policyId)
    {
        List<String> names = new ArrayList<String>();
        List<AxisBinding> l = attached.get(policyId);
        for (int i = 0; l != null && i < l.size(); i++)
        {
            AxisEndpoint ep = l.get(i).getAxisEndpoint();
            if (ep != null && ep.getAxisService() != null && !names.contains(ep.getAxisService().getName()))
                names.add(ep.getAxisService().getName());
        }
        return names;
    }

    public synchronized void updateServices(String policyId) throws WSSPolicyException
    {
        List<AxisBinding> l = attached.remove(policyId);
        for (int i = 0; l != null && i < l.size(); i++)
        {
            detachPolicy(l.get(i));
            attachPolicy(policyId, l.get(i), false);
        }
    }
}
