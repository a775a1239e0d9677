package com.zallador.is.metadata.types;

import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.is.metadata.extraction.BeanExtraction;

import java.util.UUID;

/**
 * The kinds of asset the server publishes. Each value is a concept of its taxonomy in the registry; its key is made from the
 * taxonomy and value names, so it is the same on every server.
 */
public enum AssetType
{
    PACKAGE("Package"),
    /**
     * Only the label says Folder; the key follows the constant name INTERFACE.
     */
    INTERFACE("Folder"),
    REST_SERVICE("REST Service"),
    FLOW_SERVICE("Flow Service"),
    JAVA_SERVICE("Java Service"),
    C_SERVICE("C Service"),
    XSLT_SERVICE("XSLT Service"),
    DOTNET_SERVICE("dotNet Service"),
    ADAPTER_SERVICE("Adapter Service"),
    WS_CONNECTOR_SERVICE("Web Service Connector"),
    RULE_SERVICE("Rule Service"),
    PROCESS_STEP_WRAPPER_SERVICE("Process Step Service"),
    SERVICE("Service"),
    SPECIFICATION("Specification"),
    ANONYMOUS_DOCUMENT_ASSET("Anonymous Document Type"),
    PUBLISHABLE_DOCUMENT_TYPE_ASSET("Publishable Document Type"),
    NON_PUBLISHABLE_DOCUMENT_TYPE_ASSET("Document Type"),
    RUNTIME_NOTIFICATION_DOCUMENT_TYPE_ASSET("Notification Document Type"),
    SCHEMA("Schema"),
    FLAT_FILE_SCHEMA("Flat File Schema"),
    FLAT_FILE_DICTIONARY("Flat File Dictionary"),
    WEB_SERVICE_DESCRIPTOR("Web Service Descriptor"),
    BROKER_TRIGGER("Trigger"),
    JMS_TRIGGER("JMS Trigger"),
    ADAPTER_CONNECTION("Adapter Connection"),
    ADAPTER_NOTIFICATION("Adapter Notification"),
    BPME_FORM("Process Form"),
    TN_DOCUMENT_TYPE("TN Document");

    private final String _label;
    private final String _conceptKey;

    private AssetType(String label)
    {
        _label = label;
        // The key is a type-3 (MD5) UUID of "AssetType/" plus the constant's name, not its label.
        // Relabelling keeps the key, but renaming a constant changes it. getBytes uses the
        // platform charset.
        _conceptKey = "uddi:" + UUID.nameUUIDFromBytes(("AssetType/" + name()).getBytes());
    }

    public String getLabel()
    {
        return _label;
    }

    public String getConceptKey()
    {
        return _conceptKey;
    }

    /**
     * The registry's concept for this value, read through the extraction's registry.
     */
    public Concept getAsConcept(BeanExtraction beanExtr)
    {
        // Found by key alone, so it depends only on the constant's name.
        return beanExtr.getConcept(_conceptKey);
    }
}
