package com.zallador.is.metadata.beans.impl;

import com.zallador.is.metadata.beans.IS_Connection;

/**
 * The implementation of the IS_Connection bean; its properties are those of the ApplicationServer view.
 */
public class IS_ConnectionImpl extends ApplicationServerImpl implements IS_Connection {
}
