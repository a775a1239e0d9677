/*
 * Declares the registry bean mapped to the TNGroup object type and built as TNGroupImpl; it
 * extends ISBean rather than ISNSBean.
 */
package com.zallador.is.metadata.beans;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.annotations.Bean;
import com.zallador.centrasite.appl.framework.beans.standard.RegistryEntry;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.RegistryObject;
import com.zallador.is.metadata.beans.impl.TNGroupImpl;

import java.util.Collection;

/**
 * The view of a group of partner document assets in the registry.
 */
@RegistryObject(objectTypeName="{http://namespaces.zallador.com/metadata}TNGroup")
@Bean(implementation=TNGroupImpl.class)
public interface TNGroup extends RegistryEntry, ISBean {

	String getHasURI();
	void setHasURI(String hasURI);
	String getVCSLocation();
	void setVCSLocation(String VCSLocation);
	/**
	 * DeployedOn is a single bean here, whereas the other views use a Deploy_On collection;
	 * HasMember links the group to any number of beans.
	 */
	RegistryBean getDeployedOn();
	void setDeployedOn(RegistryBean DeployedOn);
	Collection<RegistryBean> getHasMember();
	void setHasMember(Collection<RegistryBean> HasMember);
}
