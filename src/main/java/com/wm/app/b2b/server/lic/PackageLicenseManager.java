/*
 * Gates the WmART package, and the packages that depend on it, on whether the license reports
 * WmART as licensed. While it is unlicensed, loadPackage refuses a non-Wm package whose manifest
 * requires WmART, setPackageState hides WmART itself and addDependency rejects new dependencies on
 * it, with the refusals logged as journal warnings. handleNewKeys acts once WmART is licensed,
 * loading the package or clearing its hidden flag.
 */
package com.wm.app.b2b.server.lic;

import com.wm.app.b2b.server.Manifest;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.PackageState;
import com.wm.util.JournalLogger;

import java.util.Vector;

public class PackageLicenseManager {
    private static final String WMART = "WmART";

    /**
     * Returns true when there is no manifest or no requirements. For example, package MyPkg
     * requiring wmart with WmART unlicensed returns false, because the package name match ignores
     * case; WmFoo with the same requirement still loads, because the Wm prefix check is
     * case-sensitive.
     */
    public static boolean loadPackage(String name) {
        boolean isPackageLoad = true;
        Manifest mfRequires = PackageManager.getManifest(name);
        if (mfRequires != null) {
            Vector requires = mfRequires.getRequires();
            if (requires != null) {
                int size = requires.size();
                for (int i = 0; i < size; i++) {
                    Manifest.Requires mr = (Manifest.Requires) requires
                            .elementAt(i);
                    String requirePkgName = mr.getPackage();
                    if (WMART.equalsIgnoreCase(requirePkgName)
                            && !name.startsWith("Wm") && !isWmARTLicensed()) {
                        // package depends on an unlicensed WmART
                        isPackageLoad = false;
                        break;
                    }
                }
            }
        }
        if (false == isPackageLoad) {
            String[] params = { name, WMART };
            JournalLogger.logWarning(5, 1, params);
        }
        return isPackageLoad;
    }

    public static void setPackageState(String pkgName, PackageState pkgState) {
        if (WMART.equalsIgnoreCase(pkgName) && !isWmARTLicensed()) {
            pkgState.setHidden(true);
        }
    }

    public static boolean addDependency(String parentPkg, String dependentPkgName) {
        if (WMART.equalsIgnoreCase(dependentPkgName) && !isWmARTLicensed()) {
            String[] params = { dependentPkgName };
            JournalLogger.logWarning(6, 1, params);
            return false;
        }
        return true;
    }

    /**
     * Does nothing unless WmART is licensed; an unknown WmART package is loaded, while a known one
     * has its hidden flag cleared.
     */
    public static void handleNewKeys() {
        if (isWmARTLicensed()) {
            com.wm.app.b2b.server.Package art = PackageManager.getPackage(WMART);
            if (art == null) {
                PackageManager.loadPackage(WMART, false, false);
            }
            if (art != null) {
                art.getState().setHidden(false);
            }
        }
    }

    /**
     * 
     * @return true when WmART is licensed
     */
    private static boolean isWmARTLicensed() {
        return KeyInfo.getISComponentInfo().isARTLicensed();
    }
}
