/*
 * Service asset that keeps the BaseService it was built from, so getDescription can return that
 * service's description; when built from just a name, it has no service and its description is
 * null.
 */
package com.zallador.is.metadata.assets.ns;

import com.wm.app.b2b.server.BaseService;
import com.wm.lang.ns.NSName;

public class BaseServiceAsset extends NSServiceAsset {

    private final BaseService _service;

    public BaseServiceAsset(BaseService bs, com.wm.app.b2b.server.Package pkg) {
        super(bs, pkg);
        _service = bs;
    }
    
    public BaseServiceAsset(NSName svcName, com.wm.app.b2b.server.Package pkg) {
        super(svcName, pkg);
        _service = null;
    }
    
    @Override
    public String getDescription() { 
        return _service == null ? null : _service.getDescription();
    }
    
}
