/* Stand-in for the maker's web service stack layer (not available): the base of the adapters that serve a request between the stack and the server. */
package com.zallador.wsstack.adapter.api;

public abstract class AbstractAdapter
{
    protected AdapterContext inContext;
    protected AdapterContext outContext;

    public void setInContext(AdapterContext inContext)
    {
        this.inContext = inContext;
    }

    public void setOutContext(AdapterContext outContext)
    {
        this.outContext = outContext;
    }

    public AdapterContext getInContext()
    {
        return inContext;
    }

    public AdapterContext getOutContext()
    {
        return outContext;
    }

    public abstract void execute() throws AdapterNotPreparedException;

    public abstract void execute(AdapterContext inContext, AdapterContext outContext);
}
