/*
 * Stand-in for the maker's registry application framework (beans over a registry reached through
 * JAXR): a search over the beans of a pool: beans of the class that meet
 * every predicate.
 */
package com.zallador.centrasite.appl.framework.persistence.search;

import com.zallador.centrasite.appl.framework.CSAppFrameworkException;
import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.persistence.BeanPool;

import java.util.ArrayList;
import java.util.List;

public class Search<T extends RegistryBean> {
	private final BeanPool pool;
	private final Class<T> beanClass;
	private final List<Predicate> predicates = new ArrayList<Predicate>();

	public Search(BeanPool pool, Class<T> beanClass) {
		this.pool = pool;
		this.beanClass = beanClass;
	}

	public void addPredicate(Predicate p) throws CSAppFrameworkException {
		if (p == null) {
			throw new CSAppFrameworkException("null predicate");
		}
		predicates.add(p);
	}

	public List<T> result() throws CSAppFrameworkException {
		List<T> found = new ArrayList<T>();
		for (T bean : pool.all(beanClass)) {
			boolean ok = true;
			for (Predicate p : predicates) {
				if (!p.matches(bean)) {
					ok = false;
					break;
				}
			}
			if (ok) {
				found.add(bean);
			}
		}
		return found;
	}
}
