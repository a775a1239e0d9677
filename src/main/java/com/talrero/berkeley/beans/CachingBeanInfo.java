package com.talrero.berkeley.beans;

import com.talrero.berkeley.util.ComponentProperties;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.ArrayList;
import java.util.List;

/**
 * BeanInfo classes that extend from this class cache the array of
 * PropertyDescriptors after it has been built once.
 */
public abstract class CachingBeanInfo extends SimpleBeanInfo {
    /**
     * Filled on the first call and returned as-is afterwards, so callers share one array and
     * changes to it show on every later call.
     */
    private PropertyDescriptor[] cachedPropertyDescriptors;

    @Override
	public PropertyDescriptor[] getPropertyDescriptors() {
        if (cachedPropertyDescriptors != null) {
            return cachedPropertyDescriptors;
        }

        cachedPropertyDescriptors = createPropertyDescriptors();
        return cachedPropertyDescriptors;
    }

    /**
     * If addDescriptorsTo throws, the exception is only printed and the descriptors added before
     * the throw are still returned and cached.
     */
    private PropertyDescriptor[] createPropertyDescriptors() {
        List descriptors = new ArrayList();

        try {
            addDescriptorsTo(descriptors);
        } catch (IntrospectionException e) {
            e.printStackTrace();
        }

        PropertyDescriptor[] arrayToBeReturned =
            (PropertyDescriptor[]) descriptors.toArray(new PropertyDescriptor[0]);

        // This line will add the default ordering of the properties to the
        // beanInfo.  The categories will come up in this order, if the
        // renderer supports it.
        ComponentProperties.addPropertyOrdering(arrayToBeReturned, getPropertyOrder());

        return arrayToBeReturned;
    }

    /**
     * Return an array of property names defining the property order.
     */
    protected String[] getPropertyOrder() {
        // An empty order by default; subclasses override to set the order in which categories
        // appear.
        return new String[0];
    }

    /**
     * Adds the descriptors you want visible in the BeanInfo.
     *
     * @param descriptors The list to add descriptors to.
     */
    protected abstract void addDescriptorsTo(List descriptors) throws IntrospectionException;

    /**
     * Convenience for subclasses building descriptors in addDescriptorsTo; it delegates to the
     * shared PropertyDescriptorFactory.
     */
    public static PropertyDescriptor create(
        String name,
        String displayName,
        String description,
        Class beanClass,
        String category)
        throws IntrospectionException {
            return PropertyDescriptorFactory.getInstance().create(name, displayName, description, beanClass, category);
    }

}
