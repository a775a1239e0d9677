package com.talrero.berkeley.beans;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

/**
 * Makes the property descriptors of the bean infos, with the display name, description and
 * category the property sheet shows.
 */
public class PropertyDescriptorFactory {

    /**
     * The descriptor attribute that names the category a property is listed under.
     */
    public static final String CATEGORY = "category";

    /**
     * One shared instance is used, and it holds no state.
     */
    private static final PropertyDescriptorFactory INSTANCE = new PropertyDescriptorFactory();

    public static PropertyDescriptorFactory getInstance() {
        return INSTANCE;
    }

    public PropertyDescriptor create(String name, String displayName, String description,
                                     Class beanClass, String category) throws IntrospectionException {
        // The java.beans constructor needs a getter and a setter named after the property. For
        // example, "width" needs getWidth or isWidth, and setWidth. Otherwise it throws
        // IntrospectionException.
        PropertyDescriptor descriptor = new PropertyDescriptor(name, beanClass);
        descriptor.setDisplayName(displayName);
        descriptor.setShortDescription(description);
        // A null category puts the property under the sheet's default category.
        descriptor.setValue(CATEGORY, category);
        return descriptor;
    }
}
