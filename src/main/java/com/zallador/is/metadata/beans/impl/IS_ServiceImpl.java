package com.zallador.is.metadata.beans.impl;

import com.zallador.is.metadata.beans.IS_Service;

/**
 * The implementation of the IS_Service bean; its properties are those of the Operation view.
 */
public class IS_ServiceImpl extends OperationImpl implements IS_Service {
}
