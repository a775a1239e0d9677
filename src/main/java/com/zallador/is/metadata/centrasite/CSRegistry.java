/*
 * Gives access to a registry library at a URL and answers which package and asset beans the
 * registry records as deployed on this server or on other servers. Building an instance writes the
 * URL's JAAS context entries under CentraSiteISClient, so that logins through that context can
 * reach the registry. Each query searches through the connection's bean registry and identifies
 * the current server as the single server bean whose hasURI matches a fresh ServerAsset. It then
 * keeps or drops beans by whether their deploy targets include that server. A separate in-memory
 * list of package/asset name pairs serves as a lock set and never touches the registry.
 */
package com.zallador.is.metadata.centrasite;

import com.centrasite.resourceaccess.factory.ResourceAccessManagerFactory;
import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.is.metadata.assets.Asset;
import com.zallador.is.metadata.assets.ServerAsset;
import com.zallador.is.metadata.assets.ns.PackageAsset;
import com.zallador.is.metadata.beans.ISBean;
import com.zallador.is.metadata.beans.ISNSBean;
import com.zallador.is.metadata.beans.IS_Package;
import com.zallador.is.metadata.beans.IS_Server;
import com.zallador.is.metadata.beans.TNDocumentType;
import com.zallador.is.metadata.centrasite.beans.BeansUtil;
import com.zallador.is.metadata.extraction.IExtraction;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.library.AbstractLibrary;
import com.zallador.is.metadata.util.APConfiguration;
import com.zallador.is.metadata.util.APLog;
import com.zallador.lang.StringExt;
import com.zallador.metadata.Registry;
import com.zallador.util.PairList;
import com.talrero.util.Pair;
import com.wm.app.b2b.server.auth.jaas.ConfigFileUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CSRegistry extends AbstractLibrary {
	public static final String JAAS_CONTEXT_NAME = "CentraSiteISClient";
	/**
	 * Null means the URL is read again from the configuration on every getURL call, so a later
	 * change to the configured library URL takes effect.
	 */
	private final String _url;
	/**
	 * Package name and asset name pairs that are currently marked locked, matched by Pair
	 * equality; lock and unlock change only this instance's list.
	 */
	private final PairList<String, String> _lockedAssets;

	/**
	 * A connection to the registry the configuration names, with the configured library user and
	 * password.
	 */
	public static CSConnection getConnection() {
		APConfiguration config = APConfiguration.getInstance();
		return new CSConnection(new CSRegistry(null), config.getLibraryUsername(),
				config.getLibraryPassword());
	}

	public static void updateURL(String url) throws Exception {
		// An empty URL skips registration, so nothing is written to the JAAS configuration.
		if (StringExt.isEmpty(url))
			return;
		// Asks the resource-access factory for the JAAS entries for this URL and the single
		// context name, then writes them to the server's JAAS config file under that same name.
		String contextEntries = ResourceAccessManagerFactory
				.getJAASConfiguration(url,
						new String[] { JAAS_CONTEXT_NAME });

		ConfigFileUtil.addToConfigFile(JAAS_CONTEXT_NAME, contextEntries);
	}

	CSRegistry(String url) {
		_url = url;
		_lockedAssets = new PairList<String, String>();

		// Resolved through getURL, so a null URL falls back to the configured library URL before
		// registration.
		String urlToRegister = getURL();
		try {
			updateURL(urlToRegister);
		} catch (Exception e) {
			APLog.debug("error updating URL for JAAS: " + e);
		}

	}

	public String getURL() {
		return _url == null ? APConfiguration.getInstance().getLibraryURL()
				: _url;
	}

	public IExtraction getExtraction(Asset rootAsset) {
		return new CSExtraction(rootAsset);
	}

	public boolean isLocked(String pkgName, String assetName) {
		return _lockedAssets.contains(new Pair<String, String>(pkgName,
				assetName));
	}

	public void lock(String pkgName, String assetName) {
		_lockedAssets.add(new Pair<String, String>(pkgName, assetName));
	}

	public void unlock(String pkgName, String assetName) {
		_lockedAssets.remove(new Pair<String, String>(pkgName, assetName));
	}

	/**
	 * Returns true at the first locked pair it finds; an empty list gives false.
	 */
	public boolean areAnyLocked(PairList<String, String> assets) {
		for (Pair<String, String> asset : assets) {
			if (isLocked(asset.getFirst(), asset.getSecond())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Does not check whether a pair is already locked; callers that need all-or-nothing locking
	 * call areAnyLocked first.
	 */
	public void lockAll(PairList<String, String> assets) {
		for (Pair<String, String> asset : assets) {
			lock(asset.getFirst(), asset.getSecond());
		}
	}

	public void unlockAll(PairList<String, String> assets) {
		for (Pair<String, String> asset : assets) {
			unlock(asset.getFirst(), asset.getSecond());
		}
	}

	public boolean checkConnection(CSConnection conn) throws APException {
		return conn.checkConnection();
	}

	public boolean isStoreSetUp(CSConnection connection) throws APException {
		return connection.isStoreSetUp();
	}

	public synchronized boolean isConnected(CSConnection conn) {
		return false;
	}

	/**
	 * With forCurrentIS true, returns name/URI pairs of packages that have this server among their
	 * deploy targets. With false, it returns packages deployed on at least one other server; a
	 * package deployed both here and elsewhere is included in both modes.
	 */
	public synchronized PairList<String, URI> getPublishedPackages(
			CSConnection conn, boolean forCurrentIS) throws APException {
		PairList<String, URI> publishedPackages = new PairList<String, URI>();
		try {
			Registry reg = conn.getBeanRegistry();
			Collection<? extends RegistryBean> pubPkgBeans = reg.search(
					PackageAsset.REGISTRY_BEAN_CLASS, null, null);

			ServerAsset svr = new ServerAsset();
			List<? extends RegistryBean> pubSvrBeans = reg.search(
					ServerAsset.REGISTRY_BEAN_CLASS, "hasURI", svr.getHasURI());

			IS_Server iss = null;

			// Exactly one server bean must match this server's URI; zero or several matches end
			// the query with an empty result.
			if (pubSvrBeans.size() == 1 && pubSvrBeans.get(0) instanceof IS_Server)
				iss = (IS_Server) pubSvrBeans.get(0);
			else
				return publishedPackages;

			for (RegistryBean pkgBean : pubPkgBeans) {
				if (pkgBean instanceof IS_Package) {
					IS_Package isb = (IS_Package) pkgBean;
					Collection<RegistryBean> depls = isb.getDeploy_On();

					// get the package deploy to this server
					// and filter out others.
					for (RegistryBean depl : depls) {
						if (depl instanceof IS_Server) {
							IS_Server dsvr = (IS_Server) depl;
							// Comparing the equality result with forCurrentIS handles both modes
							// with one test, and break keeps a package from being added twice when
							// several of its targets match.
							if (dsvr.equals(iss) == forCurrentIS) {
								publishedPackages.add(getBeanNameAndURI(isb));
								break;
							}
						}
					}
				}
			}

			// add the extra non partial package publication:
			// check if anything was ever published in the case of publishing
			// from this IS:
			PairList<String, URI> tnDocTypes = getPublishedBeans(conn, null,
					"TNDocumentType", forCurrentIS);
			// If any TN document type counts as published, a pseudo entry named .tnassets with a
			// null URI is added, so TN assets appear as one more package entry.
			if (tnDocTypes != null && tnDocTypes.size() > 0)
				publishedPackages.add(new Pair<String, URI>(
						".tnassets", null));

			return publishedPackages;
		} catch (Throwable t) {
			// Any failure, including runtime errors and Errors, is rethrown wrapped in
			// APException.
			throw new APException(t);
		}
	}

	public synchronized PairList<String, URI> getPublishedBeans(
			CSConnection conn, String name, String type, boolean forCurrentIS)
			throws APException {
		PairList<String, URI> publishedAssets = new PairList<String, URI>();
		Collection<? extends ISBean> publishedBeans = getPublishedBeansAsBeans(
				conn, name, type, forCurrentIS);
		for (ISBean pubBean : publishedBeans) {
			publishedAssets.add(getBeanNameAndURI(pubBean));
		}

		return publishedAssets;
	}

	/**
	 * Throws APException when the bean's hasURI is not a valid URI; for example, a value
	 * containing a space fails parsing.
	 */
	public Pair<String, URI> getBeanNameAndURI(ISBean isBean) throws APException {
		try {
			return new Pair<String, URI>(isBean.getName(), new URI(
					isBean.getHasURI()));
		} catch (URISyntaxException usex) {
			throw new APException(usex);
		}
	}

	/**
	 * The type name is mapped to a bean class by BeansUtil.getBeanClassForType. A null name
	 * searches every bean of that class; otherwise the search is keyed on "name" with the given
	 * value.
	 */
	public synchronized Collection<? extends ISBean> getPublishedBeansAsBeans(
			CSConnection conn, String name, String type, boolean forCurrentIS)
			throws APException {
		Collection<ISBean> publishedBeans = new ArrayList<ISBean>();
		try {
			Registry reg = conn.getBeanRegistry();
			Class<? extends RegistryBean> beanClass = BeansUtil
					.getBeanClassForType(type);
			String nameKey = name == null ? null : "name";
			String nameVal = name == null ? null : name;
			Collection<? extends RegistryBean> pubAssetBeans = reg.search(
					beanClass, nameKey, nameVal);

			ServerAsset svr = new ServerAsset();
			String svrURI = svr.getHasURI();
			List<? extends RegistryBean> pubSvrBeans = reg.search(
					ServerAsset.REGISTRY_BEAN_CLASS, "hasURI", svrURI);

			IS_Server iss = null;

			if (pubSvrBeans.size() == 1 && pubSvrBeans.get(0) instanceof IS_Server)
				iss = (IS_Server) pubSvrBeans.get(0);
			else
				return publishedBeans;

			for (RegistryBean assetBean : pubAssetBeans) {
				// Namespace beans are filtered by their deploy targets in the same way as in
				// getPublishedPackages.
				if (assetBean instanceof ISNSBean) {
					ISNSBean nsBean = (ISNSBean) assetBean;
					Collection<RegistryBean> depls = nsBean.getDeploy_On();

					// get the package deploy to this server
					// and filter out others.
					for (RegistryBean depl : depls) {
						if (depl instanceof IS_Server) {
							IS_Server dsvr = (IS_Server) depl;
							if (dsvr.equals(iss) == forCurrentIS) {
								publishedBeans.add(nsBean);
								break;
							}
						}
					}
				} else if (assetBean instanceof TNDocumentType) {
					TNDocumentType tndt = (TNDocumentType) assetBean;
					String tndtURI = tndt.getHasURI();
					// just check if somehow this asset was originated on this
					// server.
					if (tndtURI.startsWith(svrURI))
						publishedBeans.add(tndt);
				}
			}

			return publishedBeans;
		} catch (Throwable t) {
			throw new APException(t);
		}
	}

	/**
	 * True when getPublishedBeans finds at least one match; with a null name this asks whether any
	 * bean of the type is published.
	 */
	public boolean isAssetPublished(CSConnection connection, String name,
			String type, boolean forCurrentIS) throws APException {
		PairList<String, URI> pubBeans = getPublishedBeans(connection, name,
				type, forCurrentIS);
		return pubBeans.size() > 0;
	}

}
