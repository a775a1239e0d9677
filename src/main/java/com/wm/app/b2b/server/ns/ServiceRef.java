package com.wm.app.b2b.server.ns;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSReference;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.ServicePathInfo;
import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.SimpleType;
import com.wm.util.Name;
import com.wm.util.QName;

/**
 * Finds and renames references inside a service signature, prefixing each record path with its
 * signature part.
 */
public class ServiceRef
{
    /**
     * Returns each reference contained by the service signature
     * @param svc the service to be analyzed for references
     * @return array of references with the path in the signature where each occurs
     */
    static NSReference[] getReferencedRecords(NSService svc)
    {
        NSSignature sig;
        // A service with a specification reports only that one usage reference and its own
        // signature is not examined.
        if (svc.getSpecification() != null)
        {
            // Usage reference to this spec signature
            NSReference[] refs = new NSReference[1];
            refs[0] = new NSReference(svc.getSpecification(), ServicePathInfo.current().createPath("signature", -1, null));
            return refs;
        }

        sig = svc.getSignature();
        if (sig == null)
            return NSReference.REFERENCE_NONE;
        NSReference[] in = NSReference.REFERENCE_NONE;
        NSReference[] out = NSReference.REFERENCE_NONE;
        if (sig.getInput() != null)
            in = RecordRef.getReferencedRecords(sig.getInput());
        if (sig.getOutput() != null)
            out = RecordRef.getReferencedRecords(sig.getOutput());
        // Input references come first and output references follow, offset by in.length; with 2
        // inputs and 1 output, the output lands at index 2.
        NSReference[] refs = new NSReference[in.length + out.length];
        // signature part 1: input
        for (int i=0; i<in.length; i++)
        {
            String path = ServicePathInfo.current().createPath("signature", 1, in[i].getPath());
            refs[i] = new NSReference(in[i].getReference(), path);
        }
        // signature part 2: output
        for (int i=0; i<out.length; i++)
        {
            String path = ServicePathInfo.current().createPath("signature", 2, out[i].getPath());
            refs[in.length+i] = new NSReference(out[i].getReference(), path);
        }
        return refs;
    }


    /**
     * Given an array of reference paths in the service signature, change
     * each reference from oldRef to newRef.
     */
    static boolean changeSigReferences(NSService svc, String[] paths, NSName oldRef, NSName newRef)
    {
        boolean changed = false;
        // Unlike RecordRef, null paths are not skipped but passed to the lookup.
        for (int i=0; i<paths.length; i++)
        {
            String path = paths[i];
            Object node = ServicePathInfo.current().get(svc, path);
            if (node instanceof NSRecordRef)
            {
                NSRecordRef recordref = (NSRecordRef) node;
                if (oldRef.equals(recordref.getTargetName()))
                {
                    recordref.setTargetName(newRef);
                    changed = true;
                    paths[i] = null;
                }
            }
            else if (node instanceof NSField)
            {
                NSField field = (NSField) node;
                ContentType cType = field.getContentType();
                // content type 1: simple type
                if (cType != null && cType.getType() == ContentType.SIMPLE && ((SimpleType) cType).isProxy())
                {
                    // get the namespace name and change the targetOwner name accordingly,
                    // resolving it via the qname in the field itself
                    QName qname = field.getSchemaTypeName();
                    if (qname == null)
                        continue;
                    Name name = qname.getNamespaceName();
                    // Only proxies without a namespace name are renamed; those paths stay
                    // non-null.
                    if (name == null && oldRef.equals(((SimpleType) cType).getTargetOwnerName()))
                    {
                        ((SimpleType) cType).setTargetOwnerName(newRef);
                        changed = true;
                    }
                }
            }
            else if (node instanceof NSName)
            {
                svc.setSpecification(newRef);
                changed = true;
                paths[i] = null;
            }
        }
        return changed;
    }
}
