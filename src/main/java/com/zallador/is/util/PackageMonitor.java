/*
 * Tracks packages whose load or unload is under way. Registered as a package listener, it adds a
 * name on each pre-load or pre-unload event and removes one occurrence on the matching post event,
 * so a non-empty list means work is in progress.
 */
package com.zallador.is.util;

import com.wm.app.b2b.server.PackageListener;
import com.wm.app.b2b.server.PackageManager;

import java.util.ArrayList;
import java.util.Collection;

public class PackageMonitor implements PackageListener {

	private Collection<String> _activePkgs;

	public PackageMonitor() {
		PackageManager.addPackageListener(this);
		_activePkgs = new ArrayList<String>();
	}
	
	/**
	 * Returns the live list itself, so callers see later additions and removals.
	 */
	public Collection getActivePackages() {
		return _activePkgs;
	}

	public boolean hasActivePackages() {
		return !_activePkgs.isEmpty();
	}

	public void preload(String pkgName) throws Exception {
		_activePkgs.add(pkgName);
	}

	public void postload(String pkgName) throws Exception {
		_activePkgs.remove(pkgName);
	}

	public void preunload(String pkgName) throws Exception {
		_activePkgs.add(pkgName);
	}

	public void postunload(String pkgName) throws Exception {
		_activePkgs.remove(pkgName);
	}

}
