/*
 * Models one deployable asset inside a composite: its name, optional display name, the
 * implementation and properties inherited from DeployerConfig, and its own lists of services and
 * references. An instance comes either from a bare name, with the lists filled later through the
 * add methods, or from an asset element parsed by fromXML. getXML writes the same shape back out
 * in the ACDL namespace. Equality and hashing rest on the name, and equals also compares the three
 * lists as sets.
 */
package com.wm.app.b2b.server.deployer.config;

import com.talrero.deployer.common.acdl.AcdlConstants;
import com.talrero.deployer.common.acdl.AcdlUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jdom.Namespace;

public class ComponentConfig extends DeployerConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private String displayName;
	
	/**
	 * Services are kept only in memory: neither getXML nor fromXML touches this list.
	 */
	private List<ServiceConfig> services = new ArrayList<ServiceConfig>();
	private List<ReferenceConfig> references = new ArrayList<ReferenceConfig>();
	
	public ComponentConfig(String name) {
		this.name = name;	
	}

	public ComponentConfig(Element elem) {
		fromXML(elem);
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void addService(ServiceConfig serviceConfig) {
		if(!services.contains(serviceConfig)) {
			services.add(serviceConfig);
		}
	}

	protected void removeService(ServiceConfig serviceConfig) {
		services.remove(serviceConfig);
	}

	/**
	 * For the design export type, a target that AcdlUtils reports as native to the IS namespace is
	 * dropped. Any other asset type, including null, adds the reference unconditionally.
	 */
	public void addReference(String name, String target, String nsName, String assetType) {
		// Filter out native service in design dependencies
		if(DeployerConfigConstants.DESIGN_ASSETS.equals(assetType)) {
			if(!AcdlUtils.isNativeAsset(target, AcdlConstants.SAGApplicationNs.IS)) {
				addReference(new ReferenceConfig(name, target));
			}
		} else {
			addReference(new ReferenceConfig(name, target));
		}
	}
		
	/**
	 * Skips a reference that is already present by ReferenceConfig.equals, so repeated
	 * dependencies collapse to one entry. fromXML bypasses both this check and the native filter.
	 */
	private void addReference(ReferenceConfig referenceConfig) {
		if(!references.contains(referenceConfig)) {
			references.add(referenceConfig);
		}
	}
		
	protected void removeReference(ReferenceConfig referenceConfig) {
		references.remove(referenceConfig);
	}
		
	public int hashCode() {
		return name.hashCode();
	}

	/**
	 * The lists are compared by containment in both directions, so order and repeat counts are
	 * ignored: [a, b] equals [b, a, a]. Display name and implementation take no part, which keeps
	 * hashCode, built from the name alone, consistent with equals.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof ComponentConfig) {
			ComponentConfig otherConfig = (ComponentConfig)obj;
			if(!name.equals(otherConfig.name)) {
				return false;
			}
			if(!otherConfig.properties.containsAll(properties)) {
				return false;
			}
			if(!properties.containsAll(otherConfig.properties)) {
				return false;
			}
			if(!otherConfig.services.containsAll(services)) {
				return false;
			}
			if(!services.containsAll(otherConfig.services)) {
				return false;
			}
			if(!otherConfig.references.containsAll(references)) {
				return false;
			}
			if(!references.containsAll(otherConfig.references)) {
				return false;
			}
			return true;
		}		
		return false;
	}
	
	public Element getXML(Namespace acdlNS) {
		Element comp = new Element(DeployerConfigConstants.COMPONENT_TAG, acdlNS);
		comp.setAttribute(DeployerConfigConstants.NAME_TAG, getName());
		// A display name that is null or only whitespace, such as "  ", is left out rather than
		// written as an empty attribute.
		if((displayName != null) && (displayName.trim().length() > 0)) {
			comp.setAttribute(DeployerConfigConstants.DISPLAY_NAME_TAG, getDisplayName());
		}
		if(implementation != null) {
			comp.addContent(implementation.getXML(acdlNS));
		}
		if(properties != null && !properties.isEmpty()) {
			for(PropertyConfig property : properties) {
				comp.addContent(property.getXML(acdlNS));
			}
		}
		if(references != null && !references.isEmpty()) {
			for(ReferenceConfig reference : references) {
				comp.addContent(reference.getXML(acdlNS));
			}
		}
		return comp;
	}
	
	/**
	 * Reads the name and display name attributes and the implementation child, then appends the
	 * property and dependsOn children in document order. It adds to the existing lists rather than
	 * replacing them.
	 */
	public void fromXML(Element element) {
		this.name = element.getAttributeValue(DeployerConfigConstants.NAME_TAG);
		this.displayName = element.getAttributeValue(DeployerConfigConstants.DISPLAY_NAME_TAG);
		Element implementationElem = element.getChild(DeployerConfigConstants.IMPLEMENTATION_TAG, Namespace.getNamespace(DeployerConfigConstants.ACDL_NS));
		ImplementationConfig implementation = new ImplementationConfig(implementationElem);
		this.implementation = implementation;
		List<Element> propertiesElem = element.getChildren(DeployerConfigConstants.PROPERTY_TAG, Namespace.getNamespace(DeployerConfigConstants.ACDL_NS));
		for(Element propetyElem : propertiesElem) {
			properties.add(new PropertyConfig(propetyElem));
		}
		List<Element> referencesElem = element.getChildren(DeployerConfigConstants.REFERENCE_TAG, Namespace.getNamespace(DeployerConfigConstants.ACDL_NS));
		for(Element referenceElem : referencesElem) {
			references.add(new ReferenceConfig(referenceElem));
		}
	}
}
