/*
 * Models an adapter connection namespace node as a registry asset and fills an IS_Connection bean
 * from it. The constructor reads the node's encoded IRTNODE_PROPERTY string, turns it into IData
 * through decode, and keeps the connection properties, adapter type name and connection factory
 * type name. It then invokes the wm.art.metadata getConnectionAdapterMetadata service to fetch a
 * display name. Later, setBean turns the stored properties into string slots on the bean and adds
 * the bean to the uses collections of referencing service and routing-rule beans. Decoding and the
 * service call both swallow their failures, so any of these fields may stay null.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.centrasite.appl.framework.beans.standard.Slot;
import com.zallador.is.metadata.beans.ISRoutingRule;
import com.zallador.is.metadata.beans.IS_Connection;
import com.zallador.is.metadata.beans.IS_Service;
import com.zallador.is.metadata.centrasite.beans.BeansUtil;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.lang.BeanExtractionException;
import com.zallador.is.metadata.resources.APStrings;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.is.metadata.types.AssetType;
import com.zallador.metadata.Registry;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSNode;
import com.wm.util.Base64;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.InvalidDatatypeException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class AdapterConnectionAsset extends ConnectionAsset {

    /**
     * Same bean class as ConnectionAsset.REGISTRY_BEAN_CLASS; this static field hides that one
     * when reached through this class.
     */
    public static final Class<? extends RegistryBean> REGISTRY_BEAN_CLASS =
        IS_Connection.class;

    /**
     * Node type value that AdapterNotificationAsset.getConnectionsAssets compares against to
     * recognise connection nodes among its dependencies.
     */
    public static final String NSNODE_TYPE = "ConnectionData";
    
    /**
     * Key in the node's data under which the constructor finds the encoded properties string.
     */
    public static final String KEY_IRTNODE_PROPERTY_ENC = "IRTNODE_PROPERTY";
    public static final String KEY_IRTNODE_PROPERTIES = "IRTNODE_PROPERTIES";
    public static final String KEY_IRTNODE_VERSION = "IRTNODE_VERSION";
    
    /** Key used within decoded nsnode 'IRTNODE_PROPERTIES' value. */
    public static final String KEY_CONNECTION_NAME = "connectionName";

    /** Key used within decoded nsnode 'IRTNODE_PROPERTIES' value. */
    public static final String KEY_CONNECTION_PROPS = "connectionProperties";
    
    /** Character encoding used when decoding the {@code IRTNODE_PROPERTY} value. */
    public static final String UTF = "UTF8";

    /** Key used to access the 'adapterTypeName' value within a decoded {@code IRTNODE_PROPERTIES} value. */
    public static final String KEY_ADAPTER_TYPE_NAME = "adapterTypeName";

    /** Key used to access the 'connectionFactoryTypeName' value within a decoded {@code IRTNODE_PROPERTIES} value. */
    public static final String KEY_CONNECTION_FACTORY_TYPE_NAME =
        "connectionFactoryTypeName";

    /** Key used to access the 'connectionFactoryType' value within a decoded {@code IRTNODE_PROPERTIES} value. */
    public static final String KEY_CONNECTION_FACTORY_TYPE =
        "connectionFactoryType";
    
    /**
     * These four fields are set only by the constructor; all stay null when the node has no
     * IRTNODE_PROPERTY or when it fails to decode.
     */
    private String _adapterTypeName = null;
    private String _connectionFactoryTypeName = null;
    private String _displayName = null;
    private IData _connectionProperties = null;
    
    public AdapterConnectionAsset (NSNode conn, com.wm.app.b2b.server.Package pkg) {
        super(conn, pkg);
        IData data = conn.getAsData();
        IDataCursor idc = data.getCursor();
        String irtNodeProperty = IDataUtil.getString(idc, KEY_IRTNODE_PROPERTY_ENC);
        // The cursor is released before decoding, since only the single encoded string is needed
        // from the node data.
        idc.destroy();
        // A node without the encoded property keeps every decoded field null and skips the
        // metadata service call.
        if (irtNodeProperty != null) {
            // decode returns null on a bad encoding; the decoded values then stay unset.
            IData properties = decode(irtNodeProperty);
            if (properties == null) {
                return;
            }
            IDataCursor pdc = properties.getCursor();
            // Nested IData whose entries setBean turns into slots; each value is later cast to
            // String.
            _connectionProperties = IDataUtil.getIData(pdc, KEY_CONNECTION_PROPS);
            _adapterTypeName = IDataUtil.getString(pdc, KEY_ADAPTER_TYPE_NAME);
            _connectionFactoryTypeName =
                IDataUtil.getString(pdc, KEY_CONNECTION_FACTORY_TYPE_NAME);
            // Input pipeline for the metadata service; the factory type name is passed under the
            // key connectionFactoryType, not connectionFactoryTypeName.
            IData artPipeline = IDataFactory.create();
            IDataCursor adc = artPipeline.getCursor();
            IDataUtil.put(adc, KEY_ADAPTER_TYPE_NAME, _adapterTypeName);
            IDataUtil.put(adc, KEY_CONNECTION_FACTORY_TYPE, _connectionFactoryTypeName);
            adc.destroy();
            try {
                // Any exception here, including a null output that fails on getCursor, is caught
                // below, so construction still succeeds with _displayName null.
                IData output = Service.doInvoke("wm.art.metadata", "getConnectionAdapterMetadata", artPipeline);
                IDataCursor odc = output.getCursor();
                _displayName = IDataUtil.getString(odc, "displayName");
                odc.destroy();
            } catch (Exception e) {
                // display name stays unset if the adapter metadata is unavailable
            }
        }
    }
    
    /**
     * Decodes an IData object from the provided string.  The string is assumed to be
     * base64 encoded.
     * 
     * @param str -
     *            String to decode from
     * 
     * @return object, or null if decoding fails
     */
    protected static IData decode(String str) {

        // Kept outside the try so the finally block can close it.
        ByteArrayInputStream bis = null;

        try {

            // The string is turned into UTF8 bytes, Base64-decoded to raw bytes, then read as a
            // binary-coded IData by IDataBinCoder.
            byte[] buf = str.getBytes(UTF);

            byte[] buf1 = Base64.decode(buf);

            IDataBinCoder coder = new IDataBinCoder();

            bis = new ByteArrayInputStream(buf1);

            return coder.decode(bis);

        } catch (UnsupportedEncodingException uee) {

            // Each checked failure (encoding, stream, data type) yields null instead of throwing;
            // the constructor treats null as "nothing decoded".
            return null;

        } catch (IOException ioe) {

            return null;

        } catch (InvalidDatatypeException ide) {

            return null;

        } finally {

            // Errors while closing the in-memory stream are ignored, so they never hide the decode
            // result.
            try {

                if (bis != null) {

                    bis.close();
                }

            } catch (Throwable t) {
                // ignore
            }
        }
    }
    
    @Override
    public String getJAXRClassification() {
        // This asset type reports no JAXR classification.
        return null;
    }

    @Override
    public Class<? extends RegistryBean> getBeanClass() {
        return REGISTRY_BEAN_CLASS;
    }
    
    /**
     * Casts and delegates to the typed overload; a bean that is not an IS_Connection raises
     * ClassCastException.
     */
    @Override
    public void setBean(BeanExtraction beanExtr, RegistryBean bean)
        throws BeanExtractionException {
        IS_Connection connBean = (IS_Connection)bean;
        setBean(beanExtr, connBean);
    }

    @Override
    public void setBean(BeanExtraction beanExtr, IS_Connection connBean)
        throws BeanExtractionException {
        
        // The parent call already fills the namespace asset fields, namespace name and type
        // concept list; the lines below then set name, description and type list on the bean
        // themselves.
        super.setBean(beanExtr, connBean);
        
        // The bean name becomes the node's full namespace name and its description the node's
        // comment.
        connBean.setName(getNSName().getFullName());
        connBean.setDescription(getNode().getComment());

        // Holds one ADAPTER_CONNECTION concept, since getType is overridden below and never
        // returns null here.
        Collection<Concept> assetTypes = new ArrayList<Concept>();
        AssetType assetType = getType();
        if (assetType != null) {
            assetTypes.add(assetType.getAsConcept(beanExtr));
        }
        connBean.setType_Of_IS_Connection(assetTypes);
        
        try {
        
            if (_connectionProperties != null) {
                
                // New slots are appended to the bean's existing slot collection. Each property key
                // gets the braced metadata namespace prefix, so a key user becomes a slot whose
                // name ends in }user, with type xs:string.
                Collection<Slot> slots = connBean.getSlots();
                IDataCursor cur = _connectionProperties.getCursor();
                
                while (cur.next()) {
                    String name = "{http://namespaces.zallador.com/webMethods/metadata}" + cur.getKey();
                    Registry registry = beanExtr.getBeanRegistry();
                    // A property value that is not a String raises ClassCastException, which the
                    // catch below wraps.
                    Slot slot =
                        registry.createSlot(name, (String)cur.getValue(), "xs:string");
                    slots.add(slot);
                }
            
            }
            
            // Beans that refer to this asset, as found by BeansUtil; each matching one gets this
            // connection bean added to its uses list.
            Collection<RegistryBean> refBeans =
                BeansUtil.getReferencingBeans(beanExtr, this);
            
            Iterator<RegistryBean> it = refBeans.iterator();
            
            while (it.hasNext()) {
                
                RegistryBean bean = it.next();
                
                // Only IS_Service and ISRoutingRule beans are linked to the connection.
                if (bean instanceof IS_Service) {
                
                    IS_Service svcBean = (IS_Service)bean;
                    Collection<RegistryBean> uses = svcBean.getUses();
                    uses.add(connBean);
                
                } else if (bean instanceof ISRoutingRule) {
                    
                    ISRoutingRule rrBean = (ISRoutingRule)bean;
                    Collection<RegistryBean> uses = rrBean.getUses_Connection();
                    uses.add(connBean);
                
                }
                
            }
            
        } catch (Exception e) {
            // Any failure in slot creation or reference linking is rethrown as a
            // BeanExtractionException wrapping the cause.
            throw new BeanExtractionException(e);
        }

    }
    
    @Override
    public AssetCategoryType getCategory() {
        return AssetCategoryType.OTHER;
    }
    
    public String getCategoryName() {
        // Localised label looked up through APStrings.
        return APStrings.get("Adapter Connection");
    }

    @Override
    public AssetType getType() {
        return AssetType.ADAPTER_CONNECTION;
    }
    
}
