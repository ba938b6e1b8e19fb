/*
 * Uploads a Spark job's jars to Amazon S3, hands their remote URIs to a subclass that submits the
 * job through the Altus command-line tool, then polls that tool until the job leaves the queued,
 * submitting or running state and maps the final status to an exit code. executeJob fixes the
 * order: uploadJars, then execute, which must store the job id in jobId, then waitJobProcessing.
 * jobId and jobDone are shared with cancelJob, which sends a terminate request only while an id is
 * known and the run has not finished. Subclasses fill the protected fields before executeJob is
 * called.
 */
package org.talend.bigdata.launcher.altus;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.talend.bigdata.launcher.Job;

public abstract class AltusJob extends Job {
	private static Logger ALTUS_LOG = Logger.getLogger(AltusJob.class);
    protected String talendJobName;
    protected String clusterName;
    protected boolean setCredentials = false;
    protected String accessKey;
    protected String secretKey;
    protected String s3AccessKey;
    protected String s3SecretKey;
    protected String s3Region;
    protected String bucketName;
    /**
     * Used as an S3 key prefix inside bucketName and joined directly to each file name, so it
     * needs a trailing "/" to act as a folder.
     */
    protected String jarsBucket;
    protected String pathToAltusCLI;
	/**
	 * Comma-separated local paths of library jars; empty or null means no library uploads.
	 */
	protected String libJars;
    protected Map<String, String> conf;
    protected String jarToExecute;
    protected String mainClass;
	protected List<String> args;
    protected int returnCode;
    protected String jobLogUrl;
    /**
     * Reset when executeJob starts and set once its result is known; cancelJob reads it to skip
     * cancelling a finished run.
     */
    protected boolean jobDone = false;
    /**
     * Set by the subclass from submit output; while it is null, executeJob skips polling and
     * cancelJob sends nothing.
     */
    protected String jobId;
    
	public StringBuilder getJobLog(){
		StringBuilder sb = new StringBuilder();
		return sb;
	}
	
	abstract protected void execute(List<String> jarsFileUris) throws IOException, GeneralSecurityException;
	
	public int getReturnCode() {
		return returnCode;
	}

	public void setReturnCode(int returnCode) {
		this.returnCode = returnCode;
	}
        
    public void setJobLogUrl(String jobLogUrl) {
		this.jobLogUrl = jobLogUrl;
	}
	
	/**
	 * Runs "<cli> dataeng terminate-job --job-id <id>" only when a job id exists and executeJob
	 * has not finished; otherwise it only logs. The tool's standard output is logged at info, and
	 * its error output is logged as an error only when standard output is empty.
	 */
	@Override
	public void cancelJob() throws Exception {
		if(jobDone) {
			ALTUS_LOG.info("No need to send a job cancel request for " + getTalendJobName());
		}
		else if(jobId == null) {
			ALTUS_LOG.info("Do not have Altus job need to be cancelled for " + getTalendJobName());
		}
		else {
	    	ALTUS_LOG.info("Sending cancel request for job " + getTalendJobName());  
	    	Process process = Runtime.getRuntime().exec(new String[] { pathToAltusCLI, "dataeng", "terminate-job", "--job-id", jobId});  
	        BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
	        BufferedReader stdError = new BufferedReader(new InputStreamReader(process.getErrorStream()));
	        String jobLog = AltusJobUtil.readStdBufferedReader(stdInput);
	        if (jobLog.length() > 0) {
	        	ALTUS_LOG.info(jobLog);           
	        } else {	       
	        	ALTUS_LOG.error(AltusJobUtil.readStdBufferedReader(stdError));
	        }
	        stdInput.close();
	        stdError.close();
		}
	}
	
	/**
	 * Returns 0 only when the final status is COMPLETED or TERMINATED, 1 otherwise, including when
	 * execute found no job id. Exceptions from upload or execute propagate and leave jobDone
	 * false.
	 */
	public int executeJob() throws Exception{
    	jobDone = false;
		// Uploading first gives execute the remote URIs, with the job jar at index 0.
		execute(uploadJars());
		// if we cannot find the jobId in the output, then we
		// cannot know the job status, just return 1
		if (jobId == null ) {
			jobDone = true;
			return 1;
		}else {
			String finalJobStatus = waitJobProcessing();
			setReturnCode(AltusJobUtil.convertToReturnCode(finalJobStatus));		
			jobDone = true;
			return getReturnCode();
		}
	}
	
	/**
	 * Starting from QUEUED makes the loop run at least once. Each pass sleeps 5 seconds, then asks
	 * the tool for the status; any other status ends it, including the ERROR that
	 * retrieveJobStatus returns on unreadable output. QUEUED, then RUNNING, then COMPLETED takes
	 * three polls and at least 15 seconds. There is no time limit.
	 */
	protected String waitJobProcessing() throws InterruptedException, IOException, GeneralSecurityException {
        String status = AltusJobUtil.STATUS_JOB_QUEUED;
        while (AltusJobUtil.STATUS_JOB_QUEUED.equals(status) || AltusJobUtil.STATUS_JOB_SUBMITTING.equals(status)
                || AltusJobUtil.STATUS_JOB_RUNNING.equals(status)) {           
            Thread.sleep(5000);          
            status = AltusJobUtil.retrieveJobStatus(jobId, pathToAltusCLI);
        }
        return status;
    }
	   
    /**
     * upload Spark job and external jars before job submitting 
     * return a list of remote file uris  
     */
    public List<String> uploadJars() {
    	ALTUS_LOG.info("Starting to upload dependencies into " + jarsBucket);
    	List<String> jarFileUris = new ArrayList<String>();
		// The S3 client uses the separate S3 key pair and region, not the Altus accessKey and
		// secretKey.
		BasicAWSCredentials awsCredentials = new BasicAWSCredentials(s3AccessKey, s3SecretKey);
		AWSStaticCredentialsProvider awsCredentialsProvider = new AWSStaticCredentialsProvider(awsCredentials);
		AmazonS3 amazonS3 = AmazonS3ClientBuilder.standard().withCredentials(awsCredentialsProvider).withRegion(s3Region).build();
		
		try {
			jarFileUris.add(uploadJobJar(amazonS3, bucketName, jarsBucket));
			jarFileUris.addAll(uploadExternalJars(amazonS3, bucketName, jarsBucket));
		} finally {
			amazonS3.shutdown();
		}
		ALTUS_LOG.info("Finish uploading dependencies into " + jarsBucket);
		return jarFileUris;	
    }
    
    private String uploadJar(AmazonS3 amazonS3, String bucketName, String jarFolderPath, File localLibJarPath, boolean override) {
		String libName = localLibJarPath.getName();
		String remoteFilePath = "s3a://" + bucketName + "/" + jarFolderPath + libName;
		ListObjectsV2Result objectListing = amazonS3.listObjectsV2(bucketName, jarFolderPath + libName);
		if (objectListing != null && !objectListing.getObjectSummaries().isEmpty() && !override) {
		    ALTUS_LOG.debug(libName + " already exists on " + remoteFilePath + ". No need to upload it again.");
		} else {
            ALTUS_LOG.debug("Adding jar " + localLibJarPath.getAbsolutePath() + " into " + remoteFilePath);
		    try {
				amazonS3.putObject(new PutObjectRequest(bucketName, jarFolderPath + libName, localLibJarPath));
                ALTUS_LOG.debug(localLibJarPath.getAbsolutePath() + " has been uploaded to " + remoteFilePath) ;
		    } catch (Exception e) {
		    	throw new RuntimeException("Failed to upload " + libName + " to Amazon S3.", e);
		    }
		}
		return remoteFilePath;
    }
    
    /**
     * - Upload other jars (external dependencies except the Job Jar) needed by the job
     * - return a list of remote file uris
     * 
     * @param amazonS3
     * @param bucketName
     * @param jarFolderPath
     * @return
     */
    protected List<String> uploadExternalJars(AmazonS3 amazonS3, String bucketName, String jarFolderPath) {
    	List<String> jarFileUris = new ArrayList<String>();
		if (StringUtils.isNotEmpty(libJars)) {
		    // Paths are not trimmed, and the -1 limit keeps trailing empty entries, so each piece,
		    // empty or not, reaches uploadJar.
		    for (String libJarPath : libJars.split(",", -1)) {
		    	// With override false, a library jar already in the folder is reused rather than
		    	// uploaded again.
		    	jarFileUris.add(uploadJar(amazonS3, bucketName, jarFolderPath, new File(libJarPath), false));
		    }				
		} else {
            ALTUS_LOG.info("No jars or external dependencies need to be uploaded on Amazon S3.");
		}
		return jarFileUris;
    }
    
    /**
     * upload the Spark Job jar file, it may override the jar which has same name
     * @param amazonS3
     * @param bucketName
     * @param jarFolderPath
     * @return
     */
    private String uploadJobJar(AmazonS3 amazonS3, String bucketName, String jarFolderPath) {
		// A null or empty job jar path fails before anything is uploaded.
		if (StringUtils.isEmpty(jarToExecute)) {
		    throw new RuntimeException("Job jar has not been provided.");
		}		
		// Override is true so a rebuilt job jar replaces the remote copy with the same name.
		return uploadJar(amazonS3, bucketName, jarFolderPath, new File(jarToExecute), true);
    }
    
	public String getTalendJobName() {
		return talendJobName;
	}
}
