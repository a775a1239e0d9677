package com.wm.lang.schema;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.Namespace;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Checks a pipeline against a record: each field that is not optional is there, each value is of
 * its field's type and dimensions (a string, a record, or any object; alone, a list or a table), a
 * string field with options holds one of them, a field that is not nillable is not null, and a
 * closed record holds no other fields. validate gives "isValid" and "errors", one record an error
 * with its "pathName", "errorCode" and "errorMessage".
 */
public class Validator
{
    public static final String MISSING = "VV-001";
    public static final String WRONG_TYPE = "VV-002";
    public static final String WRONG_DIMENSIONS = "VV-003";
    public static final String NOT_AN_OPTION = "VV-004";
    public static final String NULL_NOT_ALLOWED = "VV-005";
    public static final String NOT_ALLOWED = "VV-006";

    static final String[][] MESSAGES = {
        {MISSING, "Missing object: {0} is required"},
        {WRONG_TYPE, "{0} is not a {1}"},
        {WRONG_DIMENSIONS, "{0} is not {1}"},
        {NOT_AN_OPTION, "{0}: value \"{1}\" is not one of {2}"},
        {NULL_NOT_ALLOWED, "{0} is null and may not be"},
        {NOT_ALLOWED, "{0} is not allowed in a closed document"}
    };

    static final String[] TYPE_TEXT = {"value", "string", "document", "object", "document"};
    static final String[] DIM_TEXT = {"a single value", "a list", "a table"};

    private final IData data;
    private final NSRecord record;
    private final ValidatorOptions options;
    private Locale locale = Locale.getDefault();
    private List<IData> errors;
    private List<String> checked;
    private Namespace ns;
    private boolean verbose;

    protected Validator(IData data, NSRecord record, ValidatorOptions options)
    {
        this.data = data;
        this.record = record;
        this.options = options == null ? getDefaultOptions() : options;
    }

    public static ValidatorOptions getDefaultOptions()
    {
        return new ValidatorOptions();
    }

    public static Validator create(IData data, NSRecord record)
    {
        return new ValuesValidator(data, record, null);
    }

    public static Validator create(IData data, NSRecord record, ValidatorOptions options)
    {
        return new ValuesValidator(data, record, options);
    }

    /**
     * A validator of the object against the node, in the schema domain; null when the pair is
     * not a pipeline (IData) and a document type (NSRecord), the one kind it validates.
     */
    public static Validator create(Object o, NSNode node, String schemaDomain)
    {
        if (o instanceof IData && node instanceof NSRecord)
            return new ValuesValidator((IData) o, (NSRecord) node, null);
        return null;
    }

    /** The namespace record references are looked up in; the records' own, else. */
    public void setNamespace(Namespace ns)
    {
        this.ns = ns;
    }

    public void setMaximumErrors(int n)
    {
        options.setMaxErrors(n);
    }

    public void setIgnoreContent(boolean b)
    {
        options.setIgnoreContent(b);
    }

    /** A verbose result also names the fields that were checked ("checked"). */
    public void setVerbose(boolean b)
    {
        verbose = b;
    }

    public void setLocale(Locale locale)
    {
        if (locale != null)
            this.locale = locale;
    }

    public IData validate()
    {
        errors = new ArrayList<IData>();
        checked = new ArrayList<String>();
        if (record != null)
            checkRecord(data == null ? IDataFactory.create() : data, resolve(record), "");
        IData out = IDataFactory.create();
        IDataCursor c = out.getCursor();
        IDataUtil.put(c, "isValid", Boolean.valueOf(errors.isEmpty()));
        IDataUtil.put(c, "errors", errors.toArray(new IData[errors.size()]));
        if (verbose)
            IDataUtil.put(c, "checked", checked.toArray(new String[checked.size()]));
        c.destroy();
        return out;
    }

    private NSRecord resolve(NSRecord r)
    {
        if (r instanceof NSRecordRef)
        {
            NSRecordRef ref = (NSRecordRef) r;
            if (ns != null && ref.getTargetName() != null && ns.getNode(ref.getTargetName()) instanceof NSRecord)
                return (NSRecord) ns.getNode(ref.getTargetName());
            NSRecord target = ref.getNSRecord();
            return target == null ? r : target;
        }
        return r;
    }

    private boolean full()
    {
        return options.getMaxErrors() >= 0 && errors.size() >= options.getMaxErrors();
    }

    private void error(String path, String code, Object[] args)
    {
        if (full())
            return;
        String text = code;
        for (int i = 0; i < MESSAGES.length; i++)
            if (MESSAGES[i][0].equals(code))
                text = new MessageFormat(MESSAGES[i][1], locale).format(args);
        IData e = IDataFactory.create();
        IDataCursor c = e.getCursor();
        IDataUtil.put(c, "pathName", path);
        IDataUtil.put(c, "errorCode", code);
        IDataUtil.put(c, "errorMessage", text);
        c.destroy();
        errors.add(e);
    }

    private void checkRecord(IData d, NSRecord rec, String path)
    {
        NSField[] fields = rec.getFields();
        Set<String> names = new HashSet<String>();
        for (int i = 0; i < fields.length && !full(); i++)
        {
            NSField f = fields[i];
            names.add(f.getName());
            String p = path + "/" + f.getName();
            checked.add(p);
            IDataCursor c = d.getCursor();
            boolean there = c.first(f.getName());
            Object v = there ? c.getValue() : null;
            c.destroy();
            if (!there)
            {
                if (!f.isOptional())
                    error(p, MISSING, new Object[] {p});
                continue;
            }
            checkValue(v, f, f.getDimensions(), p);
        }
        if (rec.isClosed())
        {
            IDataCursor c = d.getCursor();
            while (c.next() && !full())
            {
                String k = c.getKey();
                if (k != null && !names.contains(k))
                    error(path + "/" + k, NOT_ALLOWED, new Object[] {path + "/" + k});
            }
            c.destroy();
        }
    }

    private void checkValue(Object v, NSField f, int dim, String p)
    {
        if (v == null)
        {
            if (!f.isNillable())
                error(p, NULL_NOT_ALLOWED, new Object[] {p});
            return;
        }
        if (dim > 0)
        {
            if (!(v instanceof Object[]) || (dim > 1 && !(v instanceof Object[][])))
            {
                error(p, WRONG_DIMENSIONS, new Object[] {p, DIM_TEXT[Math.min(dim, 2)]});
                return;
            }
            Object[] a = (Object[]) v;
            for (int i = 0; i < a.length && !full(); i++)
                checkValue(a[i], f, dim - 1, p + "[" + i + "]");
            return;
        }
        int type = f.getType();
        if (type == NSField.FIELD_STRING)
        {
            if (!(v instanceof String))
            {
                error(p, v instanceof Object[] ? WRONG_DIMENSIONS : WRONG_TYPE,
                      new Object[] {p, v instanceof Object[] ? DIM_TEXT[0] : TYPE_TEXT[type]});
                return;
            }
            String[] opts = f.getStringOptions();
            if (opts != null && opts.length > 0 && !options.isIgnoreContent())
            {
                for (int i = 0; i < opts.length; i++)
                    if (opts[i].equals(v))
                        return;
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < opts.length; i++)
                    sb.append(i > 0 ? ", " : "").append(opts[i]);
                error(p, NOT_AN_OPTION, new Object[] {p, v, sb.toString()});
            }
        }
        else if (type == NSField.FIELD_RECORD || type == NSField.FIELD_RECREF)
        {
            if (!(v instanceof IData))
            {
                error(p, v instanceof Object[] ? WRONG_DIMENSIONS : WRONG_TYPE,
                      new Object[] {p, v instanceof Object[] ? DIM_TEXT[0] : TYPE_TEXT[type]});
                return;
            }
            checkRecord((IData) v, resolve((NSRecord) f), p);
        }
        else if (v instanceof Object[])
            error(p, WRONG_DIMENSIONS, new Object[] {p, DIM_TEXT[0]});
    }
}
