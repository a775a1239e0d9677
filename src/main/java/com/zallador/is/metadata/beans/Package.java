/*
 * Declares the registry-bean view of a package, mapped to the Package object type in the metadata
 * namespace and built as PackageImpl. It extends RegistryPackage rather than RegistryEntry and
 * adds UserVersion. IS_PackageImpl extends PackageImpl, so IS_Package beans share these
 * properties.
 */
package com.zallador.is.metadata.beans;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.annotations.Bean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.centrasite.appl.framework.beans.standard.RegistryPackage;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.RegistryObject;
import com.zallador.is.metadata.beans.impl.PackageImpl;

import java.util.Collection;

/**
 * The view of a package in the registry: a registry package whose objects are the package's assets.
 */
@RegistryObject(objectTypeName="{http://namespaces.zallador.com/metadata}Package")
@Bean(implementation=PackageImpl.class)
public interface Package extends RegistryPackage, ISNSBean {

	String getDigest();
	void setDigest(String Digest);
	String getHasURI();
	void setHasURI(String HasURI);
	String getUserVersion();
	void setUserVersion(String UserVersion);
	/**
	 * Deploy_On is a collection, so one package may be linked to several beans of any kind.
	 */
	Collection<RegistryBean> getDeploy_On();
	void setDeploy_On(Collection<RegistryBean> Deploy_On);
	Concept getReusable_State();
	void setReusable_State(Concept Reusable_State);
	Concept getPublish_Status();
	void setPublish_Status(Concept Publish_Status);
	Collection<Concept> getProduct();
	void setProduct(Collection<Concept> Product);
}
