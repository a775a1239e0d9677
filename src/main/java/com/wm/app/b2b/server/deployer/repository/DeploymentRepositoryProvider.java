package com.wm.app.b2b.server.deployer.repository;

import com.wm.app.b2b.server.deployer.config.FileDeploymentRepositoryConfig;

/**
 * Hands out the writer of the deployment repository: a file repository whose root is the system
 * property watt.server.deployer.outputDir (default "replicate/deployer" under the working
 * directory).
 */
public class DeploymentRepositoryProvider {

	public static final String OUTPUT_DIR_PROP = "watt.server.deployer.outputDir";
	public static final String DEFAULT_OUTPUT_DIR = "replicate/deployer";

	public static DeploymentRepositoryWriter getDeploymentRepositoryWriter() {
		// Read on each call, so a changed property applies to the next writer; a relative root
		// resolves against the working directory.
		String rootDir = System.getProperty(OUTPUT_DIR_PROP, DEFAULT_OUTPUT_DIR);
		return new FileDeploymentRepositoryWriter(new FileDeploymentRepositoryConfig(rootDir));
	}
}
