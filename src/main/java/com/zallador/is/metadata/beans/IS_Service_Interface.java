package com.zallador.is.metadata.beans;

import com.zallador.centrasite.appl.framework.beans.annotations.Bean;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.RegistryObject;
import com.zallador.is.metadata.beans.impl.IS_Service_InterfaceImpl;

import java.util.Collection;

/**
 * The bean of a service interface (a folder of services, a REST resource, a web service descriptor), with the bindings of its operations.
 */
@RegistryObject(objectTypeName="{http://namespaces.zallador.com/metadata}IS_Service_Interface")
@Bean(implementation=IS_Service_InterfaceImpl.class)
public interface IS_Service_Interface extends Service {

	/**
	 * One binding of an operation: connector, operation, binding and port type names.
	 */
	public static class BindingInfo {
		/**
		 * All four names start out null. WSDOperationAsset sets all of them, or builds no
		 * BindingInfo at all.
		 */
		private String connectorName;
		private String operationName;
		private String bindingName;
		private String portTypeName;

		public String getConnectorName() {
			return connectorName;
		}

		public void setConnectorName(String connectorName) {
			this.connectorName = connectorName;
		}

		public String getOperationName() {
			return operationName;
		}

		public void setOperationName(String operationName) {
			this.operationName = operationName;
		}

		public String getBindingName() {
			return bindingName;
		}

		public void setBindingName(String bindingName) {
			this.bindingName = bindingName;
		}

		public String getPortTypeName() {
			return portTypeName;
		}

		public void setPortTypeName(String portTypeName) {
			this.portTypeName = portTypeName;
		}
	}

	/**
	 * These are the bindings as stored strings; the BindingInfo methods below give the structured
	 * view.
	 */
	Collection<String> getBindingInfo();

	void setBindingInfo(Collection<String> bindingInfo);

	/**
	 * The interface to change is passed in as well; WSDAsset passes the bean itself. This throws
	 * Exception, so callers wrap it.
	 */
	void addBindingInfoProperties(IS_Service_Interface inter, BindingInfo bindingInfo) throws Exception;

	/**
	 * Call this before adding a fresh set, so earlier bindings do not remain.
	 */
	void resetBindingInfoProperties(IS_Service_Interface inter);

	Collection<BindingInfo> getBindingInfoProperties(IS_Service_Interface inter) throws Exception;
}
