/*
 * Holds a dependency's name and target, which are read from or written to a reference element
 * through the attribute names in DeployerConfigConstants; either may be null.
 */
package com.wm.app.b2b.server.deployer.config;

import java.io.Serializable;

import org.jdom.Element;
import org.jdom.Namespace;

/**
 * A dependency of a component: the name it is shown by and the component it depends on.
 */
public class ReferenceConfig implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String target;

	public ReferenceConfig(String name, String target) {
		this.name = name;
		this.target = target;
	}

	public ReferenceConfig(Element elem) {
		this.name = elem.getAttributeValue(DeployerConfigConstants.NAME_TAG);
		this.target = elem.getAttributeValue(DeployerConfigConstants.TARGET_TAG);
	}

	public String getName() {
		return name;
	}

	public String getTarget() {
		return target;
	}

	public Element getXML(Namespace acdlNS) {
		Element ref = new Element(DeployerConfigConstants.REFERENCE_TAG, acdlNS);
		// A null value is left out rather than written as an empty attribute.
		if (name != null) {
			ref.setAttribute(DeployerConfigConstants.NAME_TAG, name);
		}
		if (target != null) {
			ref.setAttribute(DeployerConfigConstants.TARGET_TAG, target);
		}
		return ref;
	}

	public int hashCode() {
		// Hashing on the target alone keeps equal references (same name and target) together;
		// references that share a target but differ in name hash alike yet are unequal.
		return (target == null) ? 0 : target.hashCode();
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof ReferenceConfig)) {
			return false;
		}
		ReferenceConfig other = (ReferenceConfig) obj;
		// A null field equals only a null field in the other reference.
		return (name == null ? other.name == null : name.equals(other.name))
				&& (target == null ? other.target == null : target.equals(other.target));
	}
}
