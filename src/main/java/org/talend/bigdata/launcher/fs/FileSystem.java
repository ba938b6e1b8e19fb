/*
 * Declares minimal path-based storage operations: existence check, reading, deletion, directory
 * creation, copying a local file in, and a path prefix.
 */
package org.talend.bigdata.launcher.fs;

import java.io.InputStream;

// Minimal file system interface
public interface FileSystem {

    public boolean exists(String path);

    public InputStream open(String path);

    public void delete(String path);

    public void mkdir(String path);

    public void copyFromLocal(String src, String dst);

    public String getFileSystemPrefix();

}
