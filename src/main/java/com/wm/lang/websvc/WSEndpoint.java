/*
 * Models one endpoint alias as an alias type plus optional transport and message settings, and
 * converts it to and from IData for storage. getAsData builds nested records through each part's
 * own getAsData and tags the transport record with its transport type, so that create can pass it
 * to TransportInfo.create and get back the matching subclass. The package helpers str, put and
 * integer carry the storage conventions: null values are not written, and empty strings read back
 * as null. HTTP user and password are written only for consumer aliases, so a provider alias reads
 * them back as null.
 */
package com.wm.lang.websvc;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.ServerException;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * A web service endpoint alias: a named set of transport and message settings that a provider
 * binder (by its port alias) or a consumer invocation refers to.
 */
public class WSEndpoint
{
    /** Whether the alias serves inbound (provider) or outbound (consumer) web services. */
    public enum WSEndpointAliasType { PROVIDER, CONSUMER }

    /**
     * Shortcuts to the enum constants, so callers and the comparisons below can write
     * WSEndpoint.PROVIDER instead of naming the nested enum.
     */
    public static final WSEndpointAliasType PROVIDER = WSEndpointAliasType.PROVIDER;
    public static final WSEndpointAliasType CONSUMER = WSEndpointAliasType.CONSUMER;

    private String aliasName;
    private String description;
    private WSEndpointAliasType aliasType;
    private TransportInfo transportInfo;
    private MessageInfo messageInfo;

    public WSEndpoint(String aliasName, String description, WSEndpointAliasType aliasType,
                      TransportInfo transportInfo, MessageInfo messageInfo)
    {
        this.aliasName = aliasName;
        this.description = description;
        this.aliasType = aliasType;
        this.transportInfo = transportInfo;
        this.messageInfo = messageInfo;
    }

    public String getAliasName()
    {
        return aliasName;
    }

    public String getDescription()
    {
        return description;
    }

    public WSEndpointAliasType getAliasType()
    {
        return aliasType;
    }

    public boolean isConsumerAlias()
    {
        // Enum constants are singletons, so == is enough; a null alias type makes both this and
        // isProviderAlias false.
        return aliasType == CONSUMER;
    }

    public boolean isProviderAlias()
    {
        return aliasType == PROVIDER;
    }

    public TransportInfo getTransportInfo()
    {
        return transportInfo;
    }

    public MessageInfo getMessageInfo()
    {
        return messageInfo;
    }

    /** The JMS settings of a JMS alias; null for the other transports. */
    public JMSEndpointInfo getJMSEndpointInfo()
    {
        // instanceof is false for null, so an alias without transport info also gives null here.
        return transportInfo instanceof JMSEndpointInfo ? (JMSEndpointInfo) transportInfo : null;
    }

    /** The alias as the endpoint files keep it. */
    public IData getAsData()
    {
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        IDataUtil.put(c, "alias", aliasName);
        if (description != null)
            IDataUtil.put(c, "description", description);
        // Stored as the enum constant's name, such as "CONSUMER", which is the exact form valueOf
        // in create expects.
        IDataUtil.put(c, "type", aliasType.toString());
        if (transportInfo != null)
        {
            // The alias type is passed down because HTTP transport info writes credentials only
            // for consumer aliases.
            IData t = transportInfo.getAsData(aliasType);
            // No transport subclass writes its own type, so it is added here; without it
            // TransportInfo.create would read every stored alias back as plain HTTP.
            IDataUtil.put(t.getCursor(), "transportType", transportInfo.getTransportType().toString());
            IDataUtil.put(c, "transportInfo", t);
        }
        if (messageInfo != null)
            IDataUtil.put(c, "messageInfo", messageInfo.getAsData(aliasType));
        c.destroy();
        return d;
    }

    /** An alias read back from the data getAsData made. */
    public static WSEndpoint create(IData d)
    {
        IDataCursor c = d.getCursor();
        String alias = IDataUtil.getString(c, "alias");
        String desc = IDataUtil.getString(c, "description");
        // The "type" entry must hold a constant name in exactly that case; any other value makes
        // valueOf throw IllegalArgumentException, and a missing one throws NullPointerException.
        WSEndpointAliasType type = WSEndpointAliasType.valueOf(IDataUtil.getString(c, "type"));
        IData t = IDataUtil.getIData(c, "transportInfo");
        IData m = IDataUtil.getIData(c, "messageInfo");
        c.destroy();
        // Transport data goes through the factory so its "transportType" chooses the subclass,
        // while message data has only one shape.
        return new WSEndpoint(alias, desc, type, t == null ? null : TransportInfo.create(t),
                m == null ? null : new MessageInfo(m));
    }

    /**
     * Reads any stored value through toString, and treats an empty string like a missing key, so
     * "" and absence both come back as null.
     */
    static String str(IData d, String key)
    {
        IDataCursor c = d.getCursor();
        Object o = IDataUtil.get(c, key);
        c.destroy();
        if (o == null)
            return null;
        String s = o.toString();
        return s.length() == 0 ? null : s;
    }

    /**
     * Skips null so a missing setting leaves no key; a Boolean or Integer is stored as its
     * toString text, which str and integer read back.
     */
    static void put(IDataCursor c, String key, Object value)
    {
        if (value != null)
            IDataUtil.put(c, key, value instanceof String ? value : value.toString());
    }

    /**
     * Trims before parsing, so " 300 " gives 300; text that is not a whole number, such as "5m",
     * gives null instead of an exception.
     */
    static Integer integer(IData d, String key)
    {
        String s = str(d, key);
        if (s == null)
            return null;
        try
        {
            return Integer.valueOf(s.trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    /** The transport part of an alias. */
    public static class TransportInfo
    {
        /**
         * The declaration order HTTP, HTTPS, JMS gives the ordinals 0, 1 and 2.
         */
        public enum TransportType { HTTP, HTTPS, JMS }

        public static final TransportType HTTP = TransportType.HTTP;
        public static final TransportType HTTPS = TransportType.HTTPS;
        public static final TransportType JMS = TransportType.JMS;

        protected TransportType transportType;

        /**
         * Protected, so only the subclasses below build transport info, each passing its own type.
         */
        protected TransportInfo(TransportType transportType)
        {
            this.transportType = transportType;
        }

        /** The transport info of the kind the data's "transportType" names. */
        public static TransportInfo create(IData d)
        {
            String t = str(d, "transportType");
            // Missing type means HTTP, and the name is uppercased first, so "https" selects
            // HTTPSTransportInfo; a name outside the three constants makes valueOf throw.
            TransportType type = t == null ? HTTP : TransportType.valueOf(t.toUpperCase());
            switch (type)
            {
            case HTTPS:
                return new HTTPSTransportInfo(d);
            case JMS:
                return new JMSEndpointInfo(d);
            default:
                // HTTP and any type without its own case fall back to HTTPTransportInfo.
                return new HTTPTransportInfo(d);
            }
        }

        public TransportType getTransportType()
        {
            return transportType;
        }

        public boolean isTransportTypeHTTP()
        {
            return transportType == HTTP;
        }

        public boolean isTransportTypeHTTPS()
        {
            return transportType == HTTPS;
        }

        public boolean isTransportTypeJMS()
        {
            return transportType == JMS;
        }

        /**
         * The base type has no settings of its own, so it writes an empty record; subclasses
         * override this to fill it.
         */
        public IData getAsData(WSEndpointAliasType aliasType)
        {
            return IDataFactory.create();
        }
    }

    /** Host, port and the credentials an HTTP consumer sends. */
    public static class HTTPTransportInfo extends TransportInfo
    {
        private String host;
        private String port;
        private String user;
        private String password;

        public HTTPTransportInfo(String host, String port, String user, String password)
        {
            // The public constructors fix the type to HTTP; the protected ones let HTTPS reuse the
            // same fields with its own type.
            this(HTTP, host, port, user, password);
        }

        protected HTTPTransportInfo(TransportType type, String host, String port, String user, String password)
        {
            super(type);
            this.host = host;
            this.port = port;
            this.user = user;
            this.password = password;
        }

        public HTTPTransportInfo(IData d)
        {
            this(HTTP, d);
        }

        protected HTTPTransportInfo(TransportType type, IData d)
        {
            // Each key missing or empty in the data leaves its field null.
            this(type, str(d, "host"), str(d, "port"), str(d, "user"), str(d, "password"));
        }

        public String getHost()
        {
            return host;
        }

        public String getPort()
        {
            return port;
        }

        public String getUser()
        {
            return user;
        }

        public String getPassword()
        {
            return password;
        }

        public void setPassword(String password)
        {
            this.password = password;
        }

        public IData getAsData(WSEndpointAliasType aliasType)
        {
            IData d = IDataFactory.create();
            IDataCursor c = d.getCursor();
            put(c, "host", host);
            put(c, "port", port);
            // Credentials are written only for a consumer alias; for a provider alias user and
            // password are left out and read back as null.
            if (aliasType == CONSUMER)
            {
                put(c, "user", user);
                put(c, "password", password);
            }
            c.destroy();
            return d;
        }
    }

    /** HTTP settings plus the key a consumer presents to the server. */
    public static class HTTPSTransportInfo extends HTTPTransportInfo
    {
        private String keyStoreAlias;
        private String privateKeyAlias;

        public HTTPSTransportInfo(String host, String port, String user, String password,
                                  String keyStoreAlias, String privateKeyAlias)
        {
            // Goes through the protected HTTP constructor so getTransportType reports HTTPS while
            // host, port and credentials are kept by the parent.
            super(HTTPS, host, port, user, password);
            this.keyStoreAlias = keyStoreAlias;
            this.privateKeyAlias = privateKeyAlias;
        }

        public HTTPSTransportInfo(IData d)
        {
            // Host, port, user and password are read from the same record the key aliases come
            // from.
            super(HTTPS, d);
            keyStoreAlias = str(d, "keyStoreAlias");
            // The field is stored under the key "keyAlias", not under its own name, and getAsData
            // writes it back under that same key.
            privateKeyAlias = str(d, "keyAlias");
        }

        public String getKeyStoreAlias()
        {
            return keyStoreAlias;
        }

        public String getPrivateKeyAlias()
        {
            return privateKeyAlias;
        }

        public IData getAsData(WSEndpointAliasType aliasType)
        {
            // Starts from the HTTP record, so the consumer-only rule for user and password holds
            // for HTTPS too, and then adds the two key aliases.
            IData d = super.getAsData(aliasType);
            IDataCursor c = d.getCursor();
            put(c, "keyStoreAlias", keyStoreAlias);
            put(c, "keyAlias", privateKeyAlias);
            c.destroy();
            return d;
        }
    }

    /** The JMS settings of an alias: how to connect, where to reply and the message settings. */
    public static class JMSEndpointInfo extends TransportInfo
    {
        /**
         * A plain string read from the data, not the outer WSEndpointAliasType.
         */
        private String aliasType;
        private String connectionFactoryName;
        private String jndiProviderAlias;
        private String jmsConnectionAlias;
        private String destinationName;
        private String destinationType;
        private String replyToName;
        private String replyToType;
        private String deliveryMode;
        private String priority;
        private String timeToLive;
        private boolean includeConnFactoryName;
        private boolean includeJNDIParams;

        public JMSEndpointInfo(IData d)
        {
            super(JMS);
            aliasType = str(d, "connectionAliasType");
            // Data that has no "connectionAliasType" may carry the value under "lookupVariant";
            // since getAsData writes only "connectionAliasType", such data is stored under that
            // key the next time it is saved.
            if (aliasType == null)
                aliasType = str(d, "lookupVariant");
            connectionFactoryName = str(d, "connectionFactoryName");
            jndiProviderAlias = str(d, "jndiProviderAlias");
            jmsConnectionAlias = str(d, "jmsConnectionAlias");
            destinationName = str(d, "destinationName");
            destinationType = str(d, "destinationType");
            replyToName = str(d, "replyToName");
            replyToType = str(d, "replyToType");
            deliveryMode = str(d, "deliveryMode");
            priority = str(d, "priority");
            timeToLive = str(d, "timeToLive");
            // Only "true" in any letter case sets the flag; a missing, empty or other value reads
            // as false.
            includeConnFactoryName = "true".equalsIgnoreCase(str(d, "includeConnFactoryName"));
            includeJNDIParams = "true".equalsIgnoreCase(str(d, "includeJNDIParams"));
        }

        /** "jndi" or "jms": whether the connection comes from a JNDI provider or a JMS connection alias. */
        public String getAliasType()
        {
            return aliasType;
        }

        public String getConnectionFactoryName()
        {
            return connectionFactoryName;
        }

        public String getJndiProviderAlias()
        {
            return jndiProviderAlias;
        }

        public String getJmsConnectionAlias()
        {
            return jmsConnectionAlias;
        }

        public String getDestinationName()
        {
            return destinationName;
        }

        public String getDestinationType()
        {
            return destinationType;
        }

        public String getReplyToName()
        {
            return replyToName;
        }

        public String getReplyToType()
        {
            return replyToType;
        }

        public String getDeliveryMode()
        {
            return deliveryMode;
        }

        public String getPriority()
        {
            return priority;
        }

        public String getTimeToLive()
        {
            return timeToLive;
        }

        public boolean isIncludeConnFactoryName()
        {
            return includeConnFactoryName;
        }

        public boolean isIncludeJNDIParams()
        {
            return includeJNDIParams;
        }

        public IData getAsData(WSEndpointAliasType type)
        {
            IData d = IDataFactory.create();
            IDataCursor c = d.getCursor();
            put(c, "connectionAliasType", aliasType);
            put(c, "connectionFactoryName", connectionFactoryName);
            put(c, "jndiProviderAlias", jndiProviderAlias);
            put(c, "jmsConnectionAlias", jmsConnectionAlias);
            put(c, "destinationName", destinationName);
            put(c, "destinationType", destinationType);
            put(c, "replyToName", replyToName);
            put(c, "replyToType", replyToType);
            put(c, "deliveryMode", deliveryMode);
            put(c, "priority", priority);
            put(c, "timeToLive", timeToLive);
            // Unlike the string settings, both flags are always written, as "true" or "false".
            put(c, "includeConnFactoryName", String.valueOf(includeConnFactoryName));
            put(c, "includeJNDIParams", String.valueOf(includeJNDIParams));
            c.destroy();
            return d;
        }
    }

    /** The WS-Security settings of an alias: credentials, keys and time stamp rules. */
    public static class MessageInfo
    {
        private String user;
        private String password;
        private String keyStoreAlias;
        private String privateKeyAlias;
        private String trustStoreAlias;
        private String partnerPublicKeyFileName;
        /**
         * A Boolean rather than a boolean, so that "not set" (null) stays apart from an explicit
         * false through a read and write.
         */
        private Boolean timestampPrecisionInMillis;
        private Integer timestampTimeToLive;
        private Integer timestampMaximumSkew;

        public MessageInfo(IData d)
        {
            user = str(d, "user");
            password = str(d, "password");
            keyStoreAlias = str(d, "keyStoreAlias");
            privateKeyAlias = str(d, "keyAlias");
            trustStoreAlias = str(d, "trustStoreAlias");
            partnerPublicKeyFileName = str(d, "partnerCertificate");
            String p = str(d, "timestampPrecisionInMillis");
            // Boolean.valueOf is true only for "true" in any case, so "yes" reads as false while a
            // missing key stays null.
            timestampPrecisionInMillis = p == null ? null : Boolean.valueOf(p);
            // Both time stamp limits go through integer, so an unparseable value is dropped to
            // null rather than failing the whole alias.
            timestampTimeToLive = integer(d, "timestampTimeToLive");
            timestampMaximumSkew = integer(d, "timestampMaximumSkew");
        }

        public String getUser()
        {
            return user;
        }

        public String getPassword()
        {
            return password;
        }

        public void setPassword(String password)
        {
            this.password = password;
        }

        public String getKeyStoreAlias()
        {
            return keyStoreAlias;
        }

        public String getPrivateKeyAlias()
        {
            return privateKeyAlias;
        }

        public String getTrustStoreAlias()
        {
            return trustStoreAlias;
        }

        public String getPartnerPublicKeyFileName()
        {
            return partnerPublicKeyFileName;
        }

        /** The partner's certificate, read from the file the alias names; null for none. */
        public X509Certificate getPartnerCertificate() throws ServerException
        {
            if (partnerPublicKeyFileName == null)
                return null;
            InputStream in = null;
            try
            {
                in = new FileInputStream(partnerPublicKeyFileName);
                // Any failure here, a missing file, unreadable content, or a certificate that is
                // not X.509 failing the cast, is caught below and rethrown as ServerException.
                return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            }
            catch (Exception e)
            {
                throw new ServerException(e.toString());
            }
            finally
            {
                // The stream is closed on both the return and the exception path; an error while
                // closing is ignored so it cannot replace the result or the first exception.
                if (in != null)
                {
                    try
                    {
                        in.close();
                    }
                    catch (java.io.IOException e)
                    {
                    }
                }
            }
        }

        public Boolean getTimestampPrecisionInMillis()
        {
            return timestampPrecisionInMillis;
        }

        public Integer getTimestampTimeToLive()
        {
            return timestampTimeToLive;
        }

        public Integer getTimestampMaximumSkew()
        {
            return timestampMaximumSkew;
        }

        public IData getAsData(WSEndpointAliasType type)
        {
            IData d = IDataFactory.create();
            IDataCursor c = d.getCursor();
            put(c, "user", user);
            put(c, "password", password);
            put(c, "keyStoreAlias", keyStoreAlias);
            put(c, "keyAlias", privateKeyAlias);
            put(c, "trustStoreAlias", trustStoreAlias);
            put(c, "partnerCertificate", partnerPublicKeyFileName);
            // The Boolean and the Integers go through put's toString, giving text such as "true"
            // or "300" that the constructor parses back.
            put(c, "timestampPrecisionInMillis", timestampPrecisionInMillis);
            put(c, "timestampTimeToLive", timestampTimeToLive);
            put(c, "timestampMaximumSkew", timestampMaximumSkew);
            c.destroy();
            return d;
        }
    }
}
