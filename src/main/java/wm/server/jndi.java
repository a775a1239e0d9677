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
        IData[] aliases = new IData[names.length];
        for (int i = 0; i < names.length; i++) {
            aliases[i] = mgr.getAsData(names[i]);
            IDataCursor a = aliases[i].getCursor();
            IDataUtil.put(a, "aliasName", names[i]);
            a.destroy();
        }
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, "aliasDataAry", aliases);
        c.destroy();
    }
}
