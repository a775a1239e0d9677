package com.zallador.is.metadata.assets.ns;

import com.zallador.is.metadata.beans.IS_Service_Interface;
import com.wm.lang.ns.NSName;
import com.wm.lang.websvc.WSOperation;

/**
 * One operation of a web service descriptor and the service that carries it out.
 */
public class WSDOperationAsset {

    private final WSDAsset _wsd;
    private final WSOperation _op;

    public WSDOperationAsset(WSDAsset wsd, WSOperation op) {
        _wsd = wsd;
        _op = op;
    }

    public String getName() {
        return _op.getOperationName();
    }

    public NSName getService() {
        return _op.getServiceName();
    }

    public WSDAsset getDescriptorAsset() {
        return _wsd;
    }

    /**
     * The binding of the operation: the descriptor as connector, the operation, and its service as
     * binding and port type; null when the operation names no service.
     */
    public IS_Service_Interface.BindingInfo getBindingInfo() {
        NSName svc = getService();
        // Both the service and the operation name are needed. If either is missing the result is
        // null, and setBean skips it.
        if (svc == null || getName() == null) {
            return null;
        }
        IS_Service_Interface.BindingInfo info = new IS_Service_Interface.BindingInfo();
        // Every operation of a descriptor gets the same connector name, the descriptor's own.
        info.setConnectorName(_wsd.getName());
        info.setOperationName(getName());
        // Binding and port type both come from the same service: its full name, then the full name
        // of its interface.
        info.setBindingName(svc.getFullName());
        info.setPortTypeName(svc.getInterfaceNSName().getFullName());
        return info;
    }
}
