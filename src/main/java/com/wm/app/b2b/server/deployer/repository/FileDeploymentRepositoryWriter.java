/*
 * Stores a deployment bundle as two files in a directory on the local file system. The write
 * method picks the target folder under the configured root directory: a fixed repository folder
 * when the IS.output.dir.usenamespace system property is true, otherwise a subfolder named after
 * the version. It creates that folder if needed, then copies the zip stream and then the
 * descriptor stream into files whose names DeployerUtils derives from the bundle name. The
 * byte-buffer overload turns both buffers into input streams and calls the stream version.
 */
package com.wm.app.b2b.server.deployer.repository;

import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.DeployerConfigConstants;
import com.wm.app.b2b.server.deployer.config.FileDeploymentRepositoryConfig;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.util.io.Streams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileDeploymentRepositoryWriter implements DeploymentRepositoryWriter
{

    private FileDeploymentRepositoryConfig repositoryConfig = null;

    /**
     * the Constructor for this class
     * 
     * @param config
     */
    public FileDeploymentRepositoryWriter(FileDeploymentRepositoryConfig config)
    {
        repositoryConfig = config;
    }

    public void write(InputStream zipStream, InputStream descriptorStream, String version, String bundleName)
            throws DeployerException
    {
        File deploymentDir = null;
        
        // Boolean.getBoolean is true only when the system property is set to "true", in any case;
        // an unset or other value selects the version folder.
        if (Boolean.getBoolean("IS.output.dir.usenamespace"))
        {
            deploymentDir = new File(repositoryConfig.getRootDir(), DeployerConfigConstants.REPOSITORY_FOLDER);
        }
        else
        {
            // get the version/target folder from the config object
            // e.g ReplicateDeployer/SeptPatch
            deploymentDir = new File(repositoryConfig.getRootDir(), version);
        }
        // create the deployment folder if it doesnt exist.
        if (!deploymentDir.exists())
        {
            // mkdirs also creates any missing parent directories, including the root directory
            // itself.
            deploymentDir.mkdirs();
        }

        // FileOutputStream truncates an existing file, so writing a bundle name again replaces its
        // earlier zip.
        File bundleFile = new File(deploymentDir, DeployerUtils.createBundleZipFileName(bundleName));
        OutputStream fsStream = null;
        try
        {
            // Open the FS file and pipe it to the output stream
            fsStream = new FileOutputStream(bundleFile);
            Streams.pipe(zipStream, fsStream);
            fsStream.flush();
            // Closed before the descriptor step because the same variable is reused for the second
            // file.
            fsStream.close();
        }
        catch (IOException ex)
        {
            // If this fails, the method throws before the descriptor file is written.
            throw new DeployerException(ex);
        }

        File descriptorFile = new File(deploymentDir, DeployerUtils.createBundleDescriptorFileName(bundleName));
        try
        {
            fsStream = new FileOutputStream(descriptorFile);
            Streams.pipe(descriptorStream, fsStream);
            fsStream.flush();
            fsStream.close();
        }
        catch (IOException ex)
        {
            throw new DeployerException(ex);
        }

    }

    public void write(ByteArrayOutputStream zipStream, ByteArrayOutputStream descriptorStream, String version,
            String bundleName) throws DeployerException
    {
        // toByteArray copies each buffer's current contents, so later writes to the buffers do not
        // change what is stored.
        write(new ByteArrayInputStream(zipStream.toByteArray()), new ByteArrayInputStream(descriptorStream.toByteArray()), version, bundleName);
    }

    public static void main(String[] args) throws Exception
    {

        // Testing:

        File zipFile = new File("WmPublic.zip");
        FileInputStream zipStream = new FileInputStream(zipFile);

        File descriptorFile = new File("tempSCADescriptor.txt");
        FileInputStream descriptorStream = new FileInputStream(descriptorFile);

        FileDeploymentRepositoryConfig repositoryConfig =
                new FileDeploymentRepositoryConfig("replicate/deployer");
        DeploymentRepositoryWriter writer = new FileDeploymentRepositoryWriter(repositoryConfig);
        // With the property unset, both files go into the "SeptPatch" folder under the configured
        // root.
        writer.write(zipStream, descriptorStream, "SeptPatch", "wmpublic");
    }

}
