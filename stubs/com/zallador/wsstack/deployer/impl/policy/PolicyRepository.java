/* Stand-in for the maker's web service stack layer (not available): the policy files, one WS-Policy (with its wsu:Id) per *.policy file in the policies
   folder of the stack's repository. */
package com.zallador.wsstack.deployer.impl.policy;

import com.zallador.wsstack.commons.config.DeployerConfigurationContext;
import com.zallador.wsstack.deployer.api.policy.PolicyMessage;
import com.zallador.wsstack.deployer.api.policy.WSSPolicyRepoListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.neethi.Policy;
import org.apache.neethi.PolicyEngine;

public class PolicyRepository
{
    private final List<WSSPolicyRepoListener> listeners = new ArrayList<WSSPolicyRepoListener>();
    private final Map<String, File> files = new LinkedHashMap<String, File>();
    private final Map<String, Policy> policies = new LinkedHashMap<String, Policy>();
    private boolean loaded;

    public synchronized void addRepositoryListener(WSSPolicyRepoListener listener)
    {
        listeners.add(listener);
    }

    public synchronized void removeRepositoryListener(WSSPolicyRepoListener listener)
    {
        listeners.remove(listener);
    }

    /** The policies folder: watt.server.ws.policies.dir, else policies/ in the stack's repository. */
    public static File getPolicyDirectory()
    {
        String dir = System.getProperty("watt.server.ws.policies.dir");
        if (dir != null)
            return new File(dir);
        ConfigurationContext ctx = DeployerConfigurationContext.getConfigurationContext();
        if (ctx != null && ctx.getAxisConfiguration().getRepository() != null)
        {
            try
            {
                return new File(new File(ctx.getAxisConfiguration().getRepository().toURI()), "policies");
            }
            catch (Exception e)
            {
            }
        }
        return new File("config" + File.separator + "wss" + File.separator + "policies");
    }

    /** Reads the folder once, telling the listeners of each policy added or file discarded. */
    public synchronized void load()
    {
        if (loaded)
            return;
        loaded = true;
        File[] list = getPolicyDirectory().listFiles();
        for (int i = 0; list != null && i < list.length; i++)
        {
            if (list[i].isFile() && list[i].getName().endsWith(".policy"))
                read(list[i]);
        }
    }

    private void read(File f)
    {
        Collection<PolicyMessage> messages = new ArrayList<PolicyMessage>();
        Policy p = null;
        InputStream in = null;
        try
        {
            in = new FileInputStream(f);
            p = PolicyEngine.getPolicy(in);
        }
        catch (Exception e)
        {
            messages.add(new PolicyMessage(e.toString()));
        }
        finally
        {
            try
            {
                if (in != null)
                    in.close();
            }
            catch (Exception e)
            {
            }
        }
        String id = p == null ? null : p.getId();
        if (p == null || id == null || policies.containsKey(id))
        {
            if (p != null && id == null)
                messages.add(new PolicyMessage("The policy has no wsu:Id"));
            if (id != null && policies.containsKey(id))
                messages.add(new PolicyMessage("Another policy file has the id " + id));
            for (WSSPolicyRepoListener l : listeners)
                l.handlePolicyFileDiscarded(id, f, p, messages);
            return;
        }
        files.put(id, f);
        policies.put(id, p);
        for (WSSPolicyRepoListener l : listeners)
            l.handlePolicyAdded(id, f, p, messages);
    }

    /** Adds (or replaces) a policy file and reads it. */
    public synchronized void addPolicyFile(File f)
    {
        load();
        String oldId = null;
        for (Map.Entry<String, File> e : files.entrySet())
        {
            if (e.getValue().equals(f))
                oldId = e.getKey();
        }
        if (oldId == null)
        {
            read(f);
            return;
        }
        files.remove(oldId);
        Policy old = policies.remove(oldId);
        InputStream in = null;
        try
        {
            in = new FileInputStream(f);
            Policy p = PolicyEngine.getPolicy(in);
            files.put(p.getId(), f);
            policies.put(p.getId(), p);
            for (WSSPolicyRepoListener l : listeners)
                l.handlePolicyFileUpdated(oldId, p.getId(), p, f, new ArrayList<PolicyMessage>());
        }
        catch (Exception e)
        {
            for (WSSPolicyRepoListener l : listeners)
                l.handlePolicyFileDeleted(oldId, f, old, Collections.singletonList(new PolicyMessage(e.toString())));
        }
        finally
        {
            try
            {
                if (in != null)
                    in.close();
            }
            catch (Exception e)
            {
            }
        }
    }

    public synchronized void removePolicyFile(String policyId)
    {
        load();
        File f = files.remove(policyId);
        Policy p = policies.remove(policyId);
        if (f != null)
        {
            for (WSSPolicyRepoListener l : listeners)
                l.handlePolicyFileDeleted(policyId, f, p, new ArrayList<PolicyMessage>());
        }
    }

    public synchronized Policy getPolicy(String id)
    {
        load();
        return policies.get(id);
    }

    public synchronized File getPolicyFile(String id)
    {
        load();
        return files.get(id);
    }

    public synchronized Map<String, String> listPolicies()
    {
        load();
        Map<String, String> m = new LinkedHashMap<String, String>();
        for (Map.Entry<String, File> e : files.entrySet())
            m.put(e.getKey(), e.getValue().getName());
        return m;
    }
}
