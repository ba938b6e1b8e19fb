package org.talend.bigdata.launcher.webhcat;

import com.microsoft.azure.storage.StorageException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.util.List;

import org.apache.cxf.helpers.IOUtils;
import org.talend.bigdata.launcher.Job;
import org.talend.bigdata.launcher.fs.FileSystem;
import org.talend.bigdata.launcher.security.Credentials;

/**
 * Base for WebHCat-launched jobs: a subclass uploads files with sendFiles and submits with callWS;
 * executeJob then waits for WebHCat to write the exit code into the status folder.
 */
public abstract class WebHCatJob extends Job {

    protected FileSystem mFileSystem;

    protected String mWebhcatEndpoint;

    protected String mUsername;

    protected String mRemoteFolder;

    protected String mStatusFolder;

    protected String mLibjars;

    protected List<String> mArgs;

    protected int returnCode;

    /**
     * Null until executeJob completes.
     */
    protected StringBuilder log;

    /**
     * Submits the job and returns the HTTP status of the submission.
     */
    public abstract int callWS(String libjars);

    /**
     * Send files to the File System to execute jobs.
     *
     * @return if user sets additional libs in configuration, returns the libs path of remote folder.
     */
    public abstract String sendFiles() throws IOException, InvalidKeyException, URISyntaxException, StorageException;

    /**
     * Returns the job's exit status: 0 for success, non-zero otherwise.
     */
    public int executeJob() throws Exception {
        callWS(sendFiles());
        String exitFile = mStatusFolder + "/exit";
        // WebHCat writes the exit file once the job has ended, beside its stdout and stderr.
        while (!mFileSystem.exists(exitFile)) {
            Thread.sleep(2000L); // sleep 2 sec
        }
        returnCode = Integer.parseInt(read(exitFile).trim());
        log = new StringBuilder(read(mStatusFolder + "/stdout")).append(read(mStatusFolder + "/stderr"));
        return getReturnCode();
    }

    private String read(String path) throws IOException {
        InputStream in = mFileSystem.open(path);
        try {
            return IOUtils.toString(in);
        } finally {
            in.close();
        }
    }

    public int getReturnCode() {
        return returnCode;
    }

    public StringBuilder getJobLog() {
        return log;
    }

    public void setCredentials(Credentials credentials) {
        this.mCredentials = credentials;
    }

    public void setWebhcatEndpoint(String endpoint) {
        this.mWebhcatEndpoint = endpoint;
    }

    public void setUsername(String username) {
        this.mUsername = username;
    }

    public void setRemoteFolder(String remoteFolder) {
        this.mRemoteFolder = remoteFolder;
    }

    public void setStatusFolder(String statusFolder) {
        this.mStatusFolder = statusFolder;
    }

    public void setLibjars(String libjars) {
        this.mLibjars = libjars;
    }

    public void setArgs(List<String> args) {
        this.mArgs = args;
    }

}
