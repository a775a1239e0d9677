/*
 * Implements IMigratorClient with no real interaction. Each callback prints a line to standard
 * output, and setIData and setUserFeedbackProvider discard their arguments. isSelected reports
 * false, and migratorBean is the only state kept.
 */
package com.wm.app.b2b.server.migrate.ui;

import com.wm.app.b2b.server.migrate.IMigratorClient;
import com.wm.app.b2b.server.migrate.MigratorBean;
import com.wm.app.b2b.server.migrate.UserFeedbackProvider;
import com.wm.data.IData;
import com.wm.util.Values;

/**
 * Placeholder client that only reports the calls made on it.
 */
public class DummyUIMigratorClient implements IMigratorClient {
	protected MigratorBean migratorBean;

	public void confirmData() {
		System.out.println("Called confirmData on Dummy Client");
	}

	public void gatherData() {
		System.out.println("Called gatherData on Dummy Client");
	}

	public IData getIData() {
		System.out.println("Called getIData on Dummy Client");
		// A new empty Values is returned on each call, so nothing stored in one result is seen by
		// the next.
		return new Values();
	}

	public void setIData(IData idata) {
		System.out.println("Called setIData on Dummy Client");
	}

	public void setUserFeedbackProvider(
			UserFeedbackProvider installationDataProvider) {
		System.out.println("Called setMigrationDriver on Dummy Client");
	}

	/**
	 * @return the migratorBean
	 */
	public MigratorBean getMigratorBean() {
		return migratorBean;
	}

	/**
	 * @param migratorBean
	 *            the migratorBean to set
	 */
	public void setMigratorBean(MigratorBean migratorBean) {
		this.migratorBean = migratorBean;
	}

	/**
	 * Always false, so the client reports itself as not selected.
	 */
	public boolean isSelected() {
		return false;
	}
}
