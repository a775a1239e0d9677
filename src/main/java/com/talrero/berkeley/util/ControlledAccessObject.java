package com.talrero.berkeley.util;

/**
 * this interface enables objects created by <code>BeanInfo</code> instances to
 * conditionally allow property changes.
 */
public interface ControlledAccessObject {
   
// throws if the named property of the source may not be modified
public void canModify (Object source, String propertyName) 
   throws Exception;

}
