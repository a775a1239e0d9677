/*
 * Stores each ApplicationServer property in a private field of the same name and type; getters
 * return the field and setters overwrite it. No method validates, converts or copies anything:
 * null or an empty collection is stored as given, and every field stays null until its setter is
 * called. Collections are kept by reference, so a caller that changes a collection after setting
 * it, or one obtained from a getter, changes the bean's state directly. Behaviour beyond these
 * properties comes from RegistryEntryImpl.
 */
package com.zallador.is.metadata.beans.impl;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.centrasite.appl.framework.beans.standard.impl.RegistryEntryImpl;
import com.zallador.is.metadata.beans.ApplicationServer;

import java.util.Collection;

/**
 * This class represents the implementation of the webMethods View of a ApplicationServer
 */
public class ApplicationServerImpl extends RegistryEntryImpl implements ApplicationServer {
				/**
				* Property representing 'Server Version'
				*/
				private String Server_Version;

				/**
				 * Returns null until setServer_Version has been called.
				 */
				public String getServer_Version() {
					return this.Server_Version;
				}
				
				/**
				 * Stores the reference unchanged; passing null clears the property.
				 */
				public void setServer_Version(String Server_Version) {
					this.Server_Version = Server_Version;
				}


				/**
				* Property representing 'IP-V4'
				*/
				private String IP_V4;

				public String getIP_V4() {
					return this.IP_V4;
				}
				
				public void setIP_V4(String IP_V4) {
					this.IP_V4 = IP_V4;
				}


				/**
				* Property representing 'IP-V6'
				*/
				private String IP_V6;

				public String getIP_V6() {
					return this.IP_V6;
				}
				
				public void setIP_V6(String IP_V6) {
					this.IP_V6 = IP_V6;
				}


				/**
				* Property representing 'Port'
				*/
				private Integer Port;

				/**
				 * The Integer is returned as stored, so an unset port comes back as null rather
				 * than 0.
				 */
				public Integer getPort() {
					return this.Port;
				}
				
				/**
				 * Accepts any Integer, including negative values or values above 65535, since no
				 * range check is made here.
				 */
				public void setPort(Integer Port) {
					this.Port = Port;
				}


				/**
				* Property representing 'Hostname'
				*/
				private String Hostname;

				public String getHostname() {
					return this.Hostname;
				}
				
				public void setHostname(String Hostname) {
					this.Hostname = Hostname;
				}


				/**
				* Property representing 'Digest'
				*/
				private String Digest;

				public String getDigest() {
					return this.Digest;
				}
				
				public void setDigest(String Digest) {
					this.Digest = Digest;
				}


				/**
				* Property representing 'HasURI'
				*/
				private String HasURI;

				public String getHasURI() {
					return this.HasURI;
				}
				
				public void setHasURI(String HasURI) {
					this.HasURI = HasURI;
				}


				/**
				* Property representing 'NSName'
				*/
				private String NSName;

				public String getNSName() {
					return this.NSName;
				}
				
				public void setNSName(String NSName) {
					this.NSName = NSName;
				}


				/**
				* Property representing 'JVMName'
				*/
				private String JVMName;

				public String getJVMName() {
					return this.JVMName;
				}
				
				public void setJVMName(String JVMName) {
					this.JVMName = JVMName;
				}


				/**
				* Property representing 'OSName'
				*/
				private String OSName;

				public String getOSName() {
					return this.OSName;
				}
				
				public void setOSName(String OSName) {
					this.OSName = OSName;
				}


				/**
				* Property representing 'OSRelease'
				*/
				private String OSRelease;

				public String getOSRelease() {
					return this.OSRelease;
				}
				
				public void setOSRelease(String OSRelease) {
					this.OSRelease = OSRelease;
				}


				/**
				* Property representing 'UserVersion'
				*/
				private String UserVersion;

				public String getUserVersion() {
					return this.UserVersion;
				}
				
				public void setUserVersion(String UserVersion) {
					this.UserVersion = UserVersion;
				}


				/**
				* Property representing 'Deploy On'
				*/
				private Collection<RegistryBean> Deploy_On;

				/**
				 * Returns the live collection, not a copy, so adding to it changes this bean's
				 * Deploy On value without a call to the setter.
				 */
				public Collection<RegistryBean> getDeploy_On() {
					return this.Deploy_On;
				}
				
				/**
				 * Keeps the caller's collection itself, so later changes the caller makes to it
				 * show through this bean.
				 */
				public void setDeploy_On(Collection<RegistryBean> Deploy_On) {
					this.Deploy_On = Deploy_On;
				}


				/**
				* Property representing 'Cluster Nodes'
				*/
				private Collection<RegistryBean> Cluster_Nodes;

				public Collection<RegistryBean> getCluster_Nodes() {
					return this.Cluster_Nodes;
				}
				
				public void setCluster_Nodes(Collection<RegistryBean> Cluster_Nodes) {
					this.Cluster_Nodes = Cluster_Nodes;
				}


				/**
				* Property representing 'Server-Type'
				*/
				private Concept Server_Type;

				/**
				 * Server-Type is a single Concept field, and assigning a new one drops the
				 * previous reference.
				 */
				public Concept getServer_Type() {
					return this.Server_Type;
				}
				
				public void setServer_Type(Concept Server_Type) {
					this.Server_Type = Server_Type;
				}


				/**
				* Property representing 'IS Server Type'
				*/
				private Collection<Concept> IS_Server_Type;

				/**
				 * May return null, an empty collection or the caller's own collection, depending
				 * on what was last set.
				 */
				public Collection<Concept> getIS_Server_Type() {
					return this.IS_Server_Type;
				}
				
				public void setIS_Server_Type(Collection<Concept> IS_Server_Type) {
					this.IS_Server_Type = IS_Server_Type;
				}


				/**
				* Property representing 'Reusable State'
				*/
				private Concept Reusable_State;

				/**
				 * Reusable State and Publish Status are single-valued, so each holds at most one
				 * Concept.
				 */
				public Concept getReusable_State() {
					return this.Reusable_State;
				}
				
				public void setReusable_State(Concept Reusable_State) {
					this.Reusable_State = Reusable_State;
				}


				/**
				* Property representing 'Publish Status'
				*/
				private Concept Publish_Status;

				public Concept getPublish_Status() {
					return this.Publish_Status;
				}
				
				public void setPublish_Status(Concept Publish_Status) {
					this.Publish_Status = Publish_Status;
				}


				/**
				* Property representing 'Type Of IS Connection'
				*/
				private Collection<Concept> Type_Of_IS_Connection;

				public Collection<Concept> getType_Of_IS_Connection() {
					return this.Type_Of_IS_Connection;
				}
				
				public void setType_Of_IS_Connection(Collection<Concept> Type_Of_IS_Connection) {
					this.Type_Of_IS_Connection = Type_Of_IS_Connection;
				}


				/**
				* Property representing 'Product'
				*/
				private Collection<Concept> Product;

				public Collection<Concept> getProduct() {
					return this.Product;
				}
				
				/**
				 * Replaces the whole Product collection; no method here adds a single Concept to
				 * it.
				 */
				public void setProduct(Collection<Concept> Product) {
					this.Product = Product;
				}


}
