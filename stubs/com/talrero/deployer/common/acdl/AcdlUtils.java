/*
 * Stand-in for the maker's ACDL library (deployer common): helpers on the asset names an ACDL
 * holds.
 */
package com.talrero.deployer.common.acdl;

public class AcdlUtils {

	/**
	 * A native asset belongs to the application itself and never travels in a composite: for the
	 * IS namespace these are the assets of the server's own packages, whose component names start
	 * with "Wm" (for example "WmPublic.pub.string:concat" or "WmRoot.wm.server...").
	 */
	public static boolean isNativeAsset(String assetName, AcdlConstants.SAGApplicationNs ns) {
		if (assetName == null || ns == null) {
			return false;
		}
		if (ns == AcdlConstants.SAGApplicationNs.IS) {
			return assetName.startsWith("Wm") || assetName.startsWith("wm.") || assetName.startsWith("pub.");
		}
		return false;
	}
}
