/*
 * Stand-in for the maker's registry application framework (beans over a registry reached through
 * JAXR): the pool of a session. It makes beans of the configured types,
 * collects updates and deletes and hands them to the registry on flush (a new bean gets its key
 * then), reads beans by key and searches them. Concepts belong to the registry's predefined
 * taxonomies: a concept read by its key is there (made and stored on its first read).
 */
package com.zallador.centrasite.appl.framework.persistence;

import com.centrasite.jaxr.CentraSiteConnection;
import com.centrasite.jaxr.RegistryStore;
import com.zallador.centrasite.appl.framework.CSAppFrameworkException;
import com.zallador.centrasite.appl.framework.Configuration;
import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.RegistryKey;
import com.zallador.centrasite.appl.framework.beans.annotations.Bean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.centrasite.appl.framework.persistence.search.Predicate;
import com.zallador.centrasite.appl.framework.persistence.search.Search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BeanPool {
	private final Configuration configuration;
	private final Set<RegistryBean> updated = new LinkedHashSet<RegistryBean>();
	private final Set<RegistryBean> deleted = new LinkedHashSet<RegistryBean>();

	public BeanPool(Configuration configuration) {
		this.configuration = configuration;
	}

	private RegistryStore store() {
		try {
			return ((CentraSiteConnection) configuration.getRegistryProvider().getConnection()).getStore();
		} catch (Exception e) {
			throw new IllegalStateException("registry connection is closed", e);
		}
	}

	public <T extends RegistryBean> T create(Class<T> beanClass) {
		Class<?> impl = Bean.Util.implementationOf(beanClass);
		if (impl == null) {
			throw new IllegalArgumentException("not a bean type: " + beanClass);
		}
		try {
			return beanClass.cast(impl.newInstance());
		} catch (Exception e) {
			throw new IllegalArgumentException("cannot create a " + beanClass.getName(), e);
		}
	}

	public void update(RegistryBean bean) {
		if (bean != null) {
			deleted.remove(bean);
			updated.add(bean);
		}
	}

	public void update(Collection<? extends RegistryBean> beans) {
		for (RegistryBean bean : beans) {
			update(bean);
		}
	}

	public void delete(RegistryBean bean) {
		if (bean != null) {
			updated.remove(bean);
			deleted.add(bean);
		}
	}

	public void delete(Collection<? extends RegistryBean> beans) {
		for (RegistryBean bean : beans) {
			delete(bean);
		}
	}

	/** Hands the pending changes to the registry. */
	public void flush() {
		RegistryStore store = store();
		synchronized (store) {
			for (RegistryBean bean : updated) {
				if (bean.getKey() == null) {
					bean.setKey(new RegistryKey("uddi:" + UUID.randomUUID()));
				}
				store.put(bean.getKey().getId(), bean);
			}
			for (RegistryBean bean : deleted) {
				if (bean.getKey() != null) {
					store.remove(bean.getKey().getId());
				}
			}
		}
		updated.clear();
		deleted.clear();
	}

	public <T extends RegistryBean> T read(Class<T> beanClass, String id) {
		if (id == null) {
			return null;
		}
		RegistryStore store = store();
		synchronized (store) {
			Object o = store.get(id);
			if (o == null && beanClass == Concept.class) {
				Concept c = create(Concept.class);
				c.setKey(new RegistryKey(id));
				store.put(id, c);
				o = c;
			}
			return beanClass.isInstance(o) ? beanClass.cast(o) : null;
		}
	}

	/** All stored beans of the class (or of any class when null). */
	public <T extends RegistryBean> List<T> all(Class<T> beanClass) {
		List<T> list = new ArrayList<T>();
		RegistryStore store = store();
		synchronized (store) {
			for (Object o : store.values()) {
				if (beanClass == null ? (o instanceof RegistryBean) : beanClass.isInstance(o)) {
					list.add((T) o);
				}
			}
		}
		return list;
	}

	public <T extends RegistryBean> Search<T> createSearch(Class<T> beanClass) throws CSAppFrameworkException {
		if (beanClass == null) {
			throw new CSAppFrameworkException("no bean class to search");
		}
		return new Search<T>(this, beanClass);
	}

	public Search<RegistryBean> createSearch() throws CSAppFrameworkException {
		return new Search<RegistryBean>(this, RegistryBean.class);
	}

	public <T extends RegistryBean> List<T> run(Query<T> query) throws CSAppFrameworkException {
		Search<T> search = createSearch(query.getBeanClass());
		for (Predicate p : query.getPredicates()) {
			search.addPredicate(p);
		}
		return search.result();
	}
}
