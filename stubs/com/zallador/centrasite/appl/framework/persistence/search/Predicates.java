/*
 * Stand-in for the maker's registry application framework (beans over a registry reached through
 * JAXR): the comparisons a search can make on a bean property. A property
 * is read through its getter (property "hasURI" by getHasURI()); values compare by equals, order
 * by Comparable, "like" with % and _ wildcards.
 */
package com.zallador.centrasite.appl.framework.persistence.search;

import com.zallador.centrasite.appl.framework.CSAppFrameworkException;
import com.zallador.centrasite.appl.framework.beans.RegistryBean;

import java.lang.reflect.Method;
import java.util.regex.Pattern;

public class Predicates {

	private enum Op {
		EQ, NE, LT, LE, GT, GE, LIKE
	}

	public static Predicate eq(String property, Object value) throws CSAppFrameworkException {
		return make(Op.EQ, property, value, null);
	}

	public static Predicate eq(String property, Object value, Class<? extends RegistryBean> beanClass) throws CSAppFrameworkException {
		return make(Op.EQ, property, value, beanClass);
	}

	public static Predicate ne(String property, Object value, Class<? extends RegistryBean> beanClass) throws CSAppFrameworkException {
		return make(Op.NE, property, value, beanClass);
	}

	public static Predicate lt(String property, Object value, Class<? extends RegistryBean> beanClass) throws CSAppFrameworkException {
		return make(Op.LT, property, value, beanClass);
	}

	public static Predicate le(String property, Object value, Class<? extends RegistryBean> beanClass) throws CSAppFrameworkException {
		return make(Op.LE, property, value, beanClass);
	}

	public static Predicate gt(String property, Object value, Class<? extends RegistryBean> beanClass) throws CSAppFrameworkException {
		return make(Op.GT, property, value, beanClass);
	}

	public static Predicate ge(String property, Object value, Class<? extends RegistryBean> beanClass) throws CSAppFrameworkException {
		return make(Op.GE, property, value, beanClass);
	}

	public static Predicate like(String property, String pattern, Class<? extends RegistryBean> beanClass) throws CSAppFrameworkException {
		return make(Op.LIKE, property, pattern, beanClass);
	}

	private static Predicate make(final Op op, final String property, final Object value,
			final Class<? extends RegistryBean> beanClass) throws CSAppFrameworkException {
		if (property == null || property.length() == 0) {
			throw new CSAppFrameworkException("a predicate needs a property");
		}
		final Pattern likePattern = (op == Op.LIKE) ? toPattern(String.valueOf(value)) : null;
		return new Predicate() {
			public boolean matches(RegistryBean bean) {
				if (bean == null || (beanClass != null && !beanClass.isInstance(bean))) {
					return false;
				}
				Object actual = read(bean, property);
				switch (op) {
				case EQ:
					return (actual == null) ? value == null : actual.equals(value);
				case NE:
					return (actual == null) ? value != null : !actual.equals(value);
				case LIKE:
					return actual != null && likePattern.matcher(actual.toString()).matches();
				default:
					if (!(actual instanceof Comparable) || value == null) {
						return false;
					}
					int c = ((Comparable<Object>) actual).compareTo(value);
					return (op == Op.LT) ? c < 0 : (op == Op.LE) ? c <= 0 : (op == Op.GT) ? c > 0 : c >= 0;
				}
			}

			public String toString() {
				return property + " " + op + " " + value;
			}
		};
	}

	private static Pattern toPattern(String like) {
		StringBuilder sb = new StringBuilder();
		for (char c : like.toCharArray()) {
			if (c == '%') {
				sb.append(".*");
			} else if (c == '_') {
				sb.append('.');
			} else {
				sb.append(Pattern.quote(String.valueOf(c)));
			}
		}
		return Pattern.compile(sb.toString(), Pattern.DOTALL);
	}

	/** The property's value, or null when the bean has no such getter. */
	static Object read(Object bean, String property) {
		String getter = "get" + property;
		for (Method m : bean.getClass().getMethods()) {
			if (m.getParameterTypes().length == 0 && m.getName().equalsIgnoreCase(getter)) {
				try {
					return m.invoke(bean);
				} catch (Exception e) {
					return null;
				}
			}
		}
		return null;
	}
}
