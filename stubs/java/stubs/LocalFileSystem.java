/*
 * Stand-in for the cluster storage (HDFS or a blob store) that a caller hands to the Livy and
 * WebHCat launchers: a local folder. Paths are relative to it, a leading "/" naming the same place.
 */
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.talend.bigdata.launcher.fs.FileSystem;

public class LocalFileSystem implements FileSystem {

    private final File root;

    public LocalFileSystem(File root) {
        this.root = root.getAbsoluteFile();
        this.root.mkdirs();
    }

    public File file(String path) {
        return new File(root, path);
    }

    @Override
    public boolean exists(String path) {
        return file(path).exists();
    }

    @Override
    public InputStream open(String path) {
        try {
            return new FileInputStream(file(path));
        } catch (FileNotFoundException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void delete(String path) {
        delete(file(path));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    @Override
    public void mkdir(String path) {
        file(path).mkdirs();
    }

    @Override
    public void copyFromLocal(String src, String dst) {
        File source = new File(src);
        try {
            Files.copy(source.toPath(), new File(file(dst), source.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * A file URI naming the folder, without a trailing slash, so prefix + "/" + path is the file's URI.
     */
    @Override
    public String getFileSystemPrefix() {
        return "file://" + root.toURI().getRawPath().replaceAll("/$", "");
    }
}
