/*
 * Stand-in for the maker's event (EDA) utility: the orchestrator built from its XML configuration
 * (root element EDAOrchestrator, <property name="..." value="..."/> children). It reads and keeps
 * the settings; a missing or malformed file is an EDARuntimeException.
 */
package com.zallador.eda.utility;

import com.zallador.eda.utility.log.EDARuntimeException;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EDAOrchestrator {

	private final File configFile;
	private final Map<String, String> properties = new LinkedHashMap<String, String>();

	public EDAOrchestrator(File configFile) {
		if (configFile == null || !configFile.isFile()) {
			throw new EDARuntimeException("EDA configuration file not found: " + configFile);
		}
		this.configFile = configFile;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(configFile);
			Element root = doc.getDocumentElement();
			if (!"EDAOrchestrator".equals(root.getLocalName() != null ? root.getLocalName() : root.getTagName())) {
				throw new EDARuntimeException("not an EDA configuration: " + configFile);
			}
			NodeList props = root.getElementsByTagName("property");
			for (int i = 0; i < props.getLength(); i++) {
				Element p = (Element) props.item(i);
				properties.put(p.getAttribute("name"), p.getAttribute("value"));
			}
		} catch (EDARuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new EDARuntimeException("cannot read EDA configuration " + configFile + ": " + e.getMessage(), e);
		}
	}

	public File getConfigFile() {
		return configFile;
	}

	public String getProperty(String name) {
		return properties.get(name);
	}

	public Map<String, String> getProperties() {
		return Collections.unmodifiableMap(properties);
	}
}
