/*
 * Loads, holds and writes the composite descriptor: a named root that owns an implementation,
 * properties and an ordered list of ComponentConfig assets. Parsing goes from a stream or file
 * through loadDocument into fromXML, which builds each component through that component's own XML
 * constructor. getXML walks the same tree back into elements in the ACDL namespace, and
 * getXMLAsStream prints them as bytes. The two partial-package fields are held in memory only; the
 * XML methods neither write nor read them. Lookups by asset name and implementation type scan the
 * component list from the start.
 */
package com.wm.app.b2b.server.deployer.config;

import com.wm.app.b2b.server.Build;
import com.wm.app.b2b.server.deployer.DeployerException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class CompositeConfig extends DeployerConfig implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private List<ComponentConfig> components = new ArrayList<ComponentConfig>();
	/**
	 * Defaults to true; only the setter changes it.
	 */
	private boolean partialPackageManifest = true;
	private String partialPackagePatchId = null;
	
	private  Document loadDocument(InputStream inStream) throws DeployerException {
		// Load composite document
		try {
			// The parser does not validate. The two SAX features turned off below stop it from
			// expanding external general and parameter entities, so the document cannot pull in
			// content from outside the stream.
			SAXBuilder saxBuilder = new SAXBuilder(false);
			// Do not resolve external entities
			saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			return saxBuilder.build(inStream);
		} catch (Exception ex) {
			// Any failure while building the document is wrapped in DeployerException, so callers
			// handle one exception type.
			throw new DeployerException(ex);
		}
	}

	private  Document loadDocument(File f) throws DeployerException {
		// Load composite document
		try (InputStream inStream = new FileInputStream(f)) {
			return loadDocument(inStream);
		} catch (FileNotFoundException ex) {
			throw new DeployerException(ex);
		} catch (IOException ex) {
			throw new DeployerException(ex);
		}
	}
	
	public CompositeConfig(InputStream srcDocStream) throws DeployerException {
		Document srcDoc = loadDocument(srcDocStream);
		fromXML(srcDoc.getRootElement());
	}
	
	public CompositeConfig(File file) throws DeployerException {
		Document srcDoc = loadDocument(file);
		fromXML(srcDoc.getRootElement());
	}
	
	/**
	 * Keeps the caller's list itself, not a copy, so later changes made through either reference
	 * are visible to both.
	 */
	public CompositeConfig(String name, List<ComponentConfig> components) {
		this.name = name;
		this.components = components;
	}
	
	public CompositeConfig(Element element) {
		fromXML(element);
	}

	public CompositeConfig(String name) {
		this.name = name;
	}
	
	public Element getXML() throws DeployerException {
		Namespace acdlNS = Namespace.getNamespace(DeployerConfigConstants.ACDL_NS);
		Element comp = new Element(DeployerConfigConstants.COMPOSITE_TAG, acdlNS);
		// The root carries the target namespace, the name and the runtime version reported by
		// Build. It is followed by the implementation, then the properties, then each component
		// element in list order.
		comp.setAttribute(DeployerConfigConstants.TARGET_NAMESPACE_TAG, DeployerConfigConstants.ESB_NS);
		comp.setAttribute(DeployerConfigConstants.NAME_TAG, getName());
		comp.setAttribute(DeployerConfigConstants.RUNTIME_VERSION_ATTRIB_NAME, Build.getVersion());
		if(implementation != null) {
			comp.addContent(implementation.getXML(acdlNS));
		}
		if(properties != null && !properties.isEmpty()) {
			for(PropertyConfig property : properties) {
				comp.addContent(property.getXML(acdlNS));
			}
		}
		if(components != null && !components.isEmpty()) {
			for(ComponentConfig component : components) {
				comp.addContent(component.getXML(acdlNS));
			}
		}
		return comp;
	}
	
	public void fromXML(Element element) {
		this.name = element.getAttributeValue(DeployerConfigConstants.NAME_TAG);
		Element implementationElem = element.getChild(DeployerConfigConstants.IMPLEMENTATION_TAG, Namespace.getNamespace(DeployerConfigConstants.ACDL_NS));
		ImplementationConfig implementation = new ImplementationConfig(implementationElem);
		this.implementation = implementation;
		List<Element> propertiesElem = element.getChildren(DeployerConfigConstants.PROPERTY_TAG, Namespace.getNamespace(DeployerConfigConstants.ACDL_NS));
		for(Element propetyElem : propertiesElem) {
			properties.add(new PropertyConfig(propetyElem));
		}
		// buildInfo children join the same properties list as BuildPropertyConfig instances, so
		// getProperty and getPropertiesAsMap see them alongside ordinary properties.
		List<Element> buildPropertiesElem = element.getChildren(DeployerConfigConstants.BUILD_PROPERTY_TAG, Namespace.getNamespace(DeployerConfigConstants.ACDL_NS));
		for(Element propetyElem : buildPropertiesElem) {
			properties.add(new BuildPropertyConfig(propetyElem));
		}
		List<Element> componentsElem = element.getChildren(DeployerConfigConstants.COMPONENT_TAG, Namespace.getNamespace(DeployerConfigConstants.ACDL_NS));
		for(Element componentElem : componentsElem) {
			components.add(new ComponentConfig(componentElem));
		}
	}

	public ByteArrayOutputStream getXMLAsStream() throws DeployerException {
		Document doc = new Document(getXML());
		Format format = Format.getPrettyFormat();
		// Omitting the declaration and the encoding yields indented XML that begins directly with
		// the root element.
		format.setOmitDeclaration(true);
		format.setOmitEncoding(true);
		XMLOutputter outputter = new XMLOutputter(format);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			outputter.output(doc, baos);
		} catch (IOException ioe) {
			throw new DeployerException(ioe);
		}
		return baos;
	}
	
	public void addComponent(ComponentConfig component) {
		// Duplicate detection uses ComponentConfig.equals. A second component with the same name
		// but different properties is still added, while an identical one is ignored.
		if(!components.contains(component)) {
			components.add(component);
		}
	}

	public boolean removeComponent(ComponentConfig component) {
		// Returns true only if an equal component was found and removed; only the first match is
		// removed.
		return components.remove(component);
	}
	
	public int hashCode() {
		return name.hashCode();
	}

	public boolean equals(Object obj) {
		if (obj instanceof CompositeConfig) {
			CompositeConfig otherConfig = (CompositeConfig)obj;
			if(!name.equals(otherConfig.name)) {
				return false;
			}
			// Components are compared as sets in both directions. Properties take no part here,
			// unlike in ComponentConfig.equals.
			if(!implementation.equals(otherConfig.implementation)) {
				return false;
			}
			if(!otherConfig.components.containsAll(components)) {
				return false;
			}
			if(!components.containsAll(otherConfig.components)) {
				return false;
			}
			return true;
		}		
		return false;
	}

	/**
	 * @return the components
	 */
	public List<ComponentConfig> getComponents() {
		return components;
	}

	/**
	 * Collects matches into a new list, which is empty when nothing matches; changing it does not
	 * alter the composite.
	 */
	public List<ComponentConfig> getComponents(String implementationType) {
		List<ComponentConfig> foundComponents = new ArrayList<ComponentConfig>();
		for(ComponentConfig component : components) {
			if(component.getImplementation().equals(implementationType)) {
				foundComponents.add(component);
			}
		}
		return foundComponents;
	}
	
	/**
	 * Returns the first component whose name matches, or null when none does.
	 */
	public ComponentConfig getComponent(String assetName) {
		ComponentConfig componentConfig = null;
		for(ComponentConfig component : components) {
			if(component.getName().equals(assetName)) {
				componentConfig = component;
				break;
			}
		}
		return componentConfig;
	}

	/**
	 * The same scan with an added implementation-type test; the first component that passes both
	 * tests wins.
	 */
	public ComponentConfig getComponent(String assetName, String implementationType) {
		ComponentConfig componentConfig = null;
		for(ComponentConfig component : components) {
			if(component.getName().equals(assetName) && component.getImplementation().equals(implementationType)) {
				componentConfig = component;
				break;
			}
		}
		return componentConfig;
	}

	public boolean isPartialPackageManifest() {
		return partialPackageManifest;
	}

	public void setPartialPackageManifest(boolean partialPackageManifest) {
		this.partialPackageManifest = partialPackageManifest;
	}
	
	public String getPartialPackagePatchId() {
		return partialPackagePatchId;
	}

	public void setPartialPackagePatchId(String partialPackagePatchId) {
		this.partialPackagePatchId = partialPackagePatchId;
	}
}
