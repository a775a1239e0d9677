/*
 * Collects registry beans during an extraction, keyed by asset URI, and publishes them as one
 * batch. A lookup checks the in-memory map first, then a registry search on the "hasURI"
 * attribute, and finally creates a new instance of the asset's bean class. Whatever is found or
 * made is cached under that URI, so later calls for the same asset return the same object.
 * getPublishBean and createReferenceBean also mark the asset and bind the bean to it.
 */
package com.zallador.is.metadata.centrasite;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.is.metadata.assets.Asset;
import com.zallador.is.metadata.centrasite.beans.BeansUtil;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.lang.BeanExtractionException;
import com.zallador.is.metadata.util.APLog;
import com.zallador.metadata.Registry;
import com.zallador.metadata.RegistryException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CSBeanExtraction implements BeanExtraction {
	private final Registry _beanRegistry;
	/**
	 * A TreeMap orders beans by URI string for getBeans and publish; with natural ordering,
	 * putting a null URI throws NullPointerException.
	 */
	private final Map<String, RegistryBean> _assetURIsToBeans;
	private final boolean _isForReuse;
	
	public CSBeanExtraction(Registry beanRegistry, boolean isForReuse) {
		_beanRegistry = beanRegistry;
		_assetURIsToBeans = new TreeMap<String, RegistryBean>();
		_isForReuse = isForReuse;
	}
	
	@Override
	public Collection<RegistryBean> getBeans() {
		// The returned collection is a live view of the map, so beans added later are visible to
		// the caller.
		return _assetURIsToBeans.values();
	}

	@Override
	public void publish() throws APException {
		try {
			// Beans are copied into a list in URI order, and each one is trace-logged before the
			// batch is sent.
			List<RegistryBean> beans = new ArrayList<RegistryBean>(); 
			for (Map.Entry<String, RegistryBean> entry : _assetURIsToBeans.entrySet()) {
				String assetURI = entry.getKey();
				RegistryBean bean = entry.getValue();
				APLog.trace("publishing asset: " + assetURI + "; beans: " + BeansUtil.toString(bean));
				beans.add(bean);
			}
			_beanRegistry.publish(beans);
		} catch (Throwable t) {
			// Any Throwable from logging or publishing, including errors, is wrapped in
			// APException.
			throw new APException(t);
		}
	}

	@Override
	public RegistryBean getBean(Asset asset) {
		  // Returns the previous bean for the asset within the bean extraction,
		  //   else the existing bean with the same URI in CentraSite,
		  //   else a new instance of the bean class associated with the asset.
		return getCSBean(asset);
	}

	@Override
	public RegistryBean getCSBean(Asset asset) {
		Class beanClass = asset.getBeanClass();
		// An asset without a bean class gets null, and nothing is cached for it.
		if (beanClass == null) {
			return null;
		}
		RegistryBean bean;
		try {
			bean = findExistingBean(beanClass, asset.getHasURI());
		} catch (RegistryException re) {
			// A search failure returns null and does not fall through to creating a new bean.
			re.printStackTrace(System.out);
			return null;
		}
		if (bean == null) {
			bean = createBean(beanClass);
		}
		// createBean returns null when creation fails, so only successful lookups or creations are
		// cached.
		if (bean != null) {
			_assetURIsToBeans.put(asset.getHasURI(), bean);
		}
		return bean;
	}
		
	@Override
	public RegistryBean getReferenceBean(Asset asset) {
		// This is a pure cache lookup; it never queries the registry or creates a bean.
		return (asset == null ? null : _assetURIsToBeans.get(asset.getHasURI()));
	}

	@Override
	public RegistryBean createReferenceBean(Asset asset) throws BeanExtractionException {
		if (asset == null) {
			return null;
		}
		RegistryBean bean = _assetURIsToBeans.get(asset.getHasURI());
		// A bean that is already cached is returned without marking the asset as referenced or
		// calling setBean again.
		if (bean == null) {
			bean = getCSBean(asset);
			if (bean != null) {
				asset.setAsReferenced();
				asset.setBean(this, bean);
			}
		}
		return bean;
	}
		
	@Override
	public RegistryBean getPublishBean(Asset asset) throws BeanExtractionException {
		if (asset == null) {
			return null;
		}
		RegistryBean bean = _assetURIsToBeans.get(asset.getHasURI());
		if (bean == null) {
			bean = getCSBean(asset);
			if (bean == null) {
				return null;
			}
		}
		// Unlike createReferenceBean, this marks and binds the asset even when its bean was
		// already cached.
		asset.setAsPublished();
		asset.setBean(this, bean);
		return bean;
	}

	@Override
	public RegistryBean getExistingBean(Class beanClass, String uri) {
		try {
			return findExistingBean(beanClass, uri);
		} catch (RegistryException re) {
			re.printStackTrace(System.out);
			return null;
		}
	}

	private RegistryBean findExistingBean(Class beanClass, String uri) throws RegistryException {
		// The cache is consulted before the null-class check, so a cached bean is returned even
		// when beanClass is null.
		RegistryBean bean = _assetURIsToBeans.get(uri);
		if (bean != null) {
			return bean;
		}
		if (beanClass == null) {
			return null;
		}
		// Several matches use only the first; zero matches give null.
		List<? extends RegistryBean> existing = _beanRegistry.search(beanClass, "hasURI", uri);
		// With several registry matches only the first is used; search errors propagate to the
		// caller.
		return (existing.size() > 0 ? existing.get(0) : null);
	}

	/**
	 * Caches a found bean under the asset's URI but, unlike getCSBean, never creates one.
	 */
	public RegistryBean getExistingBean(Asset asset) {
		Class beanClass = asset.getBeanClass();
		String uri = asset.getHasURI();
		RegistryBean bean = getExistingBean(beanClass, uri);
		if (bean != null) {
			_assetURIsToBeans.put(asset.getHasURI(), bean); 
		}
		return bean;
	}

	/**
	 * Bypasses the cache and returns every match; it returns null on a registry error, which
	 * differs from an empty list.
	 */
	public List<? extends RegistryBean> getExistingBeans(Asset asset) {
		Class beanClass = asset.getBeanClass();
		String uri = asset.getHasURI();
		try {
			return _beanRegistry.search(beanClass, "hasURI", uri);
		} catch (RegistryException re) {
			re.printStackTrace(System.out);
			return null;
		}
	}
	
	/**
	 * Unlike createBean(Class), this caches the result unconditionally and lets exceptions from
	 * createInstance propagate.
	 */
	protected RegistryBean createBean(Asset asset) {
		Class beanCls = asset.getBeanClass();
		if (beanCls == null) {
			return null;
		}
		RegistryBean bean = _beanRegistry.createInstance(beanCls);
		_assetURIsToBeans.put(asset.getHasURI(), bean);
		return bean;
	}
	
	public Registry getBeanRegistry() {
		return _beanRegistry;
	}

	public RegistryBean createBean(Class beanCls) {
		RegistryBean bean = null;
		try {
			// Creation failures are printed and yield null.
			bean = _beanRegistry.createInstance(beanCls);
		} catch (Throwable t) {
			t.printStackTrace(System.out);
		}
		return bean;
	}

	public Concept getConcept(String uri) {
		// A null URI yields null without a registry call; the cast expects read to return a
		// Concept or null.
		RegistryBean bean = (uri == null ? null : _beanRegistry.read(Concept.class, uri));
		return (Concept) bean;
	}
	
	public boolean isForReuse() {
		return true; // always true; the stored flag is not consulted
	}

}
