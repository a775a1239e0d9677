package com.talrero.caffeine.plaf;

import java.awt.Color;
import java.awt.Font;
import java.awt.Toolkit;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.UIDefaults;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;

/**
 * This class hides dependencies to DesktopProperty class which differs between versions of
 * Windows L&F.
 *
 */
public class CaffeineDesktopProperty {
    /**
     * Create a Desktop Property
     *
     * @param fontName - Name of the font
     * @param fallback - Default value of font
     * @param kit      - Toolkit of L&F
     * @return Font
     *
     * @TODO rewrite the logic, to use reflection only first time and determine fields/method ...
     */
    static Object getInstance(String fontName, Object fallback, Toolkit kit) {
        if (isDesktopPropertyClassAvailable()) {
            return getDesktopProperty(fontName, fallback, kit);
        } else {
            return configureValue(fallback);
        }
    }

    /**
     * Checks if desktop property class is available on current platform
     *
     * @return boolean
     */
    private static boolean isDesktopPropertyClassAvailable() {
        try {
            // Only the presence of this Windows look-and-feel class is checked;
            // ClassNotFoundException means it is absent and the fallback is used.
            CaffeineDesktopProperty.class.getClassLoader().loadClass("com.sun.java.swing.plaf.windows.DesktopProperty");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Wraps colors and fonts as UI resources and resolves lazy or active values.
     */
    private static Object configureValue(Object value) {
        // A null value is returned as null. Colors and fonts are wrapped as UI resources, and lazy
        // or active values are resolved with null defaults.
        if (value != null) {
            if (value instanceof Color) {
                return new ColorUIResource((Color)value);

            } else if (value instanceof Font) {
                return new FontUIResource((Font)value);

            } else if (value instanceof UIDefaults.ProxyLazyValue) {
                // The resolved value is returned as it is, without being wrapped as a UI resource.
                value = ((UIDefaults.ProxyLazyValue)value).createValue(null);

            } else if (value instanceof UIDefaults.ActiveValue)
                value = ((UIDefaults.ActiveValue)value).createValue(null);
        }

        return value;
    }

    /**
     * Try to create a DesktopProperty via reflection
     * @param fontName Name of font
     * @param fallback Default value
     * @param kit Toolkit
     * @return Desktop Property Font (if available), otherwise fallback
     */
    private static Object getDesktopProperty(String fontName, Object fallback, Toolkit kit) {
        Object instance = null;
        try {
            Class desktopPropertyClass = CaffeineDesktopProperty.class.getClassLoader().loadClass("com.sun.java.swing.plaf.windows.DesktopProperty");
            Constructor[] constructors = desktopPropertyClass.getConstructors();

            // Only the first public constructor is inspected. Two parameters select the (String,
            // Object) form, and any other count selects the (String, Object, Toolkit) form, which
            // must then exist.
            Class[] parametriTypes = constructors[0].getParameterTypes(); // pick first constructor

            if (parametriTypes.length == 2) {
                Constructor constructor = desktopPropertyClass.getConstructor(new Class[]{String.class, Object.class});
                instance = constructor.newInstance(new Object[]{fontName, fallback});
            } else {
                Constructor constructor = desktopPropertyClass.getConstructor(new Class[]{String.class, Object.class, Toolkit.class});
                instance = constructor.newInstance(new Object[]{fontName, fallback, kit});
            }

            Method createValueMethod = desktopPropertyClass.getMethod("createValue", new Class[] {UIDefaults.class});
            // The property is resolved once, here, only to test whether it yields a usable font.
            // The unresolved instance is what gets returned.
            Object value = createValueMethod.invoke(instance, new Object[] {null});

            if (value instanceof Font) {
                Font font = (Font) value;

                // Font support is tested through non-public JDK methods looked up by name. If they
                // are missing, NoSuchMethodException sends the code to the fallback.
                Class sunGraphicsEnvironmentClass = CaffeineDesktopProperty.class.getClassLoader().loadClass("sun.java2d.SunGraphicsEnvironment");
                Method isLogicalFontMethod = sunGraphicsEnvironmentClass.getMethod("isLogicalFont", new Class[] {Font.class});
                Method fontSupportsDefaultEncodingMethod = sunGraphicsEnvironmentClass.getMethod("fontSupportsDefaultEncoding", new Class[] {Font.class});

                Boolean isLogicalFont = (Boolean) isLogicalFontMethod.invoke(null, new Object[] { font });
                Boolean doesFontSupportDefaultEncoding = (Boolean) fontSupportsDefaultEncodingMethod.invoke(null, new Object[] { font });

                // A physical font that cannot show the default encoding is rejected in favour of
                // the fallback. Logical fonts are always kept.
                if (!isLogicalFont && !doesFontSupportDefaultEncoding) {
                    return configureValue(fallback);
                }
            }

            // Non-font values, and fonts that pass the check, return the DesktopProperty itself
            // rather than the resolved value.
            return instance;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        // Every reflective failure ends here after printing its stack trace, so callers always
        // receive a value.
        return configureValue(fallback);
    }
}
