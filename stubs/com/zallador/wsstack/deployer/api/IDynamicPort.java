/* Stand-in for the maker's web service stack layer (not available): a port of a deployed service. */
package com.zallador.wsstack.deployer.api;

import org.apache.axis2.description.AxisBinding;

public interface IDynamicPort
{
    public String getName();

    public AxisBinding getBinding();
}
