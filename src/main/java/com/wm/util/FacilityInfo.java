package com.wm.util;

import java.util.HashMap;
import java.util.Map;

/**
 * What the log knows of a facility (a major message code): the id of the product component its
 * messages belong to and the resource bundle holding their texts, keyed "major.minor". Server
 * facilities use the server message bundle; the core, scheduler and asset publisher facilities
 * have their own.
 */
public class FacilityInfo
{
    public static final String SERVER_COMPONENT = "ISS";
    public static final String CORE_COMPONENT = "ISC";
    public static final String SERVER_BUNDLE = "com.wm.resources.B2BServMsgBundle";
    public static final String CORE_BUNDLE = "com.wm.resources.B2BCoreMsgBundle";

    private static final Map<Integer, FacilityInfo> gFacilities = new HashMap<Integer, FacilityInfo>();

    static {
        // These facility codes take the core component and bundle.
        int[] core = { 63, 76, 77, 81, 88 };
        for (int i = 0; i < core.length; i++) {
            register(new FacilityInfo(core[i], CORE_COMPONENT, CORE_BUNDLE));
        }
        register(new FacilityInfo(2, SERVER_COMPONENT, "com.wm.app.b2b.server.ldap.resources.LDAPBundle"));
        register(new FacilityInfo(137, SERVER_COMPONENT, "com.wm.app.b2b.server.scheduler.resources.SchedBundle"));
        register(new FacilityInfo(138, SERVER_COMPONENT, "com.zallador.is.metadata.resources.APMessageBundle"));
    }

    private final int code;
    private final String componentId;
    private final String bundleName;

    public FacilityInfo(int code, String componentId, String bundleName)
    {
        this.code = code;
        this.componentId = componentId;
        this.bundleName = bundleName;
    }

    public static void register(FacilityInfo info)
    {
        // Replaces any earlier entry for the code, including one lookup added with the server
        // defaults.
        synchronized (gFacilities) {
            gFacilities.put(Integer.valueOf(info.code), info);
        }
    }

    /** The facility's information; one not registered is a server facility. */
    public static FacilityInfo lookup(int code)
    {
        synchronized (gFacilities) {
            FacilityInfo info = gFacilities.get(Integer.valueOf(code));
            // An unregistered code is stored with the server defaults, so later lookups return
            // that same object until a register replaces it.
            if (info == null) {
                info = new FacilityInfo(code, SERVER_COMPONENT, SERVER_BUNDLE);
                gFacilities.put(Integer.valueOf(code), info);
            }
            return info;
        }
    }

    public int getCode()
    {
        return code;
    }

    public String getComponentId()
    {
        return componentId;
    }

    public String getBundleName()
    {
        return bundleName;
    }
}
