/*
 * Builds once, and then caches, the list of asset handlers declared in the assethandlers.cnf
 * resource. The constructor decodes that resource as IData XML. initHandlers walks the entries
 * under its handlers key. createAssetHandler reads each entry's description and handlerClass,
 * creates the class through its no-argument constructor, and wraps it in an AssetHandlerHolder
 * named by the entry's key. instance() hands out the one cached manager.
 */
package com.wm.app.b2b.server.deployer.handlers;

import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataXMLCoder;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * This contains the metadata to call the handlers that support to deploy the
 * individual assets
 */
public class AssetHandlerManager {

    private List<AssetHandlerHolder> assetHandlerHolders;
    private static AssetHandlerManager assetHandlerManager;


    private AssetHandlerHolder createAssetHandler(String name, IData assetHandlerData) throws DeployerException {
        IDataCursor cursor = assetHandlerData.getCursor();
        String description = null;
        String handlerClass = null;
        while (cursor.next()) {
            String key = cursor.getKey();
            // Every value is turned into a string, keys other than description and handlerClass
            // are ignored, and a repeated key keeps its last value.
            String value = cursor.getValue().toString();
            if ("description".equals(key)) {
                description = value;
            } else if ("handlerClass".equals(key)) {
                handlerClass = value;
            }
        }
        cursor.destroy();
        AssetHandlerHolder holder=null;
        try {
            // A missing handlerClass leaves this null, and that failure, like an unknown class or
            // one that is not an AssetHandler, ends up wrapped in a DeployerException.
            Class clazz = Class.forName(handlerClass);
            AssetHandler handler = (AssetHandler)clazz.newInstance();
            holder = new AssetHandlerHolder(name,description, handler);
        } catch(Exception e) {
            throw new DeployerException(e);
        }

        return holder;

    }

    private void initHandlers(IData data) {
        IData handlers = IDataUtil.getIData(data.getCursor(), "handlers");
        IDataCursor cursor = handlers.getCursor();
        assetHandlerHolders = new ArrayList<AssetHandlerHolder>();
        while (cursor.next()) {
            IData handlerData = (IData)cursor.getValue();
            String name = cursor.getKey();
            // A handler that fails to load is dropped and the loop goes on, so the list holds only
            // the handlers that loaded.
            try {
                AssetHandlerHolder assetHandlerHolder = createAssetHandler(name, handlerData);
                if (assetHandlerHolder != null) {
                    assetHandlerHolders.add(assetHandlerHolder);
                }
            } catch (DeployerException ex) {
                //TODO: Log this error
            }
        }
        cursor.destroy();



    }

    private AssetHandlerManager() throws DeployerException {
        //init the assetHandlers using metadata file
        InputStream inStream =
            AssetHandlerManager.class.getResourceAsStream("/com/wm/app/b2b/server/deployer/handlers/assethandlers.cnf");
        IDataXMLCoder coder = new IDataXMLCoder();
        coder.setUseOIDs(false);
        IData data = null;

        try {
            data = coder.decode(inStream) ;

        } catch (IOException ex) {
            throw new DeployerException(ex);
        }
        initHandlers(data);

    }

    public static AssetHandlerManager instance() throws DeployerException {
        // Only the first call reads the resource. If the constructor throws, the field stays null
        // and the next call tries again.
        if (assetHandlerManager == null) {
            assetHandlerManager = new AssetHandlerManager();
        }
        return assetHandlerManager;
    }


    public List<AssetHandlerHolder> getAssetHandlerHolders() {
        return assetHandlerHolders;
    }


    /**
     * Loads the configured asset handlers.
     */
    public static void main(String[] args) throws Exception {
        AssetHandlerManager manager = AssetHandlerManager.instance();
        manager.getAssetHandlerHolders();
    }
}
