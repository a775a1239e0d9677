/*
 * Checks the schema validator against both an IData document and a parsed XML tree, using the same
 * record definition, and checks datatypes directly through check, which returns null for a good
 * value and non-null otherwise. order() builds a fresh definition for each validation, and codes()
 * reduces a result to "path code" strings so that the tests can compare errors by position. The
 * record is a closed "order" inside "top", holding an int @id, a qty array limited to positive
 * integers up to 10, and an optional note.
 */
package com.wm.lang.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.schema.datatypev2.Constraint;
import com.wm.lang.schema.datatypev2.Datatype;
import com.wm.lang.xml.Document;

import org.junit.Test;

public class ValidatorTest
{
    static NSRecord order()
    {
        // The definition's structure is set by addField and setClosed on the order record, which
        // is then nested in top, so that paths read /order/...
        NSRecord order = new NSRecord(null, "order", 0);
        NSField id = new NSField(null, "@id", NSField.FIELD_STRING, 0);
        id.setContentType(Datatype.getBuiltIn("int"));
        // qty is declared with dimension 1, so the test expects VV-002 when a single string is put
        // where the array belongs.
        NSField qty = new NSField(null, "qty", NSField.FIELD_STRING, 1);
        // qty must be a positiveInteger and also at most 10: "11" breaks the maximum, and "x" is
        // not an integer at all, so both give VV-004.
        qty.setContentType(Datatype.restrict(null, null, Datatype.getBuiltIn("positiveInteger"),
            new Constraint[] { new Constraint(Constraint.MAX_INCLUSIVE, new String[] { "10" }, false) }));
        NSField note = new NSField(null, "note", NSField.FIELD_STRING, 0);
        // Because note is optional, leaving it out of every document here raises no error.
        note.setOptional(true);
        order.addField(id);
        order.addField(qty);
        order.addField(note);
        // Closing the record makes an undeclared field such as "extra" or <other/> a VV-005 error.
        order.setClosed(true);
        NSRecord top = new NSRecord(null, "top", 0);
        top.addField(order);
        return top;
    }

    /**
     * Gives one "pathName errorCode" string per entry of the result's "errors" array, in the order
     * the validator reported them, e.g. "/order/qty[1] VV-004".
     */
    static String[] codes(IData result)
    {
        IDataCursor c = result.getCursor();
        IData[] errors = IDataUtil.getIDataArray(c, "errors");
        // The cursor on the result is released before the loop, which opens its own cursor on each
        // error record.
        c.destroy();
        String[] s = new String[errors.length];
        for (int i = 0; i < s.length; i++) {
            IDataCursor e = errors[i].getCursor();
            s[i] = IDataUtil.getString(e, "pathName") + " " + IDataUtil.getString(e, "errorCode");
            e.destroy();
        }
        return s;
    }

    @Test
    public void documentsAreHeldToTheirDocumentType() throws Exception
    {
        // The order holds one good value (id "7"), two bad qty items out of three, and one
        // undeclared field.
        IData o = IDataFactory.create();
        IDataCursor c = o.getCursor();
        c.insertAfter("@id", "7");
        c.insertAfter("qty", new String[] { "3", "11", "x" });
        c.insertAfter("extra", "?");
        c.destroy();
        IData doc = IDataFactory.create();
        IDataUtil.put(doc.getCursor(), "order", o);
        // Errors are listed in document order, and the indexes are zero-based: qty[0]="3" passes,
        // so the first error is qty[1].
        String[] errs = codes(Validator.create(doc, order()).validate());
        assertEquals(3, errs.length);
        assertEquals("/order/qty[1] VV-004", errs[0]);
        assertEquals("/order/qty[2] VV-004", errs[1]);
        assertEquals("/order/extra VV-005", errs[2]);

        IDataUtil.put(o.getCursor(), "qty", "1");
        Validator v = Validator.create(doc, order());
        // With at most one error, only errs[0] is read, even though "extra" is still present at
        // this point.
        v.setMaximumErrors(1);
        assertEquals("/order/qty VV-002", codes(v.validate())[0]);
        IDataUtil.remove(o.getCursor(), "qty");
        IDataUtil.remove(o.getCursor(), "extra");
        // Once qty and extra are both removed, the missing required field gives VV-001.
        assertEquals("/order/qty VV-001", codes(Validator.create(doc, order()).validate())[0]);
        IDataUtil.put(o.getCursor(), "qty", new String[] { "10" });
        // "10" sits exactly on the maxInclusive bound, so it is accepted and isValid is "true".
        assertEquals("true", IDataUtil.getString(Validator.create(doc, order()).validate().getCursor(), "isValid"));
    }

    @Test
    public void nodesAreHeldToTheirDocumentType() throws Exception
    {
        // Attribute id='x' is matched to the @id field, and the two qty elements together fill the
        // qty array.
        Document d = new Document("<order id='x'><qty>2</qty><qty>3</qty><other/></order>");
        // Both qty values are within range, so the only errors are the non-integer id and the
        // undeclared element.
        String[] errs = codes(Validator.create(d, order(), null).validate());
        assertEquals(2, errs.length);
        assertEquals("/order/@id VV-004", errs[0]);
        assertEquals("/order/other VV-005", errs[1]);
    }

    @Test
    public void datatypesCheckLexicalFormsAndFacets()
    {
        // The date 2024-02-29 is accepted because 2024 is a leap year.
        assertNull(Datatype.getBuiltIn("dateTime").check("2024-02-29T10:00:00Z"));
        // The date check looks at the day within the month as well as the pattern: February has no
        // 30th day.
        assertTrue(Datatype.getBuiltIn("date").check("2023-02-30") != null);
        // byte holds -128 to 127, so 128 is out of range.
        assertTrue(Datatype.getBuiltIn("byte").check("128") != null);
        // The surrounding spaces are accepted, and only the inner text must be a valid NCName.
        assertNull(Datatype.getBuiltIn("NCName").check(" ok-name "));
        // A colon is not allowed in an NCName.
        assertTrue(Datatype.getBuiltIn("NCName").check("no:colon") != null);
        // Both facets must hold: "EF3" matches the pattern of two capitals and a digit, but it is
        // not one of the listed values.
        Datatype code = Datatype.restrict("code", null, Datatype.getBuiltIn("string"), new Constraint[] {
            new Constraint(Constraint.PATTERN, new String[] { "[A-Z]{2}\\d" }, false),
            new Constraint(Constraint.ENUMERATION, new String[] { "AB1", "CD2" }, false) });
        assertNull(code.check("AB1"));
        assertTrue(code.check("EF3") != null);
        // A list type splits its text on whitespace and checks each item against the item type.
        Datatype list = Datatype.list("codes", null, code);
        // Runs of spaces and spaces at the ends are allowed between items.
        assertNull(list.check(" AB1  CD2 "));
        // The item "ab1" fails the upper-case pattern, so the whole list fails.
        assertTrue(list.check("AB1 ab1") != null);
        Datatype money = Datatype.restrict(null, null, Datatype.getBuiltIn("decimal"), new Constraint[] {
            new Constraint(Constraint.TOTAL_DIGITS, new String[] { "5" }, false),
            new Constraint(Constraint.FRACTION_DIGITS, new String[] { "2" }, false) });
        // "123.40" has five digits in total and two after the point, which exactly meets both
        // limits.
        assertNull(money.check("123.40"));
        // "1.234" has three fraction digits, which is more than the two allowed.
        assertTrue(money.check("1.234") != null);
        // "1234.56" has six digits in total, which is more than five.
        assertTrue(money.check("1234.56") != null);
    }
}
