package org.talend.bigdata.launcher.google.dataproc;

import com.google.api.services.dataproc.Dataproc;
import com.google.api.services.dataproc.model.CancelJobRequest;
import com.google.cloud.Page;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.Bucket;
import com.google.cloud.storage.Storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.simple.parser.ParseException;
import org.talend.bigdata.launcher.Job;

public abstract class GoogleDataprocJob extends Job {

    private static Logger DATAPROC_LOG = Logger.getLogger(GoogleDataprocJob.class);

    // Used as the Dataproc job id
    protected String talendJobName;

    protected String clusterName;

    /**
     * The Google Cloud project id.
     */
    protected String projectId;

    /**
     * The region where the cluster is deployed.
     */
    protected String region;

    /**
     * Google storage URI on which all the job jars/dependencies will be copied.
     */
    protected String jarsBucket;

    /**
     * The Service Account Credentials file path.
     */
    protected String serviceAccountCredentialsPath;

    /**
     * Comma separated paths of the libraries to be uploaded to Google Storage
     */
    protected String libJars;

    /**
     * Map of configuration to apply
     */
    protected Map<String, String> conf;

    /**
     * Local path of the job jar; uploadJobJar throws if it is empty and otherwise always
     * re-uploads it, replacing any blob with the same name.
     */
    protected String jarToExecute;

    protected String mainClass;

    protected List<String> args;

    /**
     * Set by executeJob from the final Dataproc status through
     * DataprocJobUtil.convertToReturnCode.
     */
    protected int returnCode;

    protected String jobLogUrl;

    /**
     * Created on first use by getStorage and reused for all later uploads and log reads.
     */
    private Storage storage;

    /**
     * False while executeJob runs and true once it has the final status, so cancelJob sends a
     * request only for a job that may still be running.
     */
    protected boolean jobDone = false;

    /**
     * Retrieves the job log from Google Storage.
     */
    public StringBuilder getJobLog() {
        StringBuilder sb = new StringBuilder();
        // Group 1 is the bucket name and group 2 is used as a name prefix, so every blob whose
        // name starts with that path is appended, each after a "Scanning file" header line; if the
        // URI does not match, the result is empty.
        Matcher m = DataprocJobUtil.GS_URI_PATTERN.matcher(jobLogUrl);
        if (m.find()) {
            Bucket bucket = getStorage().get(m.group(1));
            Page<Blob> bList = bucket.list(Storage.BlobListOption.prefix(m.group(2)));
            Iterator<Blob> it = bList.iterateAll();
            while (it.hasNext()) {
                Blob blob = it.next();
                sb.append("Scanning file: " + blob.getName() + System.getProperty("line.separator"));
                // The blob bytes are decoded with the platform default charset.
                sb.append(new String(blob.getContent()));
            }
        }

        return sb;
    }

    /**
     * Receives the uploaded URIs with the job jar first and the library jars after it in libJars
     * order; the wait loop then polls the job by talendJobName.
     */
    protected abstract com.google.api.services.dataproc.model.Job execute(List<String> jarUris) throws IOException, GeneralSecurityException;

    public int getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(int r) {
        returnCode = r;
    }

    public void setJobLogUrl(String logUrl) {
        jobLogUrl = logUrl;
    }

    /**
     * Any failure while building the client is rethrown as a RuntimeException, so callers need not
     * declare checked exceptions.
     */
    public Storage getStorage() {
        if (storage == null) {
            try {
                storage = DataprocDriver.createStorageService(serviceAccountCredentialsPath, projectId);
            } catch (Exception e) {
                throw new RuntimeException("Failed to create Google Storage client.", e);
            }
        }

        return storage;
    }

    /**
     * Sends a job cancel request to Google Dataproc.
     */
    public void cancelJob() throws Exception {
        if (jobDone) {
            DATAPROC_LOG.info("No need to send a job cancel request for " + getTalendJobName());
            return;
        }
        DATAPROC_LOG.info("Sending cancel request for job " + getTalendJobName());
        // Each cancel call builds a fresh Dataproc client from the credentials file.
        Dataproc dataproc = DataprocDriver.createDataprocClient(getTalendJobName(), serviceAccountCredentialsPath);

        Dataproc.Projects.Regions.Jobs.Cancel request = dataproc.projects().regions().jobs().cancel(projectId, region,
                getTalendJobName(), new CancelJobRequest());
        request.execute();
    }

    public int executeJob() throws Exception {
        // Reset first, so a cancelJob call made while this run is in progress sends a cancel
        // request.
        jobDone = false;
        // Uploads finish before submission, and an upload failure throws before any job is
        // created.
        com.google.api.services.dataproc.model.Job job = execute(uploadJars());
        com.google.api.services.dataproc.model.Job finalJob = wait(job);

        setReturnCode(DataprocJobUtil.convertToReturnCode(finalJob.getStatus()));
        setJobLogUrl(retrieveLogUri(finalJob));

        jobDone = true;
        return getReturnCode();
    }

    /**
     * Checks the status before sleeping, so a job that is already done returns at once. Otherwise
     * it sleeps 2000 ms and fetches a fresh copy, and keeps going until isJobDone accepts the
     * status.
     */
    private com.google.api.services.dataproc.model.Job wait(com.google.api.services.dataproc.model.Job job) throws InterruptedException, IOException, GeneralSecurityException {
        com.google.api.services.dataproc.model.Job newestJob = job;
        Dataproc dataproc = DataprocDriver.createDataprocClient(getTalendJobName(), serviceAccountCredentialsPath);
        while (!DataprocJobUtil.isJobDone(newestJob.getStatus())) {
            Thread.sleep(2000);
            newestJob = dataproc.projects().regions().jobs()
                    .get(projectId, region, getTalendJobName()).execute();
        }
        return newestJob;
    }

    private String retrieveLogUri(com.google.api.services.dataproc.model.Job finalJob) throws ParseException, IOException, GeneralSecurityException {
        return finalJob.getDriverOutputResourceUri();
    }

    public List<String> uploadJars() {
        DATAPROC_LOG.info("Starting to upload dependencies into " + jarsBucket);

        Matcher matcher = DataprocJobUtil.GS_URI_PATTERN.matcher(jarsBucket);
        if (matcher.find()) {
            List<String> jarFileUris = new ArrayList<String>();
            String bucketName = matcher.group(1);
            String gsJarFolderPath = matcher.group(2);

            Bucket bucket = getStorage().get(bucketName);
            if (bucket == null) {
                throw new RuntimeException("Bucket " + bucketName + " cannot be found or cannot be read. Please check the Google Storage URI you provided : " + jarsBucket);
            }
            jarFileUris.add(uploadJobJar(bucket, gsJarFolderPath));
            jarFileUris.addAll(uploadExternalJars(bucket, gsJarFolderPath));

            DATAPROC_LOG.info("Finish uploading dependencies into " + jarsBucket);
            return jarFileUris;

        } else {
            throw new RuntimeException(jarsBucket + " is not a valid Google Storage URI (gs://bucket/folder)");
        }
    }

    private String uploadJar(Bucket bucket, String gsJarFolderPath, File localLibJarFile, boolean override) {
        // The folder path and file name are joined with exactly one slash: "deps" and "deps/" both
        // give "deps/job.jar" for job.jar.
        String jarFileBlobId = gsJarFolderPath + (gsJarFolderPath.endsWith("/") ? "" : "/") + localLibJarFile.getName();
        Blob jarFileBlob = bucket.get(jarFileBlobId);

        String gsJarUri;
        // Library jars already present under the same name are reused without comparing contents;
        // only an override (the job jar) forces a new upload.
        if (jarFileBlob == null || override) {
            // try-with-resources closes the local file stream whether or not the upload succeeds.
            try (FileInputStream jarFileStream = new FileInputStream(localLibJarFile)) {
                jarFileBlob = bucket.create(jarFileBlobId, jarFileStream);
                gsJarUri = DataprocJobUtil.getGoogleStorageUri(jarFileBlob);
                DATAPROC_LOG.debug(localLibJarFile.getName() + " has been uploaded to " + gsJarUri);
            } catch (Exception e) {
                throw new RuntimeException("Failed to upload " + localLibJarFile.getAbsolutePath() + " to Google Storage.", e);
            }

        } else {
            gsJarUri = DataprocJobUtil.getGoogleStorageUri(jarFileBlob);
            DATAPROC_LOG.debug(localLibJarFile.getName() + " already exists on " + gsJarUri + ". No need to upload it again.");
        }

        return gsJarUri;
    }

    protected List<String> uploadExternalJars(Bucket bucket, String gsJarFolderPath) {
        List<String> jarFileUris = new ArrayList<>();
        if (StringUtils.isNotEmpty(libJars)) {
            // Entries are used as given, without trimming, and the -1 limit keeps trailing empty
            // entries as well.
            for (String libJarPath : libJars.split(",", -1)) {
                jarFileUris.add(uploadJar(bucket, gsJarFolderPath, new File(libJarPath), false));
            }
        } else {
            DATAPROC_LOG.info("No jars or external dependencies need to be uploaded on Google Storage.");
        }

        return jarFileUris;
    }

    private String uploadJobJar(Bucket bucket, String gsJarFolderPath) {
        if (StringUtils.isEmpty(jarToExecute)) {
            throw new RuntimeException("Job jar has not been provided.");
        } else {
            return uploadJar(bucket, gsJarFolderPath, new File(jarToExecute), true);
        }
    }

    public String getTalendJobName() {
        return talendJobName;
    }
}
