/*
 * Stand-in for the maker's ACDL library (deployer common): what an application implements to cut
 * a partial composite (a subset of the assets) out of a full one.
 */
package com.talrero.deployer.common.acdl;

import java.io.File;
import java.util.List;

public interface PartialComposite {

	boolean createPartialComposite(File fullAcdl, File fullBinary, List<String> selectedAssets) throws AcdlException;

	File getPartialAcdl();

	File getPartialBinary();

	List<AcdlReportMessage> getReportMessages();

	boolean isReplace();

	boolean cleanup();
}
