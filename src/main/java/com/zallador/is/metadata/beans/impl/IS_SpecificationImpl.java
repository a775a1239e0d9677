package com.zallador.is.metadata.beans.impl;

import com.zallador.is.metadata.beans.IS_Specification;

/**
 * The implementation of the IS_Specification bean; its properties are those of the XMLSchema view.
 */
public class IS_SpecificationImpl extends XMLSchemaImpl implements IS_Specification {
}
