package com.talrero.berkeley.beans;

/**
 * A bean that stands in for the properties of some other object. When it is read-only, the
 * property sheet shows every one of its properties read-only.
 */
public interface ProxyPropertiesBean {

    /**
     * True makes every property of this bean read-only on the property sheet.
     */
    public boolean isReadOnly();
}
