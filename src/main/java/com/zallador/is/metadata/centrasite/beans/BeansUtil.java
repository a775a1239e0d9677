/*
 * Static helpers that fill registry beans from Integration Server namespace assets and map asset
 * type names to registry bean classes. setInputOutput and the origin setters copy signature and
 * origin data onto beans. getReferencingBeans walks the server's dependency manager to find the
 * existing beans of nodes that reference an asset. getBeanClassForType backs the type-name
 * searches in CSRegistry, and its map is built on the first lookup and kept in a static field.
 */
package com.zallador.is.metadata.centrasite.beans;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.is.metadata.assets.Asset;
import com.zallador.is.metadata.assets.AssetFactory;
import com.zallador.is.metadata.assets.ns.ConnectionAsset;
import com.zallador.is.metadata.assets.ns.NSNodeAsset;
import com.zallador.is.metadata.assets.ns.NSRecordRefAsset;
import com.zallador.is.metadata.assets.ns.NSServiceAsset;
import com.zallador.is.metadata.assets.ns.PackageAsset;
import com.zallador.is.metadata.assets.ns.RoutingRuleAsset;
import com.zallador.is.metadata.assets.ns.ServiceInterface;
import com.zallador.is.metadata.assets.ns.SpecServiceAsset;
import com.zallador.is.metadata.assets.ns.TypeDefAsset;
import com.zallador.is.metadata.assets.ns.WSDAsset;
import com.zallador.is.metadata.assets.tn.TNDocTypeAsset;
import com.zallador.is.metadata.beans.HasInputOutput;
import com.zallador.is.metadata.beans.HasOriginURI;
import com.zallador.is.metadata.beans.ISBean;
import com.zallador.is.metadata.beans.IS_Service;
import com.zallador.is.metadata.beans.IS_Service_Interface;
import com.zallador.is.metadata.beans.IS_Specification;
import com.zallador.is.metadata.beans.IS_Type_Definition;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.lang.BeanExtractionException;
import com.zallador.is.metadata.types.AssetType;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.ns.NSDependencyManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class BeansUtil {

	public static void setInputOutput(BeanExtraction beanExtr,
			HasInputOutput bean, SpecServiceAsset spec, NSNodeAsset input,
			NSNodeAsset output) throws BeanExtractionException {
		// Without a specification, input and output each get a type-definition reference bean,
		// with record references first unwrapped to their records. With a specification, one
		// specification bean sets both, and input and output are not read.
		if (spec == null) {
			IS_Type_Definition inputBean = (IS_Type_Definition) beanExtr
					.createReferenceBean(unwrapRecordRef(input));
			bean.setHasInput(inputBean);

			IS_Type_Definition outputBean = (IS_Type_Definition) beanExtr
					.createReferenceBean(unwrapRecordRef(output));
			bean.setHasOutput(outputBean);
		} else {
			IS_Specification specBean = (IS_Specification) beanExtr
					.createReferenceBean(spec);
			bean.setHasInOut(specBean);
		}
	}

	/**
	 * A null URI gives the bean an empty collection rather than leaving its origin list unchanged.
	 */
	public static void setOriginURI(HasOriginURI bean, String originURI) {
		Collection<String> originURIs = new ArrayList<String>();
		if (originURI != null)
			originURIs.add(originURI);
		bean.setOriginURI(originURIs);
	}

	public static void setOriginURIs(HasOriginURI bean,
			Collection<String> originURIs) {
		bean.setOriginURI(originURIs);
	}

	/**
	 * A record reference resolves to the record it points to; any other node, including null, is
	 * returned unchanged.
	 */
	public static NSNodeAsset unwrapRecordRef(NSNodeAsset nsNode) {
		return nsNode instanceof NSRecordRefAsset ? ((NSRecordRefAsset) nsNode)
				.getRecordAsset() : nsNode;
	}

	public static Collection<RegistryBean> getReferencingBeans(
			BeanExtraction beanExtr, NSNodeAsset asset) throws APException {
		ArrayList<RegistryBean> beans = new ArrayList<RegistryBean>();
        // The dependency manager lists the nodes that reference this one under referencedBy; a
        // null result means there is no dependency data and yields an empty list.
        IData dependencies = NSDependencyManager.current().getDependent(asset.getNode(), null);
        if(dependencies != null) {
            IDataMap depMap = new IDataMap(dependencies);
            IData[] referencers = depMap.getAsIDataArray("referencedBy");
            for (IData referencer : referencers) {
            	RegistryBean bean = getReferencingBean(beanExtr, referencer);
            	// Referencers whose node no longer resolves, or that have no existing bean, are
            	// left out of the result.
            	if(bean != null)
            		beans.add(bean);
            }
        }
		return beans;
	}

	private static RegistryBean getReferencingBean(BeanExtraction beanExtr,
			IData refBy) throws APException {
		IDataMap refMap = new IDataMap(refBy);
		String name = refMap.getAsString("name");
		// The referencer name must have the form package/node: the text before the first slash is
		// the package, and the rest is the namespace name. For example, Pkg/a.b:svc gives Pkg and
		// a.b:svc.
		int slashPos = name.indexOf('/');
		String pkgName = name.substring(0, slashPos);
		com.wm.app.b2b.server.Package pkg = PackageAsset.getPackageForName(pkgName);
		String nodeNameStr = name.substring(slashPos + 1, name.length());
		NSName nsName = NSName.create(nodeNameStr);
		NSNode nsNode = Namespace.current().getNode(nsName);
		// A name that no longer resolves in the current namespace gives null, which
		// getReferencingBeans skips.
		if(nsNode == null)
			return null;
		Asset refAsset = (new AssetFactory()).create(nsNode, pkg);
		return beanExtr.getExistingBean(refAsset);
	}

	/**
	 * ISBeans show their name and URI, and other beans show their name and class; both end with
	 * the bean's own toString. A null bean prints as null.
	 */
	public static String toString(RegistryBean bean) {
		StringBuilder sb = new StringBuilder();
		if (bean == null)
			sb.append("null");
		else {
			if (bean instanceof ISBean) {
				ISBean isBean = (ISBean) bean;
				sb.append("name: ").append(isBean.getName()).append("; ");
				sb.append("uri: ").append(isBean.getHasURI()).append("; ");
			} else {
				sb.append("name: ").append(bean.getName()).append("; ");
				sb.append("class: ").append(bean.getClass().getName())
						.append("; ");
			}

			sb.append("str: ").append(bean.toString());
		}

		return sb.toString();
	}

	/**
	 * A null collection yields an empty list, and each bean is formatted by
	 * toString(RegistryBean).
	 */
	public static List<String> toStrings(Collection<? extends RegistryBean> beans) {
		List<String> strList = new ArrayList<String>();
		if (beans != null)
			for (RegistryBean bean : beans)
				strList.add(toString(bean));

		return strList;
	}

	private static Map<String, Class<? extends RegistryBean>> typesToBeanClasses = null;

	/**
	 * The type must not be null, because a TreeMap with natural ordering rejects null keys; an
	 * unknown name returns null.
	 */
	public static Class<? extends RegistryBean> getBeanClassForType(String type) {
		if (typesToBeanClasses == null) {
			// Keys are compared case-sensitively, so ESBService matches but esbservice does not.
			// Several keys map to bean classes declared by asset classes, and the IS_ names map
			// directly to bean interfaces.
			typesToBeanClasses = new TreeMap<String, Class<? extends RegistryBean>>();

			typesToBeanClasses.put("ESBService",
					NSServiceAsset.REGISTRY_BEAN_CLASS);
			typesToBeanClasses.put("ESBDocumentType",
					TypeDefAsset.REGISTRY_BEAN_CLASS);
			typesToBeanClasses.put("ESBSpecification",
					SpecServiceAsset.REGISTRY_BEAN_CLASS);
			typesToBeanClasses.put("ESBWSD", WSDAsset.REGISTRY_BEAN_CLASS);
			typesToBeanClasses.put("ESBPackage",
					PackageAsset.REGISTRY_BEAN_CLASS);
			typesToBeanClasses.put("ServiceInterface",
					ServiceInterface.REGISTRY_BEAN_CLASS);
			typesToBeanClasses.put("IS_Service", IS_Service.class);
			typesToBeanClasses.put("IS_Type_Definition", IS_Type_Definition.class);
			typesToBeanClasses.put("IS_Specification", IS_Specification.class);
			typesToBeanClasses.put("IS_Service_Interface", IS_Service_Interface.class);

			typesToBeanClasses.put("ISRoutingRule",
					RoutingRuleAsset.REGISTRY_BEAN_CLASS);
			typesToBeanClasses.put("IS_Connection",
					ConnectionAsset.REGISTRY_BEAN_CLASS);
			typesToBeanClasses.put("TNDocumentType",
					TNDocTypeAsset.REGISTRY_BEAN_CLASS);
		}

		Class<? extends RegistryBean> beanClass = typesToBeanClasses
				.get(type);
		return beanClass;
	}

	/**
	 * Adds sigBean to beansForRetract only when it is a type definition that carries the
	 * anonymous-document concept among its types. Other beans are ignored, and the break limits
	 * each call to at most one add.
	 */
	public static void retractAnonymousSignatureDocType(
			BeanExtraction beanExtr,
			Collection<RegistryBean> beansForRetract,
			RegistryBean sigBean) {
		Concept anonDocCon = AssetType.ANONYMOUS_DOCUMENT_ASSET.getAsConcept(beanExtr);
		if (sigBean instanceof IS_Type_Definition) {
			IS_Type_Definition td = (IS_Type_Definition) sigBean;
			for (Concept typ : td.getType_of_IS_TypeDef()) {
				if (anonDocCon.equals(typ)) {
					beansForRetract.add(td);
					break;
				}
			}
		}
	}
}
