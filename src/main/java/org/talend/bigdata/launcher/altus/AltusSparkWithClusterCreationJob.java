/*
 * Creates a cluster with a queued Spark job by running the Altus command-line tool as child
 * processes, then polls that cluster until monitoring can stop. The Builder collects settings, and
 * build() passes them to the private constructor, which fills this class's fields and inherited
 * ones. execute runs connect, builds the job argument, launches creation through getProcess, and
 * parses clusterId and jobId from the JSON output. waitJobProcessing needs both values to poll,
 * and cancelJob needs clusterId to request deletion.
 */
package org.talend.bigdata.launcher.altus;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class AltusSparkWithClusterCreationJob extends AltusJob {

	private static Logger SPARK_LOG = Logger.getLogger(AltusSparkWithClusterCreationJob.class);

	private String environmentName;

	private String cloudProvider;

	/**
	 * Drives three behaviours: the termination condition passed at creation, whether cancelJob
	 * deletes the cluster, and whether waitJobProcessing reports the cluster or the job status.
	 */
	private boolean deleteAfterExecution = false;
	
	/**
	 * When true, getProcess passes customJson through --cli-input-json and omits the SSH key,
	 * instance type, worker count, manager credentials and termination condition.
	 */
	private boolean useCustomJson = false;

	private String customJson;
	
	private String instanceType;

	/**
	 * Passed verbatim as the --workers-group-size value, so it must already be the text the tool
	 * expects.
	 */
	private String workderNode;

	/**
	 * A file path, not key material: getProcess reads the file and sends its contents.
	 */
	private String sshPrivateKey;

	private String clouderaManagerUsername;

	private String clouderaManagerPassword;
	
	/**
	 * Stays null until execute finds a "clusterName" entry in the creation output; cancelJob and
	 * the polling loop both depend on it.
	 */
	private String clusterId;

	/**
	 * Captures the value of the first "status": "..." pair, with exactly one space after the
	 * colon; for example, `"status": "X"` yields group 1 = X.
	 */
	private Pattern statusPattern = Pattern.compile("\\\"status\\\": \\\"([^\\\"]+)\\\"");

	/**
	 * Private so instances come only from Builder.build(); most assigned fields such as
	 * talendJobName, accessKey and pathToAltusCLI are inherited from AltusJob.
	 */
	private AltusSparkWithClusterCreationJob(String talendJobName, String clusterName, String environmentName, String cloudProvider, boolean deleteAfterExecution,
			boolean setCredentials, String accessKey, String secretKey, String s3AccessKey, String s3SecretKey, String s3Region, String bucketName,
			String jarsBucket, boolean useCustomJson, String customJson, String instanceType, String workderNode, String sshPrivateKey, String clouderaManagerUsername, String clouderaManagerPassword,
			String pathToAltusCLI, Map<String, String> conf, String mainClass, String jarToExecute, String libJars, List<String> args, String logLevel) {

		this.talendJobName = talendJobName;
		this.clusterName = clusterName;
		this.environmentName = environmentName;
		this.cloudProvider = cloudProvider;
		this.deleteAfterExecution = deleteAfterExecution;
		this.setCredentials = setCredentials;
		this.accessKey = accessKey;
		this.secretKey = secretKey;
		this.s3AccessKey = s3AccessKey;
		this.s3SecretKey = s3SecretKey;
		this.s3Region = s3Region;
		this.bucketName = bucketName;
		this.jarsBucket = jarsBucket;
		this.useCustomJson = useCustomJson;
		this.customJson = customJson;
		this.instanceType = instanceType;
		this.workderNode = workderNode;
		this.sshPrivateKey = sshPrivateKey;
		this.clouderaManagerUsername = clouderaManagerUsername;
		this.clouderaManagerPassword = clouderaManagerPassword;
		this.pathToAltusCLI = pathToAltusCLI;
		this.conf = conf;
		this.mainClass = mainClass;
		this.jarToExecute = jarToExecute;
		this.libJars = libJars;
		this.args = args;
		if (!StringUtils.isEmpty(logLevel)) {
		}
	}

	@Override
	public void cancelJob() throws Exception {
		
		// The parent cancellation runs first, and the cluster is deleted afterwards only when the
		// job is unfinished and the cluster was set to be removed.
		super.cancelJob();
		if(!jobDone && deleteAfterExecution) {
			if(this.clusterId == null) {
				SPARK_LOG.info("Do not have Altus cluster need to be cancelled for " + getTalendJobName());
				return;
			}
			SPARK_LOG.info("Sending cancel request for cluster " + getTalendJobName());

			// The cluster name parsed at creation is the identifier passed to --cluster-name here.
			Process process = Runtime.getRuntime().exec(new String[] {this.pathToAltusCLI ,"dataeng", "delete-cluster", "--cluster-name", this.clusterId});

			BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));

			BufferedReader stdError = new BufferedReader(new InputStreamReader(process.getErrorStream()));

			String jobLog = AltusJobUtil.readStdBufferedReader(stdInput);
			// Stderr is logged only when stdout is empty, so an error printed alongside normal
			// output is not shown.
			if (jobLog.length() > 0) {
				SPARK_LOG.info(jobLog);
			} else {
				SPARK_LOG.error(AltusJobUtil.readStdBufferedReader(stdError));
			}

			stdInput.close();
			stdError.close();
		} else {
			SPARK_LOG.info("No need to send a cluster cancel request for " + getTalendJobName());
		}
	}

	/**
	 * Only acts when setCredentials is true; an IOException from the process is logged and does
	 * not stop execute.
	 */
	public void connect() {
		if (this.setCredentials) {
			try {
				//Set Altus credentials
				Process proc = Runtime.getRuntime().exec(new String[] {this.pathToAltusCLI, "configure"});
				BufferedReader stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()));
				BufferedReader stdError = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
				BufferedWriter stdOutput = new BufferedWriter(new OutputStreamWriter(proc.getOutputStream()));
				String secretKeyValue = "";
				// secretKey holds a file path here; each line read is joined with a literal
				// backslash-n pair rather than a real newline, so the key goes through as one
				// input line.
				if (this.secretKey != null) {
					try {
						String sCurrentLine;
						BufferedReader br = new BufferedReader(new FileReader(this.secretKey));
						while ((sCurrentLine = br.readLine()) != null) {
							// Example: a file with lines "a" and "b" builds a, \, n, b, \, n, and
							// the step below trims it to the four characters a, \, n, b.
							secretKeyValue += sCurrentLine + "\\n";
						}
						br.close();
					} catch (IOException e) {
						SPARK_LOG.error(e);
					}
				}
				stdOutput.write(this.accessKey);
				stdOutput.newLine();
				// Drop the trailing escaped line break
				stdOutput.write(secretKeyValue.length() >= 2 ? secretKeyValue.substring(0, secretKeyValue.length() - 2) : secretKeyValue);
				stdOutput.newLine();

				stdOutput.flush();

				// Closing stdin tells the tool that input has ended, so the reads that follow can
				// reach end of stream.
				stdOutput.close();
				String jobLog = AltusJobUtil.readStdBufferedReader(stdInput);
				if (jobLog.length() > 0) {
					SPARK_LOG.info(jobLog);
				} else {
					SPARK_LOG.error(AltusJobUtil.readStdBufferedReader(stdError));
				}
				System.out.println(AltusJobUtil.readStdBufferedReader(stdError));
				stdInput.close();
				stdError.close();
			} catch (IOException e) {
				SPARK_LOG.error("Cannot set Altus credentials:");
				SPARK_LOG.error(e);
			}
		}
	}

	/**
	 * The logged command and the argument array are built separately, so a change to one must be
	 * mirrored in the other; the array form keeps each value, spaces included, as a single
	 * argument with no shell parsing.
	 */
	private Process getProcess(String jobArgument) throws IOException {

		SPARK_LOG.debug("Executing command line:");
		if(this.useCustomJson) {
			SPARK_LOG.info(this.pathToAltusCLI + "dataeng "  + " create-aws-cluster --cluster-name " + this.clusterName
					+ " --cdh-version CDH511 --ssh-private-key <Retrieve from + " + this.sshPrivateKey + ">" + "  --instance-type " + this.instanceType
					+ " --service-type Spark --environment-name " + this.environmentName 
					+ " --job-submission-group-name " + this.talendJobName 
					+ " --cli-input-json " + this.customJson
					+ " --jobs [" + jobArgument + "]");
			// In this branch the cluster shape and credentials come from the custom JSON instead
			// of separate flags.
			return Runtime.getRuntime().exec(new String[] { this.pathToAltusCLI ,"dataeng", "create-aws-cluster", "--cluster-name", this.clusterName
					, "--cdh-version","CDH511"
					, "--service-type","SPARK", "--environment-name", this.environmentName 
					, "--job-submission-group-name", this.talendJobName 
					, "--cli-input-json", this.customJson
					, "--jobs", "[" + jobArgument + "]"});
		} else {
			//retrieve content of ssh key
			String sshKey = "";

			if (this.sshPrivateKey != null) {
				try {
					String sCurrentLine;
					BufferedReader br = new BufferedReader(new FileReader(this.sshPrivateKey));
					while ((sCurrentLine = br.readLine()) != null) {
						sshKey += sCurrentLine + '\n';
					}
					br.close();
				} catch (IOException e) {
					SPARK_LOG.error(e);
				}
			}
			// The password is written as <HIDDEN> and the SSH key only by its path, so the log
			// line carries neither secret.
			SPARK_LOG.info(this.pathToAltusCLI + "dataeng "  + " create-aws-cluster --cluster-name " + this.clusterName
					+ " --cdh-version CDH511 --ssh-private-key <Retrieve from + " + this.sshPrivateKey + ">" + "  --instance-type " + this.instanceType
					+ " --service-type Spark --environment-name " + this.environmentName 
					+ " --job-submission-group-name " + this.talendJobName + " --workers-group-size " + this.workderNode 
					+ " --cloudera-manager-username " + this.clouderaManagerUsername + " --cloudera-manager-password <HIDDEN> "
					+ " --jobs [" + jobArgument + "]"
					+ " --automatic-termination-condition " + (this.deleteAfterExecution?"EMPTY_JOB_QUEUE":"NONE"));

			return Runtime.getRuntime().exec(new String[] { this.pathToAltusCLI ,"dataeng", "create-aws-cluster", "--cluster-name", this.clusterName
					, "--cdh-version","CDH511"
					, "--ssh-private-key", sshKey 
					, "--instance-type", this.instanceType 
					, "--service-type","SPARK", "--environment-name", this.environmentName 
					, "--job-submission-group-name", this.talendJobName 
					, "--workers-group-size", this.workderNode  
					, "--cloudera-manager-username", this.clouderaManagerUsername 
					, "--cloudera-manager-password", this.clouderaManagerPassword 
					, "--jobs", "[" + jobArgument + "]"
					, "--automatic-termination-condition", (this.deleteAfterExecution?"EMPTY_JOB_QUEUE":"NONE")});
		}

	}

	@Override
	protected void execute(List<String> jarsFileUris) throws IOException, GeneralSecurityException {
		// Credentials must be configured before the create command runs, since that command uses
		// them.
		connect();
		String jobArgument = AltusJobUtil.generateJobArgument(this.talendJobName, this.mainClass, jarsFileUris, this.args, this.conf);
		
		Process p = getProcess(jobArgument);

		BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));

		BufferedReader stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()));

		
		String jobLog = AltusJobUtil.readStdBufferedReader(stdInput);
		if (jobLog.length() > 0) {
			// The raw output is masked before logging because the job argument echoed back can
			// contain the Spark conf with AWS keys.
			SPARK_LOG.info(AltusJobUtil.maskAwsAccessSecretKeyInSparkConf(jobLog));
			Matcher clusterNameMatcher = Pattern.compile("\\\"clusterName\\\": \\\"([^\\\"]+)\\\"").matcher(jobLog);
			Matcher crnMatcher = Pattern.compile("\\\"crn\\\": \\\"([^\\\"]+)\\\"").matcher(jobLog);
			// Both fields must be found; otherwise clusterId and jobId stay unset and the later
			// polling and cancel calls have nothing to target.
			if(clusterNameMatcher.find() && crnMatcher.find()) {
				clusterId = clusterNameMatcher.group(1);
				// The job id is not in the creation output, so it is looked up from the returned
				// crn with a second CLI call.
				this.jobId = AltusJobUtil.getJobId(this.pathToAltusCLI, crnMatcher.group(1));
				SPARK_LOG.info("Start pooling information for cluster \"" + clusterId + "\" and job \"" + this.jobId + "\"");
			}
		} else {
			SPARK_LOG.error(AltusJobUtil.readStdBufferedReader(stdError));
		}

		stdInput.close();
		stdError.close();
	}

	@Override
	protected String waitJobProcessing() throws InterruptedException, IOException, GeneralSecurityException {
		// Starting as creating/queued makes the first loop check treat a new cluster as worth
		// monitoring.
		String clusterStatus = AltusJobUtil.STATUS_CLUSTER_CREATING;
		String jobStatus = AltusJobUtil.STATUS_JOB_QUEUED;
		boolean hasTerminated = false;
		while (AltusJobUtil.needToMonitorTheJob(clusterStatus, jobStatus, this.deleteAfterExecution)) {

			// Each poll waits five seconds before querying, including the first.
			Thread.sleep(5000);

			// The cluster name is quoted and wrapped in brackets because --cluster-name takes a
			// list here.
			Process process = Runtime.getRuntime().exec(new String[] {this.pathToAltusCLI ,"dataeng", "list-clusters", "--cluster-name", "["+  AltusJobUtil.wrapEscapeQuote(this.clusterId) + "]"});

			BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));

			BufferedReader stdError = new BufferedReader(new InputStreamReader(process.getErrorStream()));

			String jobLog = AltusJobUtil.readStdBufferedReader(stdInput);
			if (jobLog.length() > 0) {
				SPARK_LOG.debug(jobLog);
				Matcher matcher = this.statusPattern.matcher(jobLog);
				if(matcher.find()) {
					clusterStatus = matcher.group(1);
					// The job status is fetched only on the first terminating poll, since later
					// polls see the same finished job.
					if(AltusJobUtil.STATUS_CLUSTER_TERMINATING.equals(clusterStatus)) {
						SPARK_LOG.info("The processing is finished, the cluster is now going to shut down.");
						if(!hasTerminated) {
							jobStatus = AltusJobUtil.retrieveJobStatus(this.jobId, this.pathToAltusCLI);
							hasTerminated = true;
						}
					} else if(AltusJobUtil.STATUS_CLUSTER_CREATED.equals(clusterStatus)) {
						SPARK_LOG.info("The cluster is created, waiting for the job to be processed.");
						jobStatus = AltusJobUtil.retrieveJobStatus(this.jobId, this.pathToAltusCLI);
					} else if(AltusJobUtil.STATUS_CLUSTER_CREATING.equals(clusterStatus)) {
						SPARK_LOG.info("The cluster is instanciating, please wait.");
					}
				} else {
					// Output with no status pair is treated as a cluster error, which the
					// monitoring check uses to decide whether to stop.
					clusterStatus = AltusJobUtil.STATUS_CLUSTER_ERROR;
				}
			} else {
				// Empty stdout means list-clusters failed; after termination was seen this is
				// expected because the cluster no longer exists.
				String errorJobLog = AltusJobUtil.readStdBufferedReader(stdError);
				if(hasTerminated) {
					SPARK_LOG.info("The cluster was correctly shutdown.");
					SPARK_LOG.debug("Initial API message:");
					SPARK_LOG.debug(errorJobLog);
					clusterStatus = AltusJobUtil.STATUS_CLUSTER_TERMINATED;
				} else {
					SPARK_LOG.error("The cluster was unexpectedly closed.");
					SPARK_LOG.error(errorJobLog);
					clusterStatus = AltusJobUtil.STATUS_CLUSTER_ERROR;
				}

			}
			SPARK_LOG.debug("Cluster status: " + clusterStatus);
			SPARK_LOG.debug("Job status: " + jobStatus);
			SPARK_LOG.debug("Polling again: " + AltusJobUtil.needToMonitorTheJob(clusterStatus, jobStatus, this.deleteAfterExecution));

			stdInput.close();
			stdError.close();		  

		}
		// When the cluster removes itself after a completed job, the final cluster status becomes
		// the result, so the caller learns whether shutdown succeeded; otherwise the job status is
		// returned.
		if(this.deleteAfterExecution && AltusJobUtil.STATUS_JOB_COMPLETED.equals(jobStatus)) {
			return clusterStatus;
		} else {
			return jobStatus;
		}
	}

	// Builder class
	public static class Builder {

		/**
		 * Stored by its setter but not passed on by build().
		 */
		protected String serviceAccountCredentialsPath;

		protected String libJars;

		protected String jarToExecute;

		protected String mainClass;

		protected List<String> args;

		protected Map<String, String> conf;

		protected String talendJobName;

		protected String clusterName;
		
		protected String environmentName;

		protected String cloudProvider;

		protected boolean deleteAfterExecution = false;

		protected boolean setCredentials = false;

		protected String accessKey;

		protected String secretKey;

		protected String s3AccessKey;

		protected String s3SecretKey;

		protected String s3Region;

		protected String bucketName;

		protected String jarsBucket;
		
		protected boolean useCustomJson = false;

		protected String customJson;
		
		protected String instanceType;

		protected String workderNode;

		protected String sshPrivateKey;

		protected String clouderaManagerUsername;

		protected String clouderaManagerPassword;

		protected String pathToAltusCLI;

		protected String logLevel;

		public Builder withJarToExecute(String jarToExecute) {
			this.jarToExecute = jarToExecute;
			return this;
		}

		public Builder withMainClass(String mainClass) {
			this.mainClass = mainClass;
			return this;
		}

		public Builder withLibJars(String libJars) {
			this.libJars = libJars;
			return this;
		}

		public Builder withClusterName(String clusterName) {
			this.clusterName = clusterName;
			return this;
		}
		
		public Builder withEnvironmentName(String environmentName) {
			this.environmentName = environmentName;
			return this;
		}

		public Builder withCloudProvider(String cloudProvider) {
			this.cloudProvider = cloudProvider;
			return this;
		}

		public Builder withDeleteAfterExecution(boolean deleteAfterExecution) {
			this.deleteAfterExecution = deleteAfterExecution;
			return this;
		}

		public Builder withTalendJobName(String talendJobName) {
			this.talendJobName = talendJobName;
			return this;
		}

		public Builder setCredentials(boolean setCredentials) {
			this.setCredentials = setCredentials;
			return this;
		}

		public Builder withAccessKey(String accessKey) {
			this.accessKey = accessKey;
			return this;
		}

		public Builder withSecretKey(String secretKey) {
			// Throws NullPointerException on null; real newlines become the literal two-character
			// sequence backslash-n.
			this.secretKey = secretKey.replace("\n", "\\n");
			return this;
		}

		public Builder withS3AccessKey(String s3AccessKey) {
			this.s3AccessKey = s3AccessKey;
			return this;
		}

		public Builder withS3SecretKey(String s3SecretKey) {
			this.s3SecretKey = s3SecretKey;
			return this;
		}

		public Builder withS3Region(String s3Region) {
			this.s3Region = s3Region;
			return this;
		}

		public Builder withBucketName(String bucketName) {
			this.bucketName = bucketName;
			return this;
		}

		public Builder withJarsBucket(String jarsBucket) {
			// Ensures a trailing slash, so "bucket/jars" becomes "bucket/jars/" and "bucket/jars/"
			// is left unchanged; a null argument throws NullPointerException.
			this.jarsBucket = jarsBucket + (jarsBucket.endsWith("/") ? "" : "/");
			return this;
		}
		
		public Builder withUseCustomJson(boolean useCustomJson) {
			this.useCustomJson = useCustomJson;
			return this;
		}

		public Builder withCustomJson(String customJson) {
			this.customJson = customJson;
			return this;
		}

		public Builder withInstanceType(String instanceType) {
			this.instanceType = instanceType;
			return this;
		}

		public Builder withWorkderNode(String workderNode) {
			this.workderNode = workderNode;
			return this;
		}

		public Builder withSshPrivateKey(String sshPrivateKey) {
			this.sshPrivateKey = sshPrivateKey;
			return this;
		}

		public Builder withClouderaManagerUsername(String clouderaManagerUsername) {
			this.clouderaManagerUsername = clouderaManagerUsername;
			return this;
		}

		public Builder withClouderaManagerPassword(String clouderaManagerPassword) {
			this.clouderaManagerPassword = clouderaManagerPassword;
			return this;
		}

		public Builder withPathToAltusCLI(String pathToAltusCLI) {
			this.pathToAltusCLI = pathToAltusCLI;
			return this;
		}

		public Builder withConf(Map<String, String> conf) {
			this.conf = conf;
			return this;
		}

		public Builder withArgs(List<String> args) {
			this.args = args;
			return this;
		}

		public Builder withServiceAccountCredentialsPath(String serviceAccountCredentialsPath) {
			this.serviceAccountCredentialsPath = serviceAccountCredentialsPath;
			return this;
		}

		public Builder withLogLevel(String logLevel) {
			this.logLevel = logLevel;
			return this;
		}

		/**
		 * Each call creates a new job from the builder's current values; the builder can be
		 * changed and reused afterwards.
		 */
		public AltusSparkWithClusterCreationJob build() {
			return new AltusSparkWithClusterCreationJob(this.talendJobName, this.clusterName, this.environmentName, this.cloudProvider, this.deleteAfterExecution,
					this.setCredentials, this.accessKey, this.secretKey, this.s3AccessKey, this.s3SecretKey, this.s3Region, this.bucketName, this.jarsBucket,
					this.useCustomJson, this.customJson, this.instanceType, this.workderNode, this.sshPrivateKey, this.clouderaManagerUsername, this.clouderaManagerPassword, this.pathToAltusCLI, this.conf, this.mainClass,
					this.jarToExecute, this.libJars, this.args, this.logLevel);
		}
	}
}
