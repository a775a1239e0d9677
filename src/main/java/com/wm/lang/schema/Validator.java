package com.wm.lang.schema;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.resources.ValidatorBundle;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.LocalizedExceptionInfo;
import com.wm.util.QName;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Checks an object against its definition: a pipeline or document (IData) against a document
 * type, or an XML node against a document type or a schema. The result holds isValid ("true" or
 * "false") and errors, a list of {pathName, errorCode, errorMessage}.
 */
public abstract class Validator
{
    protected ValidatorOptions options;
    protected Namespace namespace;
    protected Locale locale = Locale.getDefault();
    protected String schemaDomain;
    private List errors;

    /** Thrown to stop once the most errors wanted have been found. */
    static final class Enough extends RuntimeException
    {
        private static final long serialVersionUID = 1L;
    }

    protected Validator(ValidatorOptions options)
    {
        // The options object is kept, not copied: setIgnoreContent, setVerbose and
        // setMaximumErrors change the caller's object too.
        this.options = options == null ? getDefaultOptions() : options;
    }

    public static ValidatorOptions getDefaultOptions()
    {
        return new ValidatorOptions();
    }

    public static Validator create(IData data, NSRecord record)
    {
        return create(data, record, getDefaultOptions());
    }

    public static Validator create(IData data, NSRecord record, ValidatorOptions options)
    {
        return new ValuesValidator(data, record, options);
    }

    /**
     * A validator for what the object and the definition are: an IData against a document type,
     * an XML node against a document type, or an XML node against a schema (with no definition,
     * the schemas registered in the domain for the node's namespace). Null for anything else.
     */
    public static Validator create(Object o, NSNode node, String domain)
    {
        Validator v = null;
        // A node is tested first, so an object that is both a node and an IData is checked as XML.
        if (o instanceof com.wm.lang.xml.Node) {
            if (node instanceof NSRecord) {
                v = new NodeValidator((com.wm.lang.xml.Node) o, (NSRecord) node, getDefaultOptions());
            } else if (node == null || node instanceof NSSchema) {
                // A null definition gives a schema check that picks schemas by the namespace of
                // the node's document element.
                v = new XmlSchemaValidator((com.wm.lang.xml.Node) o, (NSSchema) node, getDefaultOptions());
            }
        } else if (o instanceof IData && node instanceof NSRecord) {
            v = new ValuesValidator((IData) o, (NSRecord) node, getDefaultOptions());
        }
        // A null domain leaves schemaDomain null, so typeOf falls back to the top record's domain.
        if (v != null && domain != null) {
            v.schemaDomain = domain;
        }
        return v;
    }

    public void setNamespace(Namespace ns)
    {
        namespace = ns;
    }

    public void setIgnoreContent(boolean b)
    {
        options.setIgnoreContent(b);
    }

    public void setVerbose(boolean b)
    {
        options.setVerbose(b);
    }

    public void setMaximumErrors(int max)
    {
        options.setMaximumErrors(max);
    }

    public void setLocale(Locale locale)
    {
        if (locale != null) {
            // A null locale keeps the one already set.
            this.locale = locale;
        }
    }

    /** Checks the object and reports what is wrong with it. */
    public IData validate() throws WMDocumentException
    {
        // Errors start afresh on each call, so one validator can validate more than once.
        errors = new ArrayList();
        try {
            check();
        } catch (Enough e) {
            // the most errors wanted have been found
        }
        IData result = IDataFactory.create();
        IDataCursor c = result.getCursor();
        c.insertAfter("isValid", errors.isEmpty() ? "true" : "false");
        // When the object is valid this is an empty array, never null.
        c.insertAfter("errors", errors.toArray(new IData[errors.size()]));
        c.destroy();
        return result;
    }

    protected abstract void check() throws WMDocumentException;

    /** Records an error at a path; stops the check when enough have been found. */
    protected void error(String path, String code, Object[] args)
    {
        String msg = LocalizedExceptionInfo.format(ValidatorBundle.class.getName(), code, args, locale);
        if (options.isVerbose()) {
            System.out.println("validate: " + path + " " + code + " " + msg);
        }
        IData e = IDataFactory.create();
        IDataCursor c = e.getCursor();
        c.insertAfter("pathName", path);
        c.insertAfter("errorCode", code);
        c.insertAfter("errorMessage", msg);
        c.destroy();
        errors.add(e);
        int max = options.getMaximumErrors();
        // Zero or less means no limit. With a maximum of 3, the third error stops the check, so
        // the result holds exactly 3.
        if (max > 0 && errors.size() >= max) {
            throw new Enough();
        }
    }

    protected void error(String path, String code)
    {
        error(path, code, null);
    }

    /** The simple type text of a field is held to, null when there is none. */
    protected SimpleType typeOf(NSField field, NSRecord top)
    {
        // A content type set on the field wins over its schema type name.
        ContentType ct = field.getContentType();
        if (ct instanceof SimpleType) {
            return (SimpleType) ct;
        }
        QName q = field.getSchemaTypeName();
        if (q == null) {
            return null;
        }
        // The domain given to create wins over the top record's; with neither, types resolve in
        // the default domain.
        String domain = schemaDomain != null ? schemaDomain : top == null ? null : top.getSchemaDomain();
        return SchemaRegistry.resolveType(q, domain);
    }

    /** Checks text against the field's simple type, unless content is ignored. */
    protected void checkText(String path, String text, NSField field, NSRecord top)
    {
        // Null text is not checked here; callers decide whether null is allowed.
        if (options.isIgnoreContent() || text == null) {
            return;
        }
        SimpleType t = typeOf(field, top);
        if (t != null) {
            String err = t.check(text);
            if (err != null) {
                error(path, ValidatorBundle.BAD_CONTENT, new Object[] { err });
            }
        }
    }

    /** The record a field describes, following a reference. */
    protected static NSRecord recordOf(NSField f)
    {
        if (f instanceof com.wm.lang.ns.NSRecordRef) {
            return ((com.wm.lang.ns.NSRecordRef) f).getNSRecord();
        }
        // Anything else gives null, and checkRecord then checks nothing under the field.
        return f instanceof NSRecord ? (NSRecord) f : null;
    }

    static IData asIData(Object o)
    {
        if (o instanceof IData) {
            return (IData) o;
        }
        if (o instanceof com.wm.util.coder.IDataCodable) {
            return ((com.wm.util.coder.IDataCodable) o).getIData();
        }
        if (o instanceof com.wm.util.coder.ValuesCodable) {
            return ((com.wm.util.coder.ValuesCodable) o).getValues();
        }
        return null;
    }

    static Values values(IData d)
    {
        return Values.use(d);
    }
}
