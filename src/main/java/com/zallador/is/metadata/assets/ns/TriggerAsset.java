/*
 * Describes a trigger by reading its conditions: each condition's service name becomes a
 * triggered-service asset, and each subscribed document name becomes a document-type asset. These
 * results feed the relations that RoutingRuleAsset.setBean writes to the rule bean. Both kinds of
 * asset are built from names alone, with a null package.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.is.metadata.assets.Asset;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.msg.ICondition;
import com.wm.msg.JoinCondition;
import com.wm.msg.SimpleCondition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TriggerAsset extends NSBrokerLocalTriggerAsset
{
	private final Trigger _trigger;

	public TriggerAsset(Trigger trigger, com.wm.app.b2b.server.Package pkg)
	{
		super(trigger, pkg);
		
		_trigger = trigger;
	}

	public ArrayList<NSServiceAsset> getServices()
	{
		ArrayList<NSServiceAsset> svcAssets = new ArrayList<NSServiceAsset>();
		ICondition[] conditions = _trigger.getConditions();
		if (conditions != null) 
		{
			for (ICondition condition : conditions)
			{
				NSName svcName = condition.getServiceName();
				com.wm.app.b2b.server.Package svcPkg = null;
				// The package is left null, so the asset carries only the service name. The
				// contains check, using NSServiceAsset equality, keeps one entry when several
				// conditions name the same service.
				NSServiceAsset svcAsset = new NSServiceAsset(svcName, svcPkg);
				if (!svcAssets.contains( svcAsset ))
				{
					svcAssets.add( svcAsset );
				}
			}
		}
		return svcAssets;
	}

	@Override
	public ArrayList<Asset> getTriggersAssets()
	{
		return new ArrayList<Asset>( getServices() );
	}
	
	public ArrayList<NSRecordAsset> getDocumentTypes()
	{
		ArrayList<NSRecordAsset> docTypeAssets = new ArrayList<NSRecordAsset>();
		ICondition[] conditions = _trigger.getConditions();
		if (conditions != null) 
		{
			for (ICondition condition : conditions)
			{
				List<String> docList = null;
				// A join condition lists its documents in an array, which is ignored when empty; a
				// simple condition gives its subscription entries; any other kind of condition
				// contributes nothing.
				if (condition instanceof JoinCondition) {
					JoinCondition joinCondition = (JoinCondition)condition;
					String[] docs = joinCondition.getDocumentArray();
					if (docs != null && docs.length > 0) {
						docList = Arrays.asList(docs);
					}
				} else if (condition instanceof SimpleCondition) {
					SimpleCondition simpleCondition = (SimpleCondition) condition;
					docList = simpleCondition.getSubscriptionEntries();
				}
				if (docList != null) 
				{
					// Unlike getServices, there is no duplicate check here, so a document named in
					// two conditions yields two assets.
					for (String doc: docList) 
					{
						// A bare record is built in the current namespace only to carry the
						// document name, so an asset is produced without looking up whether that
						// document type is loaded.
						NSRecord nsrec = new NSRecord(Namespace.current(), doc, 0);
						nsrec.setNSName(NSName.create(doc));
						NSRecordAsset doctypeAsset = new NSRecordAsset(nsrec, null);
						docTypeAssets.add(doctypeAsset);
					}
				}
					
			}
		}
		return docTypeAssets;
	}
	
	/**
	 * Does the same walk as getDocumentTypes, but returns the result as a list of Asset for the
	 * subscribes-to relation.
	 */
	@Override
	public ArrayList<Asset> getSubscribesToAssets()
	{
		ArrayList<Asset> docTypeAssets = new ArrayList<Asset>();
		ICondition[] conditions = _trigger.getConditions();
		if (conditions != null) 
		{
			for (ICondition condition : conditions)
			{
				List<String> docList = null;
				if (condition instanceof JoinCondition) {
					JoinCondition joinCondition = (JoinCondition)condition;
					String[] docs = joinCondition.getDocumentArray();
					if (docs != null && docs.length > 0) {
						docList = Arrays.asList(docs);
					}
				} else if (condition instanceof SimpleCondition) {
					SimpleCondition simpleCondition = (SimpleCondition) condition;
					docList = simpleCondition.getSubscriptionEntries();
				}
				if (docList != null) 
				{
					for (String doc: docList) 
					{
						NSRecord nsrec = new NSRecord(Namespace.current(), doc, 0);
						nsrec.setNSName(NSName.create(doc));
						NSRecordAsset doctypeAsset = new NSRecordAsset(nsrec, null);
						docTypeAssets.add(doctypeAsset);
					}
				}
					
			}
		}
		return docTypeAssets;
	}
	
}
