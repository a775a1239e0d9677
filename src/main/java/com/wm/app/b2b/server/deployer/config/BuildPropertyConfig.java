package com.wm.app.b2b.server.deployer.config;

import org.jdom.Element;
import org.jdom.Namespace;

/**
 * A build property of a composite (build version, time stamp, least target version), written as a
 * buildInfo element.
 */
public class BuildPropertyConfig extends PropertyConfig {
	private static final long serialVersionUID = 1L;

	public BuildPropertyConfig(String name, String value) {
		super(name, value);
	}

	public BuildPropertyConfig(Element elem) {
		super(elem);
	}

	public Element getXML(Namespace scaNS) {
		Element prop = super.getXML(scaNS);
		// The content is the same as a plain property; only the element name marks it as build
		// info.
		prop.setName(DeployerConfigConstants.BUILD_PROPERTY_TAG);
		return prop;
	}
}
