package com.wm.lang.websvc;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.websvc.WSEndpoint.MessageInfo;
import com.wm.lang.websvc.WSEndpoint.TransportInfo;
import com.wm.lang.websvc.WSEndpoint.TransportInfo.TransportType;
import com.wm.lang.websvc.WSEndpoint.WSEndpointAliasType;
import com.wm.util.JournalLogger;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the endpoint aliases, one file for each alias type and transport
 * (consumer/provider by HTTP/HTTPS/JMS). Each file holds the aliases as IData XML, a JMS
 * provider alias together with the trigger data that serves it.
 */
public class WSEndpointManager
{
    /**
     * The manager the constructor made last; it is read and written only under the class lock,
     * like current().
     */
    private static WSEndpointManager current;

    /**
     * Slot order is fixed: consumer HTTP, HTTPS, JMS, then provider HTTP, HTTPS, JMS. Both index()
     * and the checks for slot 5 depend on it.
     */
    private final File[] files = new File[6];
    private final List<Map<String, WSEndpoint>> endpoints = new ArrayList<Map<String, WSEndpoint>>();
    private final Map<String, IData> providerTriggers = new LinkedHashMap<String, IData>();

    public WSEndpointManager(File consumerHTTP, File consumerHTTPS, File consumerJMS,
                             File providerHTTP, File providerHTTPS, File providerJMS)
    {
        files[0] = consumerHTTP;
        files[1] = consumerHTTPS;
        files[2] = consumerJMS;
        files[3] = providerHTTP;
        files[4] = providerHTTPS;
        files[5] = providerJMS;
        for (int i = 0; i < files.length; i++)
        {
            endpoints.add(new LinkedHashMap<String, WSEndpoint>());
            load(i);
        }
        // Set only after every file is loaded, so current() never hands out a half-loaded manager.
        synchronized (WSEndpointManager.class)
        {
            current = this;
        }
    }

    /** The manager the server made last. */
    public static synchronized WSEndpointManager current()
    {
        return current;
    }

    private static int index(WSEndpointAliasType aliasType, TransportType transportType)
    {
        // This requires TransportType ordinals to run HTTP 0, HTTPS 1, JMS 2, matching the file
        // order. For example, provider JMS gives 3 + 2 = 5.
        return (aliasType == WSEndpointAliasType.PROVIDER ? 3 : 0) + transportType.ordinal();
    }

    private void load(int i)
    {
        File f = files[i];
        // A null or missing file leaves that slot empty. This is not an error.
        if (f == null || !f.exists())
            return;
        try
        {
            IData d = new IDataXMLCoder().readFromFile(f);
            IDataCursor c = d.getCursor();
            IData[] list = IDataUtil.getIDataArray(c, "endpoints");
            c.destroy();
            if (list == null)
                return;
            for (int j = 0; j < list.length; j++)
            {
                WSEndpoint e = WSEndpoint.create(list[j]);
                // When names repeat in a file, the later alias replaces the earlier one.
                endpoints.get(i).put(e.getAliasName(), e);
                // Only JMS provider aliases carry trigger data.
                if (i == 5)
                {
                    IDataCursor lc = list[j].getCursor();
                    IData trigger = IDataUtil.getIData(lc, "trigger");
                    lc.destroy();
                    if (trigger != null)
                        providerTriggers.put(e.getAliasName(), trigger);
                }
            }
        }
        catch (Exception e)
        {
            // Read failures are only logged. Aliases read before the failure stay loaded.
            JournalLogger.logError(1, 141, f.getPath(), e.toString());
        }
    }

    private void save(int i) throws IOException
    {
        File f = files[i];
        // With no file, changes stay in memory only.
        if (f == null)
            return;
        Map<String, WSEndpoint> m = endpoints.get(i);
        // Every save rewrites the whole file with all aliases of that slot.
        IData[] list = new IData[m.size()];
        int j = 0;
        for (WSEndpoint e : m.values())
        {
            IData d = e.getAsData();
            if (i < 3)
            {
                // a consumer alias's passwords are kept in the outbound password store
                // (WSEndpointManagerFacade), which fills them in when the alias is read
                dropPassword(d, "transportInfo");
                dropPassword(d, "messageInfo");
            }
            if (i == 5 && providerTriggers.get(e.getAliasName()) != null)
                IDataUtil.put(d.getCursor(), "trigger", providerTriggers.get(e.getAliasName()));
            list[j++] = d;
        }
        IData root = IDataFactory.create();
        IDataCursor c = root.getCursor();
        IDataUtil.put(c, "endpoints", list);
        c.destroy();
        // Creates the folders on the first save.
        if (f.getParentFile() != null)
            f.getParentFile().mkdirs();
        new IDataXMLCoder().writeToFile(f, root);
    }

    private static void dropPassword(IData endpoint, String info)
    {
        IData d = IDataUtil.getIData(endpoint.getCursor(), info);
        if (d != null)
            IDataUtil.remove(d.getCursor(), "password");
    }

    public synchronized WSEndpoint getEndpoint(String alias, WSEndpointAliasType aliasType,
                                               TransportType transportType)
    {
        if (alias == null || aliasType == null || transportType == null)
            return null;
        return endpoints.get(index(aliasType, transportType)).get(alias);
    }

    /**
     * Adds an alias or replaces the one named oldAlias (a rename drops the old name). The
     * transport type comes from the transport info; HTTP when there is none.
     */
    public synchronized WSEndpoint addEndpoint(String alias, String oldAlias, String description,
                                               WSEndpointAliasType aliasType, TransportInfo tInfo,
                                               MessageInfo mInfo)
        throws IOException
    {
        TransportType tt = tInfo == null ? TransportType.HTTP : tInfo.getTransportType();
        int i = index(aliasType, tt);
        Map<String, WSEndpoint> m = endpoints.get(i);
        // Only the map of the computed type and transport is searched for the old name. A rename
        // moves its trigger data to the new name.
        if (oldAlias != null && !oldAlias.equals(alias))
        {
            m.remove(oldAlias);
            IData trigger = providerTriggers.remove(oldAlias);
            if (trigger != null)
                providerTriggers.put(alias, trigger);
        }
        WSEndpoint e = new WSEndpoint(alias, description, aliasType, tInfo, mInfo);
        m.put(alias, e);
        // The in-memory change stays even if this write throws.
        save(i);
        return e;
    }

    public synchronized WSEndpoint deleteEndpoint(String alias, WSEndpointAliasType aliasType,
                                                  TransportType transportType)
        throws IOException
    {
        int i = index(aliasType, transportType);
        WSEndpoint e = endpoints.get(i).remove(alias);
        // The trigger data is dropped even when no such alias exists. The file is written only
        // when an alias was removed.
        if (i == 5)
            providerTriggers.remove(alias);
        if (e != null)
            save(i);
        return e;
    }

    /** The aliases of one type and transport, in the order they were added. */
    public synchronized WSEndpoint[] listEndpoints(WSEndpointAliasType aliasType, TransportType transportType)
    {
        return endpoints.get(index(aliasType, transportType)).values().toArray(new WSEndpoint[0]);
    }

    /** The trigger data of the JMS provider aliases, for the server to load their triggers. */
    public synchronized List<IData> getEndpointTriggersAsData()
    {
        // The list is a copy, but the IData in it are the stored ones.
        return new ArrayList<IData>(providerTriggers.values());
    }

    /**
     * Keeps the trigger data of a JMS provider alias with the alias; for an alias not added yet,
     * until it is.
     */
    public synchronized void updateJMSEndpointTrigger(String alias, IData triggerData)
    {
        providerTriggers.put(alias, triggerData);
        // Until the alias exists, the data is kept only in memory and written with the alias's
        // first save.
        if (endpoints.get(5).get(alias) == null)
            return;
        try
        {
            save(5);
        }
        catch (IOException e)
        {
            // A write failure is logged, not thrown. The data stays in memory.
            JournalLogger.logError(1, 141, alias, e.toString());
        }
    }
}
