/*
 * Holds one URL alias entry: the alias key, the URL path it resolves to, an association code ("0"
 * for server level, "1" for package level) and the owning package name. It converts to and from
 * IData so that URLAliasAdmin can list entries and build them from service input.
 */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

/**
 * A handler alias
 *
 */
class UrlAlias implements IDataCodable{
    /**
     * Alias associated at the server level
     */
    public static final String ASSOCIATION_SRVR = "0";
    /**
     * Alias associated with a package
     */
    public static final String ASSOCIATION_PKG = "1";
/**
 * Alias Key
 */
    String alias;
    /**
     * To which url alias will point to
     */
    String urlPath;
    /**
     * either ASSOCIATION_SRVR(server level) or ASSOCIATION_PKG(Package level)
     */
    String assn;
    /**
     * package name
     */
    String pkgName;

    /**
     * These keys are shared by getIData and setIData, so renaming one changes the format that
     * callers of getAliasList and addUrlAlias(IData) see.
     */
    static final String ALIAS = "alias";
    static final String URL_PATH = "urlPath";
    static final String ASSOCIATION = "association";
    static final String PACKAGE = "package";


    UrlAlias(String alias, String urlPath, String assn, String pkgName){
        this.alias=alias;
        this.urlPath=urlPath;
        this.assn=assn;
        this.pkgName=pkgName;
    }

    /**
     * Fields whose keys are absent from the data stay null, and URLAliasAdmin.addUrlAlias then
     * skips any alias lacking alias, urlPath or association.
     */
    UrlAlias(IData data){
        setIData(data);
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getUrlPath() {
        return urlPath;
    }

    public void setUrlPath(String urlPath) {
        this.urlPath = urlPath;
    }

    public String getAssociation() {
        return assn;
    }

    public void setAssociation(String assn) {
        this.assn= assn;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public IData getIData(){
        IData values = IDataFactory.create();
        IDataCursor ic = values.getCursor();
        ic.insertAfter(ALIAS,alias);
        ic.insertAfter(URL_PATH,urlPath);
        ic.insertAfter(ASSOCIATION,assn);
        ic.insertAfter(PACKAGE,pkgName);
        ic.destroy();
        return values;
    }

    public void setIData(IData idata){
        IDataCursor ic = idata.getCursor();
        // Only keys that are present overwrite a field. Each value is cast to String, so a
        // non-String value throws ClassCastException.
        if(ic.first(ALIAS)){
            alias = (String)ic.getValue();
        }
        if(ic.first(URL_PATH)){
            urlPath = (String)ic.getValue();
        }
        if(ic.first(ASSOCIATION)){
            assn = (String)ic.getValue();
        }
        if(ic.first(PACKAGE)){
            pkgName = (String)ic.getValue();
        }
        ic.destroy();
    }
}
