/*
 * Holds one search condition in four final fields that are set only in the constructor.
 */
package com.zallador.metadata;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;

/**
 * One condition of a registry search: a bean property of a bean class compared with a value.
 */
public class SearchPredicate {

	public enum Operator {
		EQ, NE, LT, LE, GT, GE, LIKE
	}

	private final Class<? extends RegistryBean> beanClass;
	private final String property;
	private final Operator operator;
	private final Object value;

	public SearchPredicate(Class<? extends RegistryBean> beanClass, String property, Operator operator, Object value) {
		this.beanClass = beanClass;
		this.property = property;
		this.operator = operator;
		this.value = value;
	}

	public Class<? extends RegistryBean> getBeanClass() {
		return beanClass;
	}

	public String getProperty() {
		return property;
	}

	public Operator getOperator() {
		return operator;
	}

	public Object getValue() {
		return value;
	}

	public String toString() {
		// Without a bean class the prefix is dropped; for example Service, NSName, EQ and "a" give
		// Service.NSName EQ a, a null class gives NSName EQ a, and a null value prints as null.
		return ((beanClass == null) ? "" : beanClass.getSimpleName() + ".") + property + " " + operator + " " + value;
	}
}
