/*
 * Represents the running Integration Server itself as an asset and fills its registry bean. The
 * name comes from the configured host name, falling back to a locally resolved IP address name,
 * and the port from the server API; both are captured at construction so isChanged can compare
 * them with current values later. setBean gathers network addresses through lookupAddresses and
 * adds cluster state, build version and JVM and OS system properties. The hasURI value is built
 * from the configured identifier alone, never from the host name.
 */
package com.zallador.is.metadata.assets;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.is.metadata.beans.IS_Server;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.extraction.IExtraction;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.is.metadata.types.AssetLocationType;
import com.zallador.is.metadata.types.ProductType;
import com.zallador.is.metadata.types.ServerType;
import com.zallador.is.metadata.util.APConfiguration;
import com.zallador.lang.StringExt;
import com.zallador.net.NetUtil;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.Build;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.data.IData;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Properties;

/**
 * An Integration Server asset
 */
public class ServerAsset extends Asset {

    public static final Class<? extends RegistryBean> REGISTRY_BEAN_CLASS = IS_Server.class;

    public static final String DEFAULT_NAME = "IntegrationServer";

    /**
     * Both types are null, so getLocation, getCategory and the URIs built from them carry no
     * location or category.
     */
    public static final AssetCategoryType CATEGORY_TYPE_SERVER = null; // none
    public static final AssetLocationType LOCATION_TYPE_SERVER = null; // none

    /**
     * Uses the string-identifier overload with no node name, so the URI depends only on the
     * configured identifier.
     */
    public static URI createURI() {
        return Asset.createURI(LOCATION_TYPE_SERVER, CATEGORY_TYPE_SERVER, null, APConfiguration.getInstance().getIdentifier());
    }

    /** this server
     */
    public ServerAsset() {
        // The _host field initializer has already run when this body starts, so the fallback
        // inside getConfigHost sees a resolved value rather than null.
        this._displayName = getConfigHost();
        this._port = ServerAPI.getCurrentPort();
    }

    /**
     * @return host name
     */
    final public String getConfigHost() {
        final APConfiguration cfg = APConfiguration.getInstance();
        String hostName = cfg.getHostName();
        // A null or empty configured host name falls back to the resolved IP name held in _host.
        if ((hostName == null) || (hostName.length() == 0)) {
            hostName = this._host;
        }
        return hostName;
    }

    /*
     * (non-Javadoc)
     * @see com.zallador.is.metadata.assets.Asset#getName()
     */
    public String getName() {
        return getConfigHost();
    }

    public String getDisplayName() {
        return this._displayName;
    }

    /**
     * @return whether the server has changed since creation
     */
    public boolean isChanged() {
        // True when either snapshot no longer matches. Example: constructed with no configured
        // host, so the display name equals _host; once a host name is configured, getConfigHost
        // returns it and the comparison reports a change.
        return !getConfigHost().equals(this._displayName) || (ServerAPI.getCurrentPort() != this._port);
    }

    /* (non-Javadoc)
     * @see com.zallador.is.metadata.assets.Asset#addToExtraction(com.zallador.is.metadata.extraction.IExtraction, java.net.URI, java.lang.String)
     */
    @Override
    public void addToExtraction(IExtraction iE, URI uriId, String classifications) {
        // Unlike the base implementation, which passes true, this passes false as the third flag.
        iE.addIndividual(uriId, classifications, false, true);
    }

    public AssetLocationType getLocation() {
        return ServerAsset.LOCATION_TYPE_SERVER;
    }

    public AssetCategoryType getCategory() {
        return ServerAsset.CATEGORY_TYPE_SERVER;
    }

    public String getHost() {
        return this._host;
    }


    public int getPort() {
        return this._port;
    }


    /*
     * (non-Javadoc)
     * @see com.zallador.is.metadata.assets.Asset#doExtraction(com.zallador.is.metadata.extraction.IExtraction)
     */
    @Override
    public void doExtraction(final IExtraction iE) throws APException {
        super.doExtraction(iE);
        iE.setLiteral(this, "{http://namespaces.CentraSite.com/Schema}Hostname", getHost());
        iE.setLiteral(this, "{http://namespaces.CentraSite.com/Schema}Port", String.valueOf(getPort()));
    }

    /* (non-Javadoc)
     * @see com.zallador.is.metadata.assets.Asset#getJAXRClassification()
     */
    @Override
    public String getJAXRClassification() {
        return "ESBInstanceAsset";
    }

    /* (non-Javadoc)
     * @see com.zallador.is.metadata.assets.Asset#getBeanClass()
     */
    @Override
    public Class<? extends RegistryBean> getBeanClass() {
        return REGISTRY_BEAN_CLASS;
    }

    /* (non-Javadoc)
     * @see com.zallador.is.metadata.assets.Asset#setBean(com.zallador.is.metadata.extraction.BeanExtraction, com.zallador.centrasite.appl.framework.beans.RegistryBean)
     */
    @Override
    public void setBean(BeanExtraction beanExtr, RegistryBean assetBean) {
        final IS_Server svrBean = (IS_Server) assetBean;
        // svrBean has the static type IS_Server, so this resolves to the IS_Server overload and
        // does not recurse; a bean of any other class fails at the cast above.
        setBean(beanExtr, svrBean);
    }

    /**
     * @param ipv4Addr
     * @param ipv6Addr
     */
    public static void lookupAddresses(StringBuffer ipv4Addr, StringBuffer ipv6Addr) {
        try {
            // An interface with a site-local address is preferred, then one with any other
            // non-loopback address, and a loopback interface only when nothing else exists.
            NetworkInterface pickNi = null;
            NetworkInterface loopbackNi = null;
            final Enumeration nen = NetworkInterface.getNetworkInterfaces();
            while (nen.hasMoreElements()) {
                final NetworkInterface ni = (NetworkInterface) nen.nextElement();
                final Enumeration ien = ni.getInetAddresses();
                while (ien.hasMoreElements()) {
                    final InetAddress ip = (InetAddress) ien.nextElement();
                    if (ip.isSiteLocalAddress()) {
                        // PRIORITY 1 - YES
                        pickNi = ni;
                        // The break leaves only the inner loop; the outer loop continues, so a
                        // site-local address on a later interface replaces an earlier pick.
                        break;
                    } else if (ip.isLoopbackAddress()) {
                        // PRIORITY 3 - NO
                        loopbackNi = ni;
                    } else {
                        // PRIORITY 2 - MAYBE NOT
                        if (pickNi == null) {
                            // Only the first such interface is kept, and only until a site-local
                            // match overrides it.
                            pickNi = ni;
                        }
                    }
                }
            }
            if (pickNi == null) {
                pickNi = loopbackNi;
            }
            // Every address of the chosen interface is appended to the buffer matching its class;
            // if a SocketException occurs, the buffers keep whatever was appended before it.
            if (pickNi != null) {
                Enumeration ien = pickNi.getInetAddresses();
                while (ien.hasMoreElements()) {
                    final InetAddress ip = (InetAddress) ien.nextElement();
                    if (ip instanceof Inet4Address) {
                        ipv4Addr.append(ip.getHostAddress());
                    } else if (ip instanceof Inet6Address) {
                        ipv6Addr.append(ip.getHostAddress());
                    }
                }
            }
        } catch (final SocketException se) {
            // ipv4, ipv6 are undefined
        }
    }

    /**
     * Add server asset to bean
     * 
     * @param beanExtr
     * @param svrBean
     */
    public void setBean(BeanExtraction beanExtr, IS_Server svrBean) {
        setAssetBean(svrBean);
        //
        final StringBuffer ipv4Addr = new StringBuffer();
        final StringBuffer ipv6Addr = new StringBuffer();
        lookupAddresses(ipv4Addr, ipv6Addr);

        // TODO IPv4 ?
        String ipv6Str = ipv6Addr.toString();
        if (StringExt.isEmpty(ipv6Str)) {
            ipv6Str = null;
        } else {
            // strip the scope id
            final int pctPos = ipv6Str.indexOf('%');
            // The zone suffix is cut off at '%': for example, "fe80::1%eth0" becomes "fe80::1". An
            // empty result was already turned into null above, so the bean gets either an address
            // or null.
            if (pctPos > 0) {
                ipv6Str = ipv6Str.substring(0, pctPos);
            }
        }

        final Properties props = System.getProperties();

        // type: standalone, node n of HAL
        ServerType serverType = ServerType.IS_INSTANCE;
        if (ClusterManager.isCurrentlyClustered()) {    // HAL cluster
        	serverType = ServerType.IS_CLUSTER;
        	final IData idt = ClusterManager.getClusterHosts();
        	IDataMap idm = new IDataMap(idt); 
        }

        final Collection<Concept> serverTypes = new ArrayList<Concept>();

        final Concept isServTypeSet = serverType.getAsConcept(beanExtr);
        // If the server type has no concept, the bean receives an empty type collection rather
        // than null.
        if (isServTypeSet != null) {
            serverTypes.add(isServTypeSet);
        }
        svrBean.setIS_Server_Type(serverTypes);
        svrBean.setServer_Version(Build.getVersion());

        svrBean.setIP_V6(ipv6Str); // TODO determine nature of interfaces
        svrBean.setHostname(this._host);
        svrBean.setPort(this._port);
        svrBean.setJVMName(props.getProperty("jvm.name"));
        svrBean.setOSName(props.getProperty("os.name"));
        svrBean.setOSRelease(props.getProperty("os.version"));
        svrBean.setDigest(getDigest());
        final Collection<Concept> products = new ArrayList<Concept>();
        products.add(ProductType.WEBMETHODS_INTEGRATION_SERVER.getAsConcept(beanExtr));
        svrBean.setProduct(products);
    }


    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Host address and port, for example host h on port 5555 gives "h:5555".
        return getHost() + ':' + getPort();
    }

    /**
     * Override to return Logical URI
     */
    @Override
    public String getHasURI() {
        // Replaces the base logical URI, which would be built from getName and so change whenever
        // the configured host name changes.
        return ServerAsset.createURI().toString();
    }
    
    private final String _host = NetUtil.getUniqueIPAddressName();
    private final int _port;
   
    private final String _displayName;

}
