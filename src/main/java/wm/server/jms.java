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
        // A null result is stored as an empty array, so aliasDataList is always present.
        IDataUtil.put(c, "aliasDataList", aliases == null ? new IData[0] : aliases);
        c.destroy();
    }

    /** Creates the connection alias aliasName of associationType (0 JNDI, 1 native) from its settings. */
    public static final void createConnectionAlias(IData pipeline) throws ServiceException
    {
        try {
            // Any failure, checked or unchecked, becomes a ServiceException.
            JMSSubsystem.getInstance().getRuntimeConfiguration().createConnectionAlias(associationType(pipeline), pipeline);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /** Changes the settings of the connection alias aliasName, whose associationType stays. */
    public static final void updateConnectionAlias(IData pipeline) throws ServiceException
    {
        // Only the name is read here; the manager takes the other settings from the whole
        // pipeline.
        IDataCursor c = pipeline.getCursor();
        String name = IDataUtil.getString(c, "aliasName");
        c.destroy();
        try {
            // associationType is 0 when the pipeline has none.
            JMSSubsystem.getInstance().getRuntimeConfiguration().updateConnectionAlias(associationType(pipeline), name, pipeline);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    private static int associationType(IData pipeline)
    {
        IDataCursor c = pipeline.getCursor();
        // 0 when the pipeline has no associationType.
        int type = IDataUtil.getInt(c, "associationType", 0);
        c.destroy();
        return type;
    }
}
