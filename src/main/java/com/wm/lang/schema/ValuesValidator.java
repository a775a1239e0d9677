package com.wm.lang.schema;

import com.wm.data.IData;
import com.wm.lang.ns.NSRecord;

/**
 * The validator of a pipeline against a document type. Its namespace declarations map the
 * prefixes of qualified field names to namespace URIs.
 */
public class ValuesValidator extends Validator
{
    private IData nsDecls;

    protected ValuesValidator(IData data, NSRecord record, ValidatorOptions options)
    {
        super(data, record, options);
    }

    public void setNsDecls(IData nsDecls)
    {
        this.nsDecls = nsDecls;
    }

    public IData getNsDecls()
    {
        return nsDecls;
    }
}
