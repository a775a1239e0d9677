/*
 * Stand-in for the maker's registry application framework (beans over a registry reached through
 * JAXR): maps a bean property to a classification by a concept (its key,
 * or a scheme and parent concept key).
 */
package com.zallador.centrasite.appl.framework.persistence.mapper.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Classification {
	enum MappedTo {
		TARGET_CONCEPT, BOOLEAN
	}

	String conceptKey() default "";

	String classificationScheme() default "";

	String parentConceptKey() default "";

	MappedTo mappedTo() default MappedTo.TARGET_CONCEPT;
}
