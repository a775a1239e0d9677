package com.zallador.is.metadata.beans.impl;

import com.zallador.is.metadata.beans.IS_Server;

/**
 * The implementation of the IS_Server bean; its properties are those of the ApplicationServer view.
 */
public class IS_ServerImpl extends ApplicationServerImpl implements IS_Server {
}
