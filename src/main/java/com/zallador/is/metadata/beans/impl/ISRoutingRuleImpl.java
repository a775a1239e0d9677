/*
 * Stores each ISRoutingRule property in a private field with a plain getter and setter, and
 * inherits the rest of its behaviour from RegistryEntryImpl. Values pass through unchanged: fields
 * start null, setters accept null, and collections are held by reference rather than copied, so
 * callers share state with the bean.
 */
package com.zallador.is.metadata.beans.impl;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.centrasite.appl.framework.beans.standard.impl.RegistryEntryImpl;
import com.zallador.is.metadata.beans.ISRoutingRule;

import java.util.Collection;

/**
 * This class represents the implementation of the webMethods View of a ISRoutingRule
 */
public class ISRoutingRuleImpl extends RegistryEntryImpl implements ISRoutingRule {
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
				* Property representing 'Subscribes To'
				*/
				private Collection<RegistryBean> Subscribes_To;

				/**
				 * Returns the live Subscribes To collection, so changes made through it bypass
				 * setSubscribes_To.
				 */
				public Collection<RegistryBean> getSubscribes_To() {
					return this.Subscribes_To;
				}
				
				/**
				 * Holds the argument itself, so the caller and the bean share one collection from
				 * this point on.
				 */
				public void setSubscribes_To(Collection<RegistryBean> Subscribes_To) {
					this.Subscribes_To = Subscribes_To;
				}


				/**
				* Property representing 'Triggers'
				*/
				private Collection<RegistryBean> Triggers;

				/**
				 * Like the other relationship getters, this returns null if the setter was never
				 * called, so callers must check before iterating.
				 */
				public Collection<RegistryBean> getTriggers() {
					return this.Triggers;
				}
				
				public void setTriggers(Collection<RegistryBean> Triggers) {
					this.Triggers = Triggers;
				}


				/**
				* Property representing 'Uses Connection'
				*/
				private Collection<RegistryBean> Uses_Connection;

				public Collection<RegistryBean> getUses_Connection() {
					return this.Uses_Connection;
				}
				
				public void setUses_Connection(Collection<RegistryBean> Uses_Connection) {
					this.Uses_Connection = Uses_Connection;
				}


				/**
				* Property representing 'Deploy On'
				*/
				private Collection<RegistryBean> Deploy_On;

				public Collection<RegistryBean> getDeploy_On() {
					return this.Deploy_On;
				}
				
				public void setDeploy_On(Collection<RegistryBean> Deploy_On) {
					this.Deploy_On = Deploy_On;
				}


				/**
				* Property representing 'Reusable State'
				*/
				private Concept Reusable_State;

				/**
				 * Returns the single Concept last set, or null if none was set.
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
				* Property representing 'Type of IS Routing Rule'
				*/
				private Collection<Concept> Type_of_IS_Routing_Rule;

				/**
				 * Returns null if the setter was never called, which callers can tell apart from
				 * an empty collection that was set.
				 */
				public Collection<Concept> getType_of_IS_Routing_Rule() {
					return this.Type_of_IS_Routing_Rule;
				}
				
				public void setType_of_IS_Routing_Rule(Collection<Concept> Type_of_IS_Routing_Rule) {
					this.Type_of_IS_Routing_Rule = Type_of_IS_Routing_Rule;
				}


				/**
				* Property representing 'Product'
				*/
				private Collection<Concept> Product;

				public Collection<Concept> getProduct() {
					return this.Product;
				}
				
				/**
				 * Replaces the whole Product collection in one assignment; nothing here merges it
				 * with the previous value.
				 */
				public void setProduct(Collection<Concept> Product) {
					this.Product = Product;
				}


}
