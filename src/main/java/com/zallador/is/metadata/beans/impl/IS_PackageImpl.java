package com.zallador.is.metadata.beans.impl;

import com.zallador.is.metadata.beans.IS_Package;

/**
 * The implementation of the IS_Package bean; its properties are those of the Package view.
 */
public class IS_PackageImpl extends PackageImpl implements IS_Package {
}
