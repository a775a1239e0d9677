package com.wm.lang.flow;

import com.wm.lang.flow.resources.FlowExceptionBundle;
import com.wm.util.LocalizedExceptionInfo;
import com.wm.util.Values;

/**
 * Leaves a step ("from": "$parent", "$loop", "$flow" or a step's name) with an outcome
 * ("signal": one of signalOptions). An exit that fails carries the message of the failure.
 */
public class FlowExit extends FlowElement
{
    public static final String TYPE = "EXIT";
    /**
     * isFailure reads index 1, so FAILURE must stay second.
     */
    public static final String[] signalOptions = {"SUCCESS", "FAILURE"};

    /** Whether the server made the exit itself rather than the flow holding it. */
    protected boolean generated;
    protected LocalizedExceptionInfo info;

    /**
     * An exit made here has generated false.
     */
    public FlowExit(Values v)
    {
        super(v);
    }

    public FlowExit(Values v, boolean generated)
    {
        super(v);
        this.generated = generated;
    }

    public String getFlowType()
    {
        return TYPE;
    }

    public String getFrom()
    {
        return attrs.getString("from");
    }

    public String getSignal()
    {
        return attrs.getString("signal");
    }

    public boolean isFailure()
    {
        // Case does not matter; an exit with no signal does not count as failure.
        return signalOptions[1].equalsIgnoreCase(getSignal());
    }

    public boolean isGenerated()
    {
        return generated;
    }

    public void setLocalizedExceptionInfo(String bundleKey, String sourceID, Object[] subs)
    {
        // The message key is looked up in FlowExceptionBundle, with subs filling its placeholders.
        info = new LocalizedExceptionInfo(FlowExceptionBundle.class, bundleKey, sourceID, subs);
    }

    public void setLocalizedExceptionInfo(String bundleKey, String sourceID, String sub)
    {
        setLocalizedExceptionInfo(bundleKey, sourceID, new Object[] {sub});
    }

    public LocalizedExceptionInfo getLocalizedExceptionInfo()
    {
        return info;
    }

    /** The failure message: the one set, else the "failure-message" attribute. */
    public String getFailureMessage()
    {
        // A message set here wins over the attribute.
        return info != null ? info.format() : attrs.getString("failure-message");
    }
}
