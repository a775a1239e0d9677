package com.talrero.berkeley.util;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * utility class which provides public utility methods dealing with the
 * declared properties of Java beans
 */
public class ComponentProperties {

/**
 * Holds each descriptor's own declared order before merging; PROPERTY_ORDER_ATTR holds the merged
 * result that orderDescriptors reads.
 */
public static final String INTERNAL_ORDER_ATTR = "_declared_properties_order"; 
public static final String PROPERTY_ORDER_ATTR = "PropertyOrder";
public static final String DOMAIN_VALUES = "domain.values";
 
/**
 * this method sets the declared order of the properties.  The order is
 * stored on the first non-null property descriptor of the array that does
 * not yet hold a declared order; if there is none, the order is ignored.
 * @param pds the properties descriptors to hold the order attribute
 * @param order the property names in their declared order
 */ 
public static void addPropertyOrdering (PropertyDescriptor[] pds, String [] order) {
   int len = pds.length;
   for (int lp = 0; lp < len; ++lp) {
      PropertyDescriptor next = pds[lp];
      if (next == null) continue;
      // Skips descriptors that already carry an order, so repeated calls spread their orders
      // across successive descriptors in array order.
      if (next.getValue(INTERNAL_ORDER_ATTR) == null) {
         next.setValue(INTERNAL_ORDER_ATTR, order);
         break;
      }
   }
}

/**
 * this method sets the declared order of the properties to the default ordering
 * of their names in the property descriptor array.
 * @param pds the properties descriptors to hold the order attribute
 */ 
public static void addDefaultOrdering (PropertyDescriptor[] pds) {
   String [] order = new String[pds.length];
   // Throws NullPointerException if any element is null, although addPropertyOrdering itself
   // tolerates null slots.
   for (int lp = 0; lp < order.length; ++lp) 
      order[lp] = pds[lp].getName();
   addPropertyOrdering(pds, order);   
}

/**
 * this method returns the merged order of the properties by their names 
 * for the property descriptor list provided.
 * @param pds the properties descriptors holding the order attribute
 * @return the property names in order, or null if no order can be found
 */ 
public static String [] getPropertyOrdering (PropertyDescriptor[] pds) {
   String [] result = null;
   int len = pds.length;
   for (int lp = 0; lp < len; ++lp) {
      PropertyDescriptor nextPD = pds[lp];
      if (nextPD == null) continue;
      Object attr = nextPD.getValue(PROPERTY_ORDER_ATTR);
      if (attr != null) {
         // Only the first descriptor carrying the merged attribute is used; any later ones are
         // ignored.
         result = (String[]) attr;
         break;
      }
   }
   return result;    
}

/**
 * this method orders the property descriptor elements of the array passed
 * using the merged order attribute.  If no order is provided (or cannot be
 * retrieved) then a copy of the descriptors in their current order will be
 * returned.  Descriptors not named in the order are appended at the end.
 * @param pds the properties descriptors to order
 * @return the list of Property Descriptors, ordered according to the 
 * declared order attribute
 */ 
private final static PropertyDescriptor [] PD_ARRAY = new PropertyDescriptor[0]; 
public static PropertyDescriptor[] orderDescriptors (PropertyDescriptor [] descriptors) {
   //build the effective property ordering
   mergePropertyOrdering(descriptors);
   String [] order = getPropertyOrdering(descriptors);
   if (order == null) return descriptors.clone();
   
   int orderlen = order.length;
   int pdlen = descriptors.length;
   List pds = new LinkedList(Arrays.asList(descriptors));
   List resultList = new ArrayList();
   
   //if any orders are declared, order all of the selected properties to them
   for (int orderIdx = 0; orderIdx < orderlen && orderIdx < pdlen; ++orderIdx) {
      String nextProp = order[orderIdx];
      ListIterator iter = pds.listIterator();
      while (iter.hasNext()) {
         PropertyDescriptor nextPd = (PropertyDescriptor) iter.next();
         // Null entries are never matched, so they stay in pds and end up among the trailing
         // entries of the result.
         if (nextPd == null) continue;
         if (nextPd.getName().equals(nextProp)) {
            resultList.add(nextPd);
            iter.remove();
            break;
         }                        
      }
   }
   //get all the remaining items and place them on the end of the list
   resultList.addAll(pds);
   PropertyDescriptor [] resultArray = (PropertyDescriptor[])
      resultList.toArray(PD_ARRAY);
   return resultArray;
}

/**
 * merges the optional property declaration order elements of the array
 * into a single declared order attribute field 
 * @param pds the properties descriptors to merge
 */ 
public static void mergePropertyOrdering (PropertyDescriptor[] pds) {
   int len = pds.length;
   // Names are concatenated in array order without removing duplicates; a repeated name matches
   // only once during ordering because matched descriptors are removed.
   List mergeList = new ArrayList(100); //contains all declared properties to order
   PropertyDescriptor orderHolder = null; //pd which holds the merged ordering      
   for (int lp = 0; lp < len; ++lp) {
      PropertyDescriptor next = pds[lp];
      if (next == null) continue;
      Object value = next.getValue(INTERNAL_ORDER_ATTR);
      if (value != null) {
         String [] order = (String[]) value;
         mergeList.addAll(Arrays.asList(order));
      }
      // If several descriptors already hold a merged order, the last one wins as holder, and the
      // new merge overwrites only that one.
      if (next.getValue(PROPERTY_ORDER_ATTR) != null)  
         orderHolder = next;  //this is the PD which already has an order attr
   }
   
   //the declared orders are concatenated in array order
   if (!mergeList.isEmpty()) {
      // Zero-length array only supplies the element type to toArray, which allocates a new array
      // of the right size.
      String [] mergedOrders = new String[0];
   
      //get a holder for the order merged into a single attribute
      if (orderHolder == null) {
         //no existing holder: use the first non-null descriptor
         for (int idx = 0; idx < len; ++idx) {
            PropertyDescriptor next = pds[idx];
            if (next == null) continue;
            orderHolder = next; 
            break;
         }
      }
      
      // Stays null only when every element is null, in which case mergeList would already be
      // empty.
      if (orderHolder != null)
         orderHolder.setValue(PROPERTY_ORDER_ATTR, mergeList.toArray(mergedOrders));   
   }
}



/**
 * This method provides a standard interface for performing final validation
 * of a bean. The validation method is a no-argument method named
 * <code>validate</code> declared by the bean's own class. If no such method
 * exists, then nothing happens.
 * <p>
 * If a validation method exists, this method will invoke it and return 
 * <code>null</code> if no exception is thrown. Any exception thrown by the
 * validation method is returned to the caller.
 * 
 * @param bean the bean of interest
 * @return any exception thrown during validation
 * @throws IllegalAccessException if the validation method is not accessible
 */
public static Throwable validateBean (Object bean) 	throws IllegalAccessException {
   // A null bean throws NullPointerException here.
   Class cls = bean.getClass();
   Class [] argTemplate = new Class[0];
   try {
      // Only methods declared on the bean's own class are found; an inherited validate is treated
      // as absent.
      Method meth = cls.getDeclaredMethod("validate", argTemplate);
      meth.invoke(bean, (Object[]) null);
   } catch (InvocationTargetException e) {
      // Exceptions thrown by validate are returned rather than rethrown, so a null return means
      // success or that no validate method exists.
      return e.getTargetException();
   } catch (NoSuchMethodException e) {
      return null;
   }
   return null;   
}

/**
 * dynamically supplied domains for single string property	values 
 */
public static interface DomainRetriever {

   /**
    * gets the list of domain values for the specified source
    * @param source the object the domain is requested for
    * @return the domains to display, as an array
    */
   public String [] getValues(Object source);
   
   /**
    * gets the index for the column for which another's value specifies the
    * dynamic domain
    */
   public int getDependentColumn();
}

/**
 * default property tester
 */
public static class Tester {
    public static void main (String [] args) {
    
    }
   
}
}
