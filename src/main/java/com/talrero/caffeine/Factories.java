package com.talrero.caffeine;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry for singleton factory objects, keyed by class, used within a particular application environment.
 */
public class Factories {

    /**
     * Static, so the factories are shared by all code in the process.
     */
    private static Map singletonFactoryMap = new HashMap();


    /**
     * Saves a factory for future use.
     *
     * @param aClass the key for the factory
     * @param singletonFactoryObject the factory object
     */
    public static void set(Class aClass, Object singletonFactoryObject) {
        // Replaces any factory already stored for this class; keys are compared by Class identity.
        singletonFactoryMap.put(aClass, singletonFactoryObject);
    }

    /**
     * Retrieves a factory object.
     *
     * @param aClass the key for the factory
     * @return Object the singleton object or null if one previously has not been saved.
     */
    public static Object get(Class aClass) {

        return singletonFactoryMap.get(aClass);
    }

}
