package com.wm.app.b2b.server.deployer.repository;

import com.wm.app.b2b.server.deployer.DeployerException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * This interface is the deployment repository writer. Different providers will implement the write functionality
 * of a <code>Bundle</code>
 * 
 */
public interface DeploymentRepositoryWriter
{

    /**
     * Writes the bundle zip file and the descriptor file to the repository
     * 
     * @param zipStream
     * @param descriptorStream
     * @param version
     * @param bundleName
     * @throws DeployerException
     */
    public void write(InputStream zipStream, InputStream descriptorStream, String version, String bundleName) throws DeployerException;
    
    /**
     * Writes the bundle zip file and the descriptor file to the repository
     * @param zipStream
     * @param descriptorStream
     * @param version
     * @param bundleName
     * @throws DeployerException
     */
    public void write(ByteArrayOutputStream zipStream, ByteArrayOutputStream descriptorStream, String version, String bundleName) throws DeployerException;
    
}
