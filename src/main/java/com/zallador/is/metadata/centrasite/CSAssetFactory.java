/*
 * Decides whether an asset may be created for a namespace node. When the configuration flag is on,
 * or the node is null, every node qualifies. Otherwise a node is rejected if its class is
 * assignable to one of the listed node classes, or if its node type value is one of the listed
 * type names.
 */
package com.zallador.is.metadata.centrasite;

import com.zallador.is.metadata.assets.AssetFactory;
import com.zallador.is.metadata.util.APConfiguration;
import com.zallador.lang.Closure;
import com.zallador.util.CollectionExt;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.NSTrigger;

import java.util.Arrays;
import java.util.Collection;

public class CSAssetFactory extends AssetFactory {
	/**
	 * Classes are matched with isAssignableFrom, so subclasses of these node classes are excluded
	 * as well.
	 */
	public static final Collection<Class<? extends NSNode>> ALVISO_UNPUBLISHED_CLASSES = Arrays.asList(NSTrigger.class, NSSchema.class);
	public static final Collection<String> ALVISO_UNPUBLISHED_TYPES = Arrays.asList("ConnectionData", "AdapterRuntimeListener", "AdapterRuntimeNotification", "Document Part Holder" , "Flat File Schema");

	@Override
	public boolean canCreateAsset(NSNode nsNode, com.wm.app.b2b.server.Package nsPackage) {
		// Operand order matters here: the flag is checked first, and a null node returns true
		// before getClass is called. Example: with the flag off, a trigger node fails
		// isPublishableClass, so the result is false.
		return (APConfiguration.isCSAFEnabled() || (nsNode == null || (isPublishableClass(nsNode.getClass()) && isPublishableType(nsNode.getNodeTypeObj().getValue()))));
	}
	
	private boolean isPublishableClass(final Class<? extends NSNode> nodeCls) {
		// The search stops at the first listed class that nodeCls extends or implements; a null
		// result below means no listed class matched.
		Class<? extends NSNode> unpublC = CollectionExt.find(ALVISO_UNPUBLISHED_CLASSES,
				new Closure<Class<? extends NSNode>, Boolean>() {
					@Override
					public Boolean invoke(Class<? extends NSNode> cls) {
						return cls.isAssignableFrom(nodeCls);
					}
		});
		return (unpublC == null);
	}

	private boolean isPublishableType(String type) {
		// This is an exact, case-sensitive match on the node type value, so a type differing only
		// in case or spacing counts as publishable.
		return (! ALVISO_UNPUBLISHED_TYPES.contains(type));
	}
}
