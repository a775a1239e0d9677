package com.wm.app.b2b.server.deployer.config;

import java.io.Serializable;

import org.jdom.Element;
import org.jdom.Namespace;

/**
 * The implementation of a composite or component: its type (for example "ispackage",
 * "isflowservice") and the namespace name of what implements it.
 */
public class ImplementationConfig implements Serializable {
	private static final long serialVersionUID = 1L;

	private String type;
	private String namespace;

	public ImplementationConfig(String type) {
		this(type, null);
	}

	public ImplementationConfig(String type, String namespace) {
		this.type = type;
		this.namespace = namespace;
	}

	/** Reads type and namespace from an implementation element; null leaves both unset. */
	public ImplementationConfig(Element elem) {
		if (elem != null) {
			this.type = elem.getAttributeValue(DeployerConfigConstants.TYPE_TAG);
			this.namespace = elem.getAttributeValue(DeployerConfigConstants.NAMESPACE_TAG);
		}
	}

	public String getType() {
		return type;
	}

	public String getNamespace() {
		return namespace;
	}

	public Element getXML(Namespace acdlNS) {
		Element impl = new Element(DeployerConfigConstants.IMPLEMENTATION_TAG, acdlNS);
		// An unset attribute is left off rather than written empty.
		if (type != null) {
			impl.setAttribute(DeployerConfigConstants.TYPE_TAG, type);
		}
		if (namespace != null) {
			impl.setAttribute(DeployerConfigConstants.NAMESPACE_TAG, namespace);
		}
		return impl;
	}

	public int hashCode() {
		// Hashes the type only. Equal objects share a type, and a String equal to one has the same
		// hash, so this agrees with equals.
		return (type == null) ? 0 : type.hashCode();
	}

	/** Equal to another implementation of the same type and namespace, and to its type name. */
	public boolean equals(Object obj) {
		// A String is compared with the type alone; the namespace is ignored.
		if (obj instanceof String) {
			return obj.equals(type);
		}
		if (obj instanceof ImplementationConfig) {
			ImplementationConfig other = (ImplementationConfig) obj;
			return (type == null ? other.type == null : type.equals(other.type))
					&& (namespace == null ? other.namespace == null : namespace.equals(other.namespace));
		}
		return false;
	}
}
