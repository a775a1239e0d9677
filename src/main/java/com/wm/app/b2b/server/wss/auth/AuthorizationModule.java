package com.wm.app.b2b.server.wss.auth;

import javax.xml.namespace.QName;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.description.AxisDescription;
import org.apache.axis2.description.AxisModule;
import org.apache.axis2.modules.Module;
import org.apache.neethi.Assertion;
import org.apache.neethi.Policy;

/**
 * The module that puts the server's authorization check (AuthorizationHandler) into the stack's
 * flows; its handlers and phase rules are in the repository's module.xml.
 */
public class AuthorizationModule implements Module
{
    /**
     * This name must match the module's name in module.xml. The QName below is built from it.
     */
    public static final String moduleName = "WmAuthorization";
    public static final QName moduleQName = new QName(moduleName);

    public void init(ConfigurationContext configContext, AxisModule module) throws AxisFault
    {
    }

    public void engageNotify(AxisDescription axisDescription) throws AxisFault
    {
    }

    /**
     * No policy assertions are handled, so applyPolicy has nothing to do. The module's work is
     * done entirely by its handler.
     */
    public boolean canSupportAssertion(Assertion assertion)
    {
        return false;
    }

    public void applyPolicy(Policy policy, AxisDescription axisDescription) throws AxisFault
    {
    }

    public void shutdown(ConfigurationContext configurationContext) throws AxisFault
    {
    }
}
