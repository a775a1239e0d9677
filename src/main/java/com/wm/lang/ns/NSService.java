package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.g11n.util.iContext;
import com.wm.util.Values;

/**
 * A service node: its implementation type, its signature (its own, or the one of the
 * specification it names), its validation, audit and pipeline settings.
 */
public abstract class NSService extends NSNode
{
    public static final NSType TYPE = NSType.create("service");

    /** Signature types; getServiceSigtypeString gives the names. */
    public static final int SIGTYPE_UNKNOWN = 0;
    public static final int SIGTYPE_JAVA_30 = 1;
    public static final int SIGTYPE_JAVA_35 = 2;
    public static final int SIGTYPE_FLOW = 3;
    public static final int SIGTYPE_WEBSVC = 4;
    /**
     * Indexed by the SIGTYPE_ constants, so its order must match them.
     */
    static final String[] SIGTYPE_NAMES = {"unknown", "java 3.0", "java 3.5", "flow 3.5", "websvc 6.0"};

    /** Validator options: 1 no validation, 2 validation against the signature. */
    public static final int VALIDATE_NONE = 1;
    public static final int VALIDATE_DEFAULT = 2;

    /** Pipeline options: 0 none, 1 as the server is set, 2 save, 3 restore. */
    public static final int PIPELINE_NONE = 0;
    public static final int PIPELINE_SERVER = 1;
    public static final int PIPELINE_SAVE = 2;
    public static final int PIPELINE_RESTORE = 3;

    protected NSServiceType serviceType;
    protected NSSignature signature;
    protected NSName specification;
    protected int sigtype = SIGTYPE_UNKNOWN;
    protected int inputValidatorOptions = VALIDATE_NONE;
    protected int outputValidatorOptions = VALIDATE_NONE;
    /**
     * A new service follows the server's pipeline setting.
     */
    protected int pipelineOption = PIPELINE_SERVER;
    protected String pipelineFileName;
    protected boolean modifiable = true;
    protected String originURI;
    protected boolean publicAccess;
    protected String urlInvokeAlias;
    /**
     * Each service gets its own locale policy object.
     */
    protected iContext giContext = new iContext();

    /** Audit: 0 off, 1 always, 2 when top-level only. */
    protected int auditOption;
    protected AuditSettings auditSettings = new AuditSettings();
    protected String[][] inputAuditFields;
    protected String[][] outputAuditFields;

    protected NSService(Namespace ns, NSPackage pkg, NSName name, NSServiceType type)
    {
        super(ns, pkg, name);
        serviceType = type;
    }

    /** A service whose settings a subclass reads from the definition. */
    protected NSService(Namespace ns, Values def)
    {
        // serviceType stays null here until a subclass or setServiceType sets it.
        super(ns);
        setNodeBase(def);
    }

    public NSType getNodeTypeObj()
    {
        return TYPE;
    }

    public abstract Values invoke(Values input) throws Exception;

    public abstract IData invoke(IData pipeline) throws Exception;

    public NSServiceType getServiceType()
    {
        return serviceType;
    }

    public void setServiceType(NSServiceType type)
    {
        serviceType = type;
    }

    /**
     * The signature: with a specification, the specification's, found in the namespace; else the
     * service's own.
     */
    public NSSignature getSignature()
    {
        // If the specification is missing, is not a service, or is this service itself, the
        // service's own signature is used.
        if (specification != null && ns != null)
        {
            NSNode spec = ns.getNode(specification);
            if (spec instanceof NSService && spec != this)
                return ((NSService) spec).getSignature();
        }
        return signature;
    }

    public void setSignature(NSSignature sig)
    {
        signature = sig;
    }

    /** The service's own signature as a definition. */
    public Values getSig()
    {
        // Always the own signature, even when getSignature follows a specification; null when none
        // was set.
        return signature == null ? null : signature.getValues();
    }

    public NSName getSpecification()
    {
        return specification;
    }

    public void setSpecification(NSName spec)
    {
        specification = spec;
    }

    public int getServiceSigtype()
    {
        return sigtype;
    }

    public String getServiceSigtypeString()
    {
        // An out-of-range sigtype reads as "unknown", e.g. 9 gives SIGTYPE_NAMES[0].
        return SIGTYPE_NAMES[sigtype >= 0 && sigtype < SIGTYPE_NAMES.length ? sigtype : 0];
    }

    public void setServiceSigtype(int t)
    {
        sigtype = t;
    }

    /** Takes a name of getServiceSigtypeString; an unknown name is SIGTYPE_UNKNOWN. */
    public void setServiceSigtype(String s)
    {
        // Reset first, so null or an unmatched name leaves SIGTYPE_UNKNOWN. Case is ignored and
        // the input trimmed, e.g. " Flow 3.5 " gives SIGTYPE_FLOW.
        sigtype = SIGTYPE_UNKNOWN;
        if (s != null)
            for (int i = 0; i < SIGTYPE_NAMES.length; i++)
                if (SIGTYPE_NAMES[i].equalsIgnoreCase(s.trim()))
                    sigtype = i;
    }

    public int getInputValidatorOptions()
    {
        return inputValidatorOptions;
    }

    public void setInputValidatorOptions(int o)
    {
        inputValidatorOptions = o;
    }

    public int getOutputValidatorOptions()
    {
        return outputValidatorOptions;
    }

    public void setOutputValidatorOptions(int o)
    {
        outputValidatorOptions = o;
    }

    public int getPipelineOption()
    {
        return pipelineOption;
    }

    public void setPipelineOption(int o)
    {
        pipelineOption = o;
    }

    public String getPipelineFileName()
    {
        return pipelineFileName;
    }

    public void setPipelineFileName(String name)
    {
        pipelineFileName = name;
    }

    public boolean hasPipelineFileName()
    {
        // An empty name counts as none.
        return pipelineFileName != null && pipelineFileName.length() > 0;
    }

    public boolean isModifiable()
    {
        return modifiable;
    }

    public void setModifiable(boolean b)
    {
        modifiable = b;
    }

    public String getOriginURI()
    {
        return originURI;
    }

    public void setOriginURI(String uri)
    {
        originURI = uri;
    }

    /** Whether the service may be reached from outside the folder that declares it. */
    public boolean isPublic()
    {
        return publicAccess;
    }

    public void setPublic(boolean b)
    {
        publicAccess = b;
    }

    public String getUrlInvokeAlias()
    {
        return urlInvokeAlias;
    }

    public void setUrlInvokeAlias(String alias)
    {
        urlInvokeAlias = alias;
    }

    /** The locale policy the service runs under. */
    public iContext getIContextPolicy()
    {
        return giContext;
    }

    public int getAuditOption()
    {
        return auditOption;
    }

    public void setAuditOption(int o)
    {
        auditOption = o;
    }

    public AuditSettings getAuditSettings()
    {
        // The live settings object, so changes to it apply to the service.
        return auditSettings;
    }

    public String[][] getInputAuditFields()
    {
        return inputAuditFields;
    }

    public String[][] getOutputAuditFields()
    {
        return outputAuditFields;
    }
}
