/* Stand-in for the maker's web service stack layer (not available): one exchange of an operation. */
package com.zallador.wsstack.client.api;

import com.zallador.wsstack.adapter.api.AdapterContext;

public interface IWSOperationClient
{
    public void addAdapterContext(AdapterContext context) throws WSClientException;

    public void execute(boolean block) throws WSClientException;

    /** The message of that label ("Out" for the request, "In" for the response). */
    public AdapterContext getAdapterContext(String label) throws WSClientException;
}
