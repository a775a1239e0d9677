package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.Vector;

/**
 * What an invoke takes from the envelope of the document that started it: the activation ids it
 * belongs to (the current one last), its business context, and the stacks of audit contexts to
 * carry on.
 */
public class EnvelopeData
{
    public static final String ACTIVATION = "activation";
    public static final String BUSINESS_CONTEXT = "businessContext";
    public static final String AUDIT_CONTEXT = "auditContext";
    public static final String AUDITED_CONTEXT = "auditedContext";

    /**
     * Oldest first, the current activation last, with no duplicates.
     */
    private final Vector<String> activations = new Vector<String>();
    private String businessContext;
    private String[] auditContexts;
    private String[] auditedContexts;

    public EnvelopeData()
    {
    }

    public EnvelopeData(IData envelope)
    {
        if (envelope == null)
            return;
        IDataCursor c = envelope.getCursor();
        updateActivation(IDataUtil.getString(c, ACTIVATION));
        businessContext = IDataUtil.getString(c, BUSINESS_CONTEXT);
        auditContexts = IDataUtil.getStringArray(c, AUDIT_CONTEXT);
        auditedContexts = IDataUtil.getStringArray(c, AUDITED_CONTEXT);
        c.destroy();
    }

    public EnvelopeData(EnvelopeData other)
    {
        if (other == null)
            return;
        // The activations and both audit arrays are copied, so changes to the copy do not reach
        // the original.
        activations.addAll(other.activations);
        businessContext = other.businessContext;
        auditContexts = other.auditContexts == null ? null : other.auditContexts.clone();
        auditedContexts = other.auditedContexts == null ? null : other.auditedContexts.clone();
    }

    /** Makes the activation the current one. */
    public void updateActivation(String activation)
    {
        // A null or empty id is ignored and leaves the current activation unchanged.
        if (activation == null || activation.length() == 0)
            return;
        // Removing before appending moves an existing id to the end: [a, b, c] updated with a
        // becomes [b, c, a].
        activations.remove(activation);
        activations.addElement(activation);
    }

    public String getCurrentActivationID()
    {
        // Null when no activation is known.
        return activations.isEmpty() ? null : activations.lastElement();
    }

    /**
     * The business context of documents the invoke publishes: the one it came with, else one made
     * of its activation ids and its service.
     */
    public String createBusinessContext(InvokeState state)
    {
        // Once made, the context is kept, so later activation changes do not alter it.
        if (businessContext != null)
            return businessContext;
        // Activations x and y with service S give "x;y;S"; with neither there is no context.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < activations.size(); i++)
            sb.append(i > 0 ? ";" : "").append(activations.elementAt(i));
        if (state != null && state.getService() != null)
            sb.append(sb.length() > 0 ? ";" : "").append(state.getService().getNSName());
        // An empty result stays null, so it is built again on the next call.
        businessContext = sb.length() == 0 ? null : sb.toString();
        return businessContext;
    }

    public String[] getAuditContextArray()
    {
        return auditContexts;
    }

    public void setAuditContextStack(String[] contexts)
    {
        // The array is stored as given, not copied as in the copy constructor.
        auditContexts = contexts;
    }

    public String[] getAuditedContextArray()
    {
        return auditedContexts;
    }

    public void setAuditedContextStack(String[] contexts)
    {
        auditedContexts = contexts;
    }
}
