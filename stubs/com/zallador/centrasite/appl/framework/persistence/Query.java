/*
 * Stand-in for the maker's registry application framework (beans over a registry reached through
 * JAXR): a stored query: the bean class and the predicates all results meet.
 */
package com.zallador.centrasite.appl.framework.persistence;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.persistence.search.Predicate;

import java.util.ArrayList;
import java.util.List;

public class Query<T extends RegistryBean> {
	private final Class<T> beanClass;
	private final List<Predicate> predicates = new ArrayList<Predicate>();

	public Query(Class<T> beanClass) {
		this.beanClass = beanClass;
	}

	public Query<T> addPredicate(Predicate p) {
		predicates.add(p);
		return this;
	}

	public Class<T> getBeanClass() {
		return beanClass;
	}

	public List<Predicate> getPredicates() {
		return predicates;
	}
}
