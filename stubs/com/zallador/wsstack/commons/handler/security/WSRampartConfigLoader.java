/* Stand-in for the maker's web service stack layer (not available): puts the security settings of a call (signing and encryption crypto classes and
   aliases, password callback, policy validator, time stamp rules) into the RampartConfig
   assertion of the policy the security module applies. On a client it reads them from the
   message context's properties; a server side loader gives them itself. */
package com.zallador.wsstack.commons.handler.security;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.handlers.AbstractHandler;
import org.apache.neethi.Assertion;
import org.apache.neethi.Policy;
import org.apache.neethi.PolicyComponent;
import org.apache.neethi.PolicyOperator;
import org.apache.rampart.policy.model.CryptoConfig;
import org.apache.rampart.policy.model.RampartConfig;

public class WSRampartConfigLoader extends AbstractHandler
{
    public static final QName RAMPART_CONFIG = new QName(RampartConfig.NS, RampartConfig.RAMPART_CONFIG_LN);

    /** The setting keys, as the client's options and the server side loader name them. */
    static final String[] KEYS = {"USERNAME", "USER_CERTIFICATE_ALIAS", "ENCRYPTION_USER",
        "PASSWORD_CALLBACK_HANDLER_CLASS", "POLICY_VALIDATOR_CLASS", "CRYPTO_PROVIDER_SIGN",
        "CRYPTO_PROVIDER_ENCRYPT", "TIMESTAMP_PRECISION_IN_MS", "TIMESTAMP_TTL", "TIMESTAMP_MAX_SKEW"};

    public InvocationResponse invoke(MessageContext msgContext) throws AxisFault
    {
        if (msgContext.isServerSide() || !msgContext.isEngaged("rampart"))
            return InvocationResponse.CONTINUE;
        Policy policy = (Policy) msgContext.getProperty("rampartPolicy");
        if (policy == null)
            policy = msgContext.getEffectivePolicy();
        if (policy == null)
            return InvocationResponse.CONTINUE;
        Hashtable<String, Object> props = new Hashtable<String, Object>();
        for (int i = 0; i < KEYS.length; i++)
        {
            Object v = msgContext.getProperty(KEYS[i]);
            if (v != null)
                props.put(KEYS[i], v);
        }
        removeRampartConfigAssertion(policy);
        addRampartConfigAssertion(msgContext.getAxisService(), policy, props);
        msgContext.setProperty("rampartPolicy", policy);
        return InvocationResponse.CONTINUE;
    }

    /** The RampartConfig assertion of the policy; null for none. */
    protected Assertion getRampartConfigAssertion(Policy policy)
    {
        return find(policy, 0);
    }

    private static Assertion find(PolicyComponent c, int depth)
    {
        if (c instanceof Assertion)
            return RAMPART_CONFIG.equals(((Assertion) c).getName()) ? (Assertion) c : null;
        if (c instanceof PolicyOperator && depth < 16)
        {
            for (Iterator it = ((PolicyOperator) c).getPolicyComponents().iterator(); it.hasNext();)
            {
                Assertion a = find((PolicyComponent) it.next(), depth + 1);
                if (a != null)
                    return a;
            }
        }
        return null;
    }

    protected void removeRampartConfigAssertion(Policy policy)
    {
        remove(policy, 0);
    }

    private static void remove(PolicyOperator op, int depth)
    {
        List components = op.getPolicyComponents();
        for (Iterator it = components.iterator(); it.hasNext();)
        {
            PolicyComponent c = (PolicyComponent) it.next();
            if (c instanceof Assertion && RAMPART_CONFIG.equals(((Assertion) c).getName()))
                it.remove();
            else if (c instanceof PolicyOperator && depth < 16)
                remove((PolicyOperator) c, depth + 1);
        }
    }

    private static String str(Hashtable<String, Object> props, String key)
    {
        Object v = props == null ? null : props.get(key);
        return v == null ? null : v.toString();
    }

    private static CryptoConfig crypto(String provider)
    {
        CryptoConfig c = new CryptoConfig();
        c.setProvider(provider);
        c.setProp(new Properties());
        return c;
    }

    /** Adds a RampartConfig made of the settings to the policy. */
    protected void addRampartConfigAssertion(AxisService service, Policy policy, Hashtable<String, Object> props)
    {
        RampartConfig rc = new RampartConfig();
        String user = str(props, "USERNAME");
        String certAlias = str(props, "USER_CERTIFICATE_ALIAS");
        rc.setUser(user != null ? user : certAlias);
        rc.setUserCertAlias(certAlias);
        rc.setEncryptionUser(str(props, "ENCRYPTION_USER"));
        rc.setPwCbClass(str(props, "PASSWORD_CALLBACK_HANDLER_CLASS"));
        rc.setPolicyValidatorCbClass(str(props, "POLICY_VALIDATOR_CLASS"));
        String sign = str(props, "CRYPTO_PROVIDER_SIGN");
        String encrypt = str(props, "CRYPTO_PROVIDER_ENCRYPT");
        if (sign != null)
        {
            rc.setSigCryptoConfig(crypto(sign));
            rc.setDecCryptoConfig(crypto(sign));
        }
        if (encrypt != null)
            rc.setEncrCryptoConfig(crypto(encrypt));
        if (str(props, "TIMESTAMP_PRECISION_IN_MS") != null)
            rc.setTimestampPrecisionInMilliseconds(str(props, "TIMESTAMP_PRECISION_IN_MS"));
        if (str(props, "TIMESTAMP_TTL") != null)
            rc.setTimestampTTL(str(props, "TIMESTAMP_TTL"));
        if (str(props, "TIMESTAMP_MAX_SKEW") != null)
            rc.setTimestampMaxSkew(str(props, "TIMESTAMP_MAX_SKEW"));
        policy.addAssertion(rc);
    }

    /**
     * Sets the settings in a RampartConfig element: each replaces the element of its name (the
     * crypto providers their signatureCrypto, decryptionCrypto and encryptionCrypto elements).
     */
    protected void updateRampartConfig(OMElement config, Hashtable<String, Object> props)
    {
        OMFactory f = OMAbstractFactory.getOMFactory();
        OMNamespace ns = f.createOMNamespace(RampartConfig.NS, RampartConfig.PREFIX);
        set(config, f, ns, RampartConfig.USER_LN, str(props, "USERNAME") != null ? str(props, "USERNAME") : str(props, "USER_CERTIFICATE_ALIAS"));
        set(config, f, ns, RampartConfig.USER_CERT_ALIAS_LN, str(props, "USER_CERTIFICATE_ALIAS"));
        set(config, f, ns, RampartConfig.ENCRYPTION_USER_LN, str(props, "ENCRYPTION_USER"));
        set(config, f, ns, RampartConfig.PW_CB_CLASS_LN, str(props, "PASSWORD_CALLBACK_HANDLER_CLASS"));
        set(config, f, ns, RampartConfig.POLICY_VALIDATOR_CB_CLASS_LN, str(props, "POLICY_VALIDATOR_CLASS"));
        set(config, f, ns, RampartConfig.TS_PRECISION_IN_MS_LN, str(props, "TIMESTAMP_PRECISION_IN_MS"));
        set(config, f, ns, RampartConfig.TS_TTL_LN, str(props, "TIMESTAMP_TTL"));
        set(config, f, ns, RampartConfig.TS_MAX_SKEW_LN, str(props, "TIMESTAMP_MAX_SKEW"));
        setCrypto(config, f, ns, RampartConfig.SIG_CRYPTO_LN, str(props, "CRYPTO_PROVIDER_SIGN"));
        setCrypto(config, f, ns, RampartConfig.DEC_CRYPTO_LN, str(props, "CRYPTO_PROVIDER_SIGN"));
        setCrypto(config, f, ns, RampartConfig.ENCR_CRYPTO_LN, str(props, "CRYPTO_PROVIDER_ENCRYPT"));
    }

    private static void set(OMElement config, OMFactory f, OMNamespace ns, String name, String value)
    {
        if (value == null)
            return;
        OMElement e = config.getFirstChildWithName(new QName(RampartConfig.NS, name));
        if (e != null)
            e.detach();
        e = f.createOMElement(name, ns, config);
        e.setText(value);
    }

    private static void setCrypto(OMElement config, OMFactory f, OMNamespace ns, String name, String provider)
    {
        if (provider == null)
            return;
        OMElement e = config.getFirstChildWithName(new QName(RampartConfig.NS, name));
        if (e != null)
            e.detach();
        e = f.createOMElement(name, ns, config);
        OMElement crypto = f.createOMElement(CryptoConfig.CRYPTO_LN, ns, e);
        crypto.addAttribute(CryptoConfig.PROVIDER_ATTR, provider, null);
    }
}
