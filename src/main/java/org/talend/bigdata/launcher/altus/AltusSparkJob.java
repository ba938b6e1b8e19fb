/*
 * The Spark form of the Altus job. A Builder collects settings and build hands them to a private
 * constructor. execute, called by executeJob after the uploads, optionally runs "altus configure"
 * with credentials, then builds the --jobs argument and runs "dataeng submit-jobs" on the named
 * cluster. The job id is parsed from the submit output into the inherited jobId so polling can
 * follow. The Altus private key is read from a file path, and the logged command line passes
 * through the AWS key mask.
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

public class AltusSparkJob extends AltusJob {
	private static Logger SPARK_LOG = Logger.getLogger(AltusSparkJob.class);

	/**
	 * Reached only through Builder.build. No value is checked here, so missing settings fail
	 * later, for example an empty jar path at upload.
	 */
	private AltusSparkJob(String talendJobName, String clusterName, boolean setCredentials, String accessKey, String secretKey,
			String s3AccessKey, String s3SecretKey, String s3Region, String bucketName, String jarsBucket,
			String pathToAltusCLI, Map<String, String> conf, String mainClass, String jarToExecute, String libJars, 
			List<String> args, String logLevel) {
		this.talendJobName = talendJobName;
		this.clusterName = clusterName;
		this.setCredentials = setCredentials;
		this.accessKey = accessKey;
		this.secretKey = secretKey;
		this.s3AccessKey = s3AccessKey;
		this.s3SecretKey = s3SecretKey;
		this.s3Region = s3Region;
		this.bucketName = bucketName;
		this.jarsBucket = jarsBucket;
		this.pathToAltusCLI = pathToAltusCLI;
		this.conf = conf;
		this.mainClass = mainClass;
		this.jarToExecute = jarToExecute;
		this.libJars = libJars;
		this.args = args;
		// the log level is not passed on to the job
		if (StringUtils.isNotEmpty(logLevel)) {
		}
	}
	
	/**
	 * Does nothing unless setCredentials is true. It then writes two lines to the configure
	 * command's input: the access key and the private key content. IOExceptions are logged, not
	 * thrown, so execute goes on to submit even if configuration failed.
	 */
	private void connect() {
		if (this.setCredentials) {
			try {
				Process proc = Runtime.getRuntime().exec(new String[] { this.pathToAltusCLI, "configure" });
				BufferedReader stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()));
				BufferedReader stdError = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
				BufferedWriter stdOutput = new BufferedWriter(new OutputStreamWriter(proc.getOutputStream()));

				// this.secretKey is the private key file path
				String secretKeyValue = "";
				// read the private key file, joining its lines with a literal \n
				if(this.secretKey != null) {			
            		try{
                		// A missing or unreadable key file is only logged, and the empty value is
                		// sent.
                		BufferedReader br = new BufferedReader(new FileReader(this.secretKey));
                		String sCurrentLine;
                		while ((sCurrentLine = br.readLine()) != null) {
                    		secretKeyValue += (sCurrentLine + "\\n");
                		}
                		br.close();
                	} catch (IOException e){
                		SPARK_LOG.error(e);
                	}
				}
				stdOutput.write(this.accessKey);
				stdOutput.newLine();
				// Removes the two characters of the final literal \n, so A\nB\n becomes A\nB; an empty
				// value is written as it is.
				stdOutput.write(secretKeyValue.length() >= 2 ? secretKeyValue.substring(0, secretKeyValue.length() - 2) : secretKeyValue);
				stdOutput.newLine();
				stdOutput.flush();
				// Closing the input marks its end for the configure command before its output is
				// read.
				stdOutput.close();
				StringBuilder submitJobLog = new StringBuilder();
                String s = null;
                while ((s = stdInput.readLine()) != null) {
                	submitJobLog.append(s).append("\n");
                }
                // Error output is read only when standard output is empty.
                if (submitJobLog.length() > 0) {
                    SPARK_LOG.info(submitJobLog.toString());
                } else {
                    while ((s = stdError.readLine()) != null) {
                    	submitJobLog.append(s).append("\n");
                    }
                    SPARK_LOG.error(submitJobLog.toString());
                }
                stdInput.close();
                stdError.close();
			} catch (IOException e) {
				SPARK_LOG.error("Cannot set Altus credentials:");
				SPARK_LOG.error(e);
			}
		}
	}
	
	private String generateJobArgument(List<String> jarsFileUris){
		String remoteArgs = AltusJobUtil.prepareArgs(this.args);
		String properties = AltusJobUtil.prepareProperties(this.conf);
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		for (int i = 0; i < jarsFileUris.size(); i++) {
			sb.append( AltusJobUtil.wrapEscapeQuote(jarsFileUris.get(i)) );
			if(i != jarsFileUris.size()-1) {
				sb.append(", ");
			} else {
				sb.append("]");
			}
		}

        return "{" + 
			AltusJobUtil.wrapEscapeQuote("name") + ": " + AltusJobUtil.wrapEscapeQuote(talendJobName) + "," + 
			AltusJobUtil.wrapEscapeQuote("sparkJob") + ": { " +
        		AltusJobUtil.wrapEscapeQuote("jars") + ": " + sb.toString() + "," +
        		AltusJobUtil.wrapEscapeQuote("applicationArguments") + ":[" + remoteArgs + "]," +
        		AltusJobUtil.wrapEscapeQuote("sparkArguments") + ":" + properties + ", " +
        		AltusJobUtil.wrapEscapeQuote("mainClass") + ":" + AltusJobUtil.wrapEscapeQuote(mainClass) +
            "}}";
    }

	@Override
	protected void execute(List<String> jarsFileUris) throws IOException, GeneralSecurityException {
		connect();
		// The shared AltusJobUtil builder produces the argument; the private method of the same
		// name is not used here.
		String jobArgument = AltusJobUtil.generateJobArgument(talendJobName, mainClass, jarsFileUris, args, conf);		
        // before output it to log, hide the aws access key and security key information
        SPARK_LOG.debug("Executing command line:");
		// The logged line joins the parts with spaces, and awsAccessKeyId= and awsSecretAccessKey=
		// values that conf may carry are masked.
		SPARK_LOG.warn(AltusJobUtil.maskAwsAccessSecretKeyInSparkConf(this.pathToAltusCLI + " dataeng submit-jobs --cluster-name " + this.clusterName + " --jobs " + jobArgument));
		// The array form hands jobArgument to the process as one element, without splitting it on
		// its spaces.
		Process p = Runtime.getRuntime().exec(new String[] { this.pathToAltusCLI, "dataeng", "submit-jobs", "--cluster-name", this.clusterName, "--jobs", jobArgument });
		BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
        BufferedReader stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()));
		StringBuilder submitJobLog = new StringBuilder();
        String s = null;
        while ((s = stdInput.readLine()) != null) {
        	submitJobLog.append(s).append("\n");
        }
        if (submitJobLog.length() > 0) {
            String log = submitJobLog.toString();
            SPARK_LOG.info(AltusJobUtil.maskAwsAccessSecretKeyInSparkConf(log));
			// The first jobId in the output is kept; with no match jobId is left unchanged, which
			// for a fresh job means null and makes executeJob return 1.
			Matcher matcher = Pattern.compile("\"jobId\": \"([^\"]+)\"").matcher(log);
			if (matcher.find()) {
				jobId = matcher.group(1);
			}
        } else {
            while ((s = stdError.readLine()) != null) {
            	submitJobLog.append(s).append("\n");
            }
            SPARK_LOG.error(submitJobLog.toString());
        }
        stdInput.close();
        stdError.close();
	}

	/**
	 * Each setter returns the builder for chaining; build may be called with any subset of values
	 * set.
	 */
	public static class Builder {	
		protected String serviceAccountCredentialsPath;
		protected String libJars;
		protected String jarToExecute;	
		protected String mainClass;	
		protected List<String> args;
		protected Map<String, String> conf;
		protected String talendJobName;
    	protected String clusterName;
    	protected boolean setCredentials = false;
    	protected String accessKey;
    	protected String secretKey;
    	protected String s3AccessKey;
    	protected String s3SecretKey;
    	protected String s3Region;
    	protected String bucketName;
    	protected String jarsBucket;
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
		
		public Builder withBucketName(String bucketName) {
			this.bucketName = bucketName;
			return this;
		}

		public Builder withJarsBucket(String jarsBucket) {
			// Adds a "/" when missing so uploadJar builds a folder-style key: "jars" becomes
			// "jars/", and "jars/" stays as it is. A null argument throws.
			this.jarsBucket = jarsBucket + (jarsBucket.endsWith("/") ? "" : "/");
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
			// Each newline becomes the two characters backslash and n; connect later opens the
			// stored value as a file path. A null argument throws.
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

		public AltusSparkJob build() {
			return new AltusSparkJob(talendJobName, clusterName, setCredentials, accessKey, secretKey,
					s3AccessKey, s3SecretKey, s3Region, bucketName, jarsBucket, pathToAltusCLI, conf, mainClass, jarToExecute, 
					libJars, args, logLevel);
		}
	}

}
