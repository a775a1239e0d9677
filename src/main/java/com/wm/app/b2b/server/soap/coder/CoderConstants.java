package com.wm.app.b2b.server.soap.coder;

import java.util.Collections;
import java.util.List;

import org.apache.axiom.om.OMNode;

/** The binding styles and uses the SOAP coders serve, and the coders' names. */
public interface CoderConstants
{
    /** A binding's style and use; the name is style + "_" + use as the binder gives them. */
    public enum STYLE_USE
    {
        /**
         * The ordinals index SOAP_CODER_NAMES, so any new constant needs its name added at the
         * same position.
         */
        document_literal,
        rpc_literal,
        rpc_encoded
    }

    /** The coders' names, by the ordinal of their STYLE_USE. */
    public static final String[] SOAP_CODER_NAMES = {"Document/Literal", "RPC/Literal", "RPC/Encoded"};

    /**
     * Shared and unmodifiable: adding to it throws.
     */
    public static final List<OMNode> EMPTY_OMNODE_LIST = Collections.unmodifiableList(Collections.<OMNode>emptyList());
}
