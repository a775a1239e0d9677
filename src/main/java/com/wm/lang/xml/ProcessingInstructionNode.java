/*
 * Holds a processing instruction's target and data, and writes it back as markup. The data is
 * never null, because the constructor and setData both turn null into the empty string.
 */
package com.wm.lang.xml;

import com.wm.util.Name;

import org.w3c.dom.DOMException;
import org.w3c.dom.ProcessingInstruction;

/**
 * A processing instruction; the XML declaration of a document is kept as one with target "xml".
 */
public class ProcessingInstructionNode extends Node implements ProcessingInstruction
{
    private final Name target;
    private String data;

    public ProcessingInstructionNode(Document doc, Name target, String data)
    {
        super(doc);
        this.target = target;
        this.data = data == null ? "" : data;
    }

    public Name getPITarget()
    {
        return target;
    }

    public String getTarget()
    {
        return target.toString();
    }

    public String getData()
    {
        return data;
    }

    public void setData(String d) throws DOMException
    {
        data = d == null ? "" : d;
    }

    public short getNodeType()
    {
        return PROCESSING_INSTRUCTION_NODE;
    }

    public String getNodeName()
    {
        return target.toString();
    }

    public String getLocalName()
    {
        return null;
    }

    public String getNodeValue()
    {
        return data;
    }

    public void setNodeValue(String v)
    {
        setData(v);
    }

    public String getTextContent()
    {
        return data;
    }

    void generate(StringBuffer sb, NsScope scope)
    {
        sb.append("<?").append(target);
        // With empty data the output is just "<?target?>", with no space before "?>". With target
        // xml and data version="1.0" it is <?xml version="1.0"?>.
        if (data.length() > 0) {
            sb.append(' ').append(data);
        }
        sb.append("?>");
    }

    Node copy()
    {
        // The copy belongs to the same document and has the same target and data.
        return new ProcessingInstructionNode(document, target, data);
    }
}
