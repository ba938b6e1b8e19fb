/*
 * Abstract base for jobs that run through a Livy endpoint: it holds the upload and submission
 * settings a subclass needs, plus the outcome of the last run. A subclass fills returnCode and log
 * while running, and getReturnCode and getJobLog read them back; before that, Java defaults make
 * them 0 and null.
 */
package org.talend.bigdata.launcher.livy;

import com.microsoft.azure.storage.StorageException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.util.List;
import java.util.Map;

import org.talend.bigdata.launcher.Job;
import org.talend.bigdata.launcher.fs.FileSystem;

public abstract class LivyJob extends Job {

    protected FileSystem mFileSystem;

    protected String mStatusFolder;

    protected String mRemoteFolder;

    protected String mLivyEndpoint;

    protected String mLibjars;

    protected String mUsername;

    protected Map<String, String> mConf;

    protected String mAppName;

    protected String mJarToExecute;

    protected String mClassToExecute;

    protected String mDriverMemory;

    protected String mExecutorMemory;

    protected Integer mDriverCore;

    protected Integer mExecutorCore;

    protected List<String> mArgs;

    protected int returnCode;

    protected StringBuilder log;

    /**
     * Send files to the File System to execute jobs.
     *
     * @return if user sets additional libs in configuration, returns the libs path of remote folder.
     */
    public abstract String sendFiles() throws IOException, InvalidKeyException, URISyntaxException, StorageException;

    /**
     * In SparkJob this uploads the files, submits the batch, polls it to a final state and fills
     * returnCode and log before returning the code.
     */
    public abstract int executeJob() throws Exception;

    public int getReturnCode() {
        return returnCode;
    }

    public StringBuilder getJobLog() {
        return log;
    }

}
