package com.zallador.is.metadata.assets.ns;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;

/**
 * A field or signature that refers to a document type by name.
 */
public class NSRecordRefAsset extends NSRecordAsset {

    private final NSRecordRef _ref;

    public NSRecordRefAsset(NSRecordAsset parentAsset, NSRecordRef ref, com.wm.app.b2b.server.Package pkg,
            String name, String displayName) {
        // A reference is always internal; the document type it points to is a separate asset from
        // getRecordAsset.
        super(parentAsset, ref, pkg, name, displayName, true);
        _ref = ref;
    }

    public NSRecordRef getRecordRef() {
        return _ref;
    }

    /** The document type referred to, as an asset of its own; null when it is not in the namespace. */
    public NSRecordAsset getRecordAsset() {
        // The target is looked up in the current namespace each time; a null target name or a
        // missing node gives null.
        NSNode target = (_ref.getTargetName() == null) ? null : Namespace.current().getNode(_ref.getTargetName());
        // A target that is some other kind of node also gives null.
        if (!(target instanceof NSRecord)) {
            return null;
        }
        String pkgName = (target.getPackage() == null) ? null : target.getPackage().getName();
        // create is used so that a referenced eForm becomes an eForm asset. The package is found
        // by the name of the target node's package.
        return NSRecordAsset.create((NSRecord) target, (pkgName == null) ? null : PackageAsset.getPackageForName(pkgName));
    }
}
