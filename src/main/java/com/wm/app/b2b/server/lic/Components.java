package com.wm.app.b2b.server.lic;

import com.wm.data.IData;

import java.util.ArrayList;
import java.util.List;

/**
 * The licence components the server knows, in the order they were registered.
 */
public class Components {

	/**
	 * Registration order is kept and duplicates are not checked. A component registered twice is
	 * read, cleared and listed twice.
	 */
	private final List<ComponentInfo> registered = new ArrayList<ComponentInfo>();

	public void registerComponent(ComponentInfo info) {
		registered.add(info);
	}

	/** Every component forgets what it read from the key. */
	public void clearComponentInfo() {
		for (ComponentInfo info : registered) {
			info.clearComponentInfo();
		}
	}

	/** Every component reads itself from the cached licence information. */
	public void setComponentInfo() {
		for (ComponentInfo info : registered) {
			info.setComponentInfo();
		}
	}

	/** The components the key holds. */
	public List<ComponentInfo> getComponentsPresent() {
		List<ComponentInfo> present = new ArrayList<ComponentInfo>();
		for (ComponentInfo info : registered) {
			if (info.isComponentPresent()) {
				present.add(info);
			}
		}
		return present;
	}

	/** The information of each component the key holds. */
	public IData[] getComponentInfo() {
		// Position i of the result is the information of the i-th present component. The array is
		// empty when the key holds no component.
		List<ComponentInfo> present = getComponentsPresent();
		IData[] data = new IData[present.size()];
		for (int i = 0; i < data.length; i++) {
			data[i] = present.get(i).getComponentInfo();
		}
		return data;
	}
}
