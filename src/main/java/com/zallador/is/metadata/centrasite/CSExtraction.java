/*
 * Turns assets into extraction statements keyed by each asset's physical URI. extract registers
 * the asset with its JAXR classification, sets its name and hasURI literals, then lets the asset
 * add its own data. addReference links a subject to a referenced asset and labels the target with
 * its names. The literal helpers pass the asset's physical URI to the base-class methods.
 */
package com.zallador.is.metadata.centrasite;

import com.zallador.is.metadata.assets.Asset;
import com.zallador.is.metadata.assets.IAsset;
import com.zallador.is.metadata.extraction.AbstractExtraction;
import com.zallador.is.metadata.lang.APException;

import java.net.URI;

public class CSExtraction extends AbstractExtraction {

	public CSExtraction(Asset rootAsset) {
		super(rootAsset);
	}

	public void extract(Asset asset) throws APException {
		String classification = asset.getJAXRClassification();
		URI uri = asset.getPhysicalURI();
		// A null physical URI throws NullPointerException here, before the asset is registered.
		String uriStr = uri.toString();
		
		asset.addToExtraction(this, uri, classification);

		String dispName = asset.getDisplayName();
		setLiteral(uri, "name", dispName);
		setLiteral(uri, "{http://namespaces.zallador.com/webMethods/metadata}hasURI", uriStr);
		asset.doExtraction(this);
	}
	
	public void addReference(Asset subject, String fieldName, IAsset ref, boolean isContained) {
		String classification = ref.getClassification();
		// A null classification becomes "ESBAsset" for the reference type, but the package check
		// below uses the raw value, so such references still get an nsName.
		String cls = (classification == null ? "ESBAsset" : classification);
		URI refURI = ref.getURI();
		
		addReference(subject.getPhysicalURI(), fieldName, cls, refURI, isContained);
		
		// Package references get no nsName literal; every reference gets a display name.
		if (! ("ESBPackageAsset".equals(classification))) {
			setLiteral(refURI, "{http://namespaces.zallador.com/webMethods/metadata}nsName", ref.getName());
		}
		setLiteral(refURI, "name", ref.getDisplayName());
	}
	
	public <E> void addLiteral(Asset asset, String predicate, E value) {
		addLiteral(asset.getPhysicalURI(), predicate, value);
	}
	
	public <E> void setLiteral(Asset asset, String predicate, E value) {
		setLiteral(asset.getPhysicalURI(), predicate, value);
	}

}
