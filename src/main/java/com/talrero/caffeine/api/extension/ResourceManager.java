/*
 * Keeps a process-wide map from resource-set id to resource set and looks up icons, localized
 * values and raw resources by set id. Registration and the map are static, so every caller shares
 * them, while lookups go through the single instance from getInstance. A lookup first checks that
 * the id is registered, then fetches the set and delegates to it. Unknown ids throw
 * MissingResourceException.
 */
package com.talrero.caffeine.api.extension;

import com.talrero.caffeine.i18n.CaffeineErrors;
import com.talrero.caffeine.i18n.CaffeineStrings;
import com.talrero.caffeine.utils.Constants;

import java.util.HashMap;
import java.util.MissingResourceException;

import javax.swing.ImageIcon;

public class ResourceManager implements Constants {

    private static ResourceManager _singletonThis;

    private static HashMap _resourceSetMap;

    private String ERROR_MSG_2;

    private final String ERROR_PREFIX;

    static {
        _singletonThis = new ResourceManager();
        _resourceSetMap = new HashMap();
    }

    /**
     * Builds the missing-id message once; getResourceSet prefixes it with this class's name.
     */
    private ResourceManager() {
        this.ERROR_MSG_2 = CaffeineStrings.formatError(CaffeineErrors.INVALID_IRESOURCES_ID_ERROR);
        this.ERROR_PREFIX = getClass().getName();
    }

    /**
     * A taken id throws IllegalArgumentException and leaves the map unchanged. Otherwise the set
     * receives the application.dir system property, which is null when unset, and is stored under
     * its id. The error text is formatted before the check, so that work happens on every call.
     */
    public static void registerResourceSet(ResourceSet resources) {
        String error_msg = CaffeineStrings.formatError(CaffeineErrors.RESOURCE_REGISTRATION_ERROR,
                resources.getUniqueId());

        if (!isIdUnique(resources.getUniqueId())) {
            throw new IllegalArgumentException(error_msg);
        }

        resources.setApplicationDir(System.getProperty("application.dir"));

        _resourceSetMap.put(resources.getUniqueId(), resources);
    }

    public static ResourceManager getInstance() {
        return ResourceManager._singletonThis;
    }

    /**
     * Throws MissingResourceException naming the id when no non-null set is registered under it;
     * otherwise the set itself resolves the icon.
     */
    public ImageIcon getIconResource(String anIconName, String aResourceSetId) throws MissingResourceException {

        if (!idBeingUsed(aResourceSetId)) {

            StringBuffer msg = new StringBuffer("could not find resource set with given id \"");
            msg.append(aResourceSetId);
            msg.append("\"");

            throw new MissingResourceException(msg.toString(), getClass().getName(), aResourceSetId);
        }

        ResourceSet resources = getResourceSet(aResourceSetId);
        ImageIcon icon = resources.getIconResource(anIconName);
        return icon;
    }

    public Object getLocalizedResource(String aResourceName,
            String aResourceBundleClassName,
            String aResourceSetId) throws MissingResourceException {
        // The bundle class name is checked before the id, so a null name fails with
        // IllegalArgumentException even for an unknown id.
        if (aResourceBundleClassName == null) {
            throw new IllegalArgumentException("\"aResourceBundle\" cannot be null");
        }

        if (idBeingUsed(aResourceSetId) == false) {
            StringBuffer msg = new StringBuffer("could not find resource set with given id \"");
            msg.append(aResourceSetId);
            msg.append("\"");
            throw new MissingResourceException(msg.toString(), getClass().getName(), aResourceSetId);
        }

        ResourceSet resources = getResourceSet(aResourceSetId);

        Object localizedResource = resources.getLocalizedResource(aResourceName, aResourceBundleClassName);

        return localizedResource;
    }

    public Object getResource(String aResourceName, String aResourceSetId) {

        if (!idBeingUsed(aResourceSetId)) {
            StringBuffer msg = new StringBuffer("could not find resource set with given id \"");
            msg.append(aResourceSetId);
            msg.append("\"");

            throw new MissingResourceException(msg.toString(), getClass().getName(), aResourceSetId);
        }

        ResourceSet resources = getResourceSet(aResourceSetId);

        Object r = resources.getResource(aResourceName);

        return r;
    }

    /**
     * A null id or absent key throws with the class-name prefix plus the preformatted message.
     */
    private ResourceSet getResourceSet(String uniqueId) throws MissingResourceException {

        String error_msg = this.ERROR_PREFIX + this.ERROR_MSG_2;

        if (uniqueId == null || !_resourceSetMap.containsKey(uniqueId)) {
            throw new MissingResourceException(error_msg, getClass().getName(), uniqueId);
        } else {
            return (ResourceSet) _resourceSetMap.get(uniqueId);
        }
    }

    private static boolean isIdUnique(String anId) {

        if (_resourceSetMap.containsKey(anId)) {
            return false;
        }
        return true;
    }

    /**
     * An id already in the map gives false. For a new id the map holds nothing under it, so the
     * identity check is false and the result is true.
     */
    public static boolean canRegister(ResourceSet aResourceSet) {

        boolean idUnique = isIdUnique(aResourceSet.getUniqueId());
        boolean registeredWSameId = _resourceSetMap.get(aResourceSet.getUniqueId()) != null
                && _resourceSetMap.get(aResourceSet.getUniqueId()) == aResourceSet;

        return idUnique && (!registeredWSameId);
    }

    /**
     * True only when the id is a key whose value is not null.
     */
    private static boolean idBeingUsed(String anId) {

        if (_resourceSetMap.containsKey(anId) && _resourceSetMap.get(anId) != null) {
            return true;
        }
        return false;
    }

}
