package com.zallador.is.metadata.beans;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;

/**
 * A bean with a signature: input and output type definitions, or one specification for both.
 */
public interface HasInputOutput {

	RegistryBean getHasInput();

	void setHasInput(RegistryBean input);

	RegistryBean getHasOutput();

	void setHasOutput(RegistryBean output);

	/**
	 * In-out is the single specification used in place of a separate input and output.
	 */
	RegistryBean getHasInOut();

	void setHasInOut(RegistryBean inOut);
}
