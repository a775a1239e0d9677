/*
 * Holds the state shared by composites and components: a name, a list of properties and one
 * implementation. Helper methods add properties without duplicates and look them up by name.
 */
package com.wm.app.b2b.server.deployer.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class DeployerConfig {

	protected String name;

	protected List<PropertyConfig> properties = new ArrayList<PropertyConfig>();
	protected ImplementationConfig implementation;
	

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The duplicate check relies on PropertyConfig.equals, so equal properties are stored once.
	 */
	public void addProperty(PropertyConfig propertyConfig) {
		if(!properties.contains(propertyConfig)) {
			properties.add(propertyConfig);
		}
	}

	public void addProperties(List<PropertyConfig> passedProperties) {
		for(PropertyConfig property : passedProperties) {
			addProperty(property);
		}
	}

	public void removeProperty(PropertyConfig propertyConfig) {
		properties.remove(propertyConfig);
	}


	/**
	 * @param implementation the implementation to set
	 */
	public void setImplementation(ImplementationConfig implementation) {
		this.implementation = implementation;
	}

	public ImplementationConfig getImplementation() {
		return implementation;
	}

	public String getImplementationType() {
		// Yields an empty string rather than null when no implementation is set.
		return (getImplementation() != null)?getImplementation().getType():"";
	}

	public List<PropertyConfig> getProperties() {
		return properties;
	}
	
	/**
	 * Builds a new map on each call. When two properties share a name, the later one in the list
	 * replaces the earlier one.
	 */
	public Map<String, PropertyConfig> getPropertiesAsMap() {
		HashMap<String, PropertyConfig> map = new HashMap<String, PropertyConfig>();
		for(PropertyConfig property : properties) {
			map.put(property.getName(), property);
		}
		return map;
	}
	
	/**
	 * Makes a full pass over the properties on each call and returns null when the name is absent.
	 */
	public PropertyConfig getProperty(String name) {
		Map<String, PropertyConfig> map = getPropertiesAsMap();
		return map.get(name);
	}
	
}
