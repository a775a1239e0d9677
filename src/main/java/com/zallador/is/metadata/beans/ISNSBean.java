package com.zallador.is.metadata.beans;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;

import java.util.Collection;

/**
 * The bean of a namespace asset: deployed on a server, with its publish and reuse states, its
 * product and digest.
 */
public interface ISNSBean extends ISBean {

	/**
	 * This is a collection because one asset can be deployed on more than one server.
	 */
	Collection<RegistryBean> getDeploy_On();

	void setDeploy_On(Collection<RegistryBean> deployOn);

	/**
	 * Reuse and publish states are single concepts, while product may hold several.
	 */
	Concept getReusable_State();

	void setReusable_State(Concept reusableState);

	Concept getPublish_Status();

	void setPublish_Status(Concept publishStatus);

	Collection<Concept> getProduct();

	void setProduct(Collection<Concept> product);

	String getDigest();

	void setDigest(String digest);
}
