package wm.server;

import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;

/**
 * The services of the folder wm.server.packages.
 */
public final class packages
{
    /** The server's packages: name, version and enabled of each, under packages. */
    public static final void packageList(IData pipeline) throws ServiceException
    {
        List<Values> list = new ArrayList<Values>();
        Package[] pkgs = PackageManager.getAllPackages();
        // With no packages the output is an empty array, not null.
        if (pkgs != null) {
            for (int i = 0; i < pkgs.length; i++) {
                Values v = new Values();
                v.put("name", pkgs[i].getName());
                v.put("version", pkgs[i].getVersion());
                // Stored as the text "true" or "false", as are enabled and disabled in the
                // services below.
                v.put("enabled", String.valueOf(pkgs[i].isEnabled()));
                list.add(v);
            }
        }
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, "packages", list.toArray(new Values[list.size()]));
        c.destroy();
    }

    /** Enables the package named package (loads it again and runs its startup services); enabled says whether it is. */
    public static final void packageEnable(IData pipeline) throws ServiceException
    {
        IDataCursor c = pipeline.getCursor();
        String name = IDataUtil.getString(c, "package");
        // enabled is the result of enablePackage as "true" or "false"; a failure to enable is
        // reported there, not thrown.
        IDataUtil.put(c, "enabled", String.valueOf(PackageManager.enablePackage(name)));
        c.destroy();
    }

    /** Disables the package named package: its services are unloaded until it is enabled again. */
    public static final void packageDisable(IData pipeline) throws ServiceException
    {
        IDataCursor c = pipeline.getCursor();
        String name = IDataUtil.getString(c, "package");
        IDataUtil.put(c, "disabled", String.valueOf(PackageManager.disablePackage(name)));
        c.destroy();
    }
}
