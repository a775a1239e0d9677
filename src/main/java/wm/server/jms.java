package wm.server;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.jms.JMSSubsystem;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * The services of the folder wm.server.jms.
 */
public final class jms
{
    /** The server's JMS connection aliases (aliasName and settings of each), under aliasDataList. */
    public static final void getConnectionAliasReport(IData pipeline) throws ServiceException
    {
        IData[] aliases = JMSSubsystem.getAliasesData(Server.getHomeDir());
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, "aliasDataList", aliases == null ? new IData[0] : aliases);
        c.destroy();
    }
}
