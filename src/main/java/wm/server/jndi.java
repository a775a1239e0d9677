package wm.server;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.jndi.JNDIConfigurationManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * The services of the folder wm.server.jndi.
 */
public final class jndi
{
    /** The server's JNDI provider aliases: each alias's aliasName and settings, under aliasDataAry. */
    public static final void getJNDIAliasData(IData pipeline) throws ServiceException
    {
        JNDIConfigurationManager mgr = JNDIConfigurationManager.getInstance();
        String[] names = mgr.getJNDIAliasNames();
        // Each entry matches the name at the same index, in the manager's order.
        IData[] aliases = new IData[names.length];
        for (int i = 0; i < names.length; i++) {
            aliases[i] = mgr.getAsData(names[i]);
        }
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, "aliasDataAry", aliases);
        c.destroy();
    }

    /**
     * Adds or changes the JNDI provider alias jndiAliasName: its settings as getJNDIAliasData gives
     * them, and securityCredentials when passwordChanged is true.
     */
    public static final void setJNDIAliasData(IData pipeline) throws ServiceException
    {
        try {
            // The whole pipeline goes to the manager, which reads the alias and its settings from
            // it; any failure becomes a ServiceException.
            JNDIConfigurationManager.getInstance().setFromData(pipeline);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }
}
