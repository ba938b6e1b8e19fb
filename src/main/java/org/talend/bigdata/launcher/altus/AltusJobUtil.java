/*
 * Static helpers that drive the Altus command-line tool and read its text output: they build the
 * --jobs argument for submit-jobs, run list-jobs to find a job id or status, pull values out of
 * the output with regular expressions, and turn statuses into exit codes or a keep-monitoring
 * decision. Statuses are plain strings compared with equals; the cluster and job error constants
 * share the value "ERROR". Standard output is read to its end first, and error output is read only
 * when standard output is empty.
 */
package org.talend.bigdata.launcher.altus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class AltusJobUtil {
    public static String STATUS_CLUSTER_CREATING = "CREATING";
    public static String STATUS_CLUSTER_CREATED = "CREATED";
    public static String STATUS_CLUSTER_TERMINATING = "TERMINATING";
    public static String STATUS_CLUSTER_TERMINATED = "TERMINATED";
    public static String STATUS_CLUSTER_ERROR = "ERROR";
    public static String STATUS_JOB_QUEUED = "QUEUED";
    public static String STATUS_JOB_SUBMITTING = "SUBMITTING";
    public static String STATUS_JOB_RUNNING = "RUNNING";
    public static String STATUS_JOB_COMPLETED = "COMPLETED";
    public static String STATUS_JOB_ERROR = "ERROR";
    
    
	private static Logger LOG = Logger.getLogger(AltusJobUtil.class);
    /**
     * Captures the first quoted value after "status": and expects exactly one space after the
     * colon, the layout of the tool's printed JSON.
     */
    private static Pattern jobStatusPattern = Pattern.compile("\"status\": \"([^\"]+)\"");
    /**
     * Same layout rule as the status pattern, for the job id value.
     */
    private static Pattern jobIdPattern = Pattern.compile("\"jobId\": \"([^\"]+)\"");
    
    
    /**
     * COMPLETED or TERMINATED give 0; any other value, ERROR or null included, gives 1.
     */
    public static int convertToReturnCode(String finalJobStatus) {
    	LOG.info("Final Status: " + finalJobStatus);
        if (!STATUS_JOB_COMPLETED.equals(finalJobStatus) && !STATUS_CLUSTER_TERMINATED.equals(finalJobStatus)) {
            return 1;
        }
       return 0;
    }
    
    public static String generateJobArgument(String talendJobName, String mainClass, List<String> jarsFileUris, List<String> args, Map<String, String> conf) {
        String remoteArgs = prepareArgs(args);
    	String properties = prepareProperties(conf);
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		// Entries are separated by ", " and the bracket is closed after the last one; the list
		// from uploadJars holds at least the job jar.
		for (int i = 0; i < jarsFileUris.size(); i++) {
			sb.append( wrapEscapeQuote(jarsFileUris.get(i)) );
			if(i != jarsFileUris.size()-1) {
				sb.append(", ");
			} else {
				sb.append("]");
			}
		}

        return "{" + 
			wrapEscapeQuote("name") + ": " + wrapEscapeQuote(talendJobName) + "," + 
			wrapEscapeQuote("sparkJob") + ": { " +
        		wrapEscapeQuote("jars") + ": " + sb.toString() + "," +
        		wrapEscapeQuote("applicationArguments") + ":[" + remoteArgs + "]," +
        		wrapEscapeQuote("sparkArguments") + ":" + properties + ", " +
        		wrapEscapeQuote("mainClass") + ":" + wrapEscapeQuote(mainClass) +
            "}}";
    }
    
    /**
     * Each argument is quoted and followed by ", ", and the marker comes last: ["a", "b"] gives
     * "a", "b", "-calledByAltus". A null or empty list gives only the quoted marker.
     */
    public static String prepareArgs(List<String> args) {
        String remoteArgs = "";
        if (args != null && args.size() > 0) {
            for (String mArg : args) {
                remoteArgs += (wrapEscapeQuote(mArg) + ", ");
            }
        }
        // tells the Talend Spark job that it was launched through Altus
        remoteArgs += wrapEscapeQuote("-calledByAltus");
        return remoteArgs;

    }
    
    /**
     * Every entry becomes "--conf key=value " with a trailing space, and the whole string is
     * quoted once, in the map's iteration order. {spark.x=1} gives "--conf spark.x=1 " in quotes;
     * a null or empty map gives a quoted empty string.
     */
    public static String prepareProperties(Map<String, String> conf) {
        String properties = "";
        if (conf != null && conf.size() > 0) {
            for (Map.Entry<String, String> element : conf.entrySet()) {
            	properties += ("--conf " + element.getKey() + "=" + element.getValue() + " ");
            }
        }
        return wrapEscapeQuote(properties);       
    }

    /**
     * Reads os.name on every call. For content x, Windows gets \"x\", with a backslash before each
     * quote, and other systems get "x".
     */
    public static String wrapEscapeQuote(String content) {	
    	String osName = System.getProperty("os.name");
    	if (osName.startsWith("Windows")) {
        	// on windows we need \" as escape char
    		return "\\\"" + content + "\\\"";
    	} else {
    		return "\"" + content + "\"";
    	}
    }

    // hide aws access key and security key from console  		
    public static String maskAwsAccessSecretKeyInSparkConf(String originalStr) {
    	// Everything after the key name up to a space or a quote is replaced, so a "/" or "+" in
    	// the key is hidden too. Each value becomes a single "*": "awsAccessKeyId=abc/123 x"
    	// becomes "awsAccessKeyId=* x".
    	return originalStr.replaceAll("(awsSecretAccessKey=|awsAccessKeyId=)([^\\s\"]*)", "$1*");
    }
    
	/**
	 * Lists one job on the cluster named by the CRN and returns the first jobId in the output. It
	 * returns null when the output is empty or contains no jobId; which job comes first depends on
	 * the tool's ordering.
	 */
	public static String getJobId(String pathToAltusCLI, String crn) throws IOException {
		String jobId = null;
		// list jobs in crn
		Process process = Runtime.getRuntime().exec(new String[] { pathToAltusCLI, "dataeng", "list-jobs", "--cluster-crn", crn , "--max-items", "1"});
        BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
        BufferedReader stdError = new BufferedReader(new InputStreamReader(process.getErrorStream()));
        String jobLog = AltusJobUtil.readStdBufferedReader(stdInput);
        if (jobLog.length() > 0) {
	        stdInput.close();
            stdError.close();
            LOG.info(jobLog);           
            Matcher matcher = jobIdPattern.matcher(jobLog);
			if (matcher.find()) {
				jobId = matcher.group(1);
			}
        } else {
        	LOG.error(AltusJobUtil.readStdBufferedReader(stdError));
        	stdInput.close();
        	stdError.close();
        	return null;
        }
        return jobId;
	}

    /**
     * Asks for one job by id, passed as a one-element bracketed list, and returns the first status
     * in the output. Empty output, or output with no status, yields ERROR, which ends the loop in
     * waitJobProcessing. The four known statuses are logged; other values are returned without a
     * message.
     */
    public static String retrieveJobStatus(String jobId, String pathToAltusCLI) throws IOException {
    	Process process = Runtime.getRuntime().exec(new String[] { pathToAltusCLI, "dataeng", "list-jobs", "--job-ids", "[" + wrapEscapeQuote(jobId) + "]"});
        BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
        BufferedReader stdError = new BufferedReader(new InputStreamReader(process.getErrorStream()));
        String jobLog = AltusJobUtil.readStdBufferedReader(stdInput);
        if (jobLog.length() > 0) {
            LOG.debug(jobLog);
            Matcher matcher = AltusJobUtil.jobStatusPattern.matcher(jobLog);
            stdInput.close();
            stdError.close();
            if (matcher.find()) {
                String jobStatus = matcher.group(1);
                if (AltusJobUtil.STATUS_JOB_QUEUED.equals(jobStatus)) {
                    LOG.info("The job is waiting for the cluster");
                } else if (AltusJobUtil.STATUS_JOB_SUBMITTING.equals(jobStatus)) {
                    LOG.info("The job is submitted to the cluster.");
                } else if (AltusJobUtil.STATUS_JOB_RUNNING.equals(jobStatus)) {
                    LOG.info("The job is running.");
                } else if (AltusJobUtil.STATUS_JOB_COMPLETED.equals(jobStatus)) {
                    LOG.info("The job is completed.");
                }
                return jobStatus;
            } else {
                LOG.info("An error occured during the job processing."); 
                return AltusJobUtil.STATUS_JOB_ERROR;
            }
        } else {
        	LOG.error(AltusJobUtil.readStdBufferedReader(stdError));		   
    	}   
    	stdInput.close();
        stdError.close();
        return AltusJobUtil.STATUS_JOB_ERROR;
    }
    
    /**
     * CREATING always keeps monitoring. With deleteAfterExecution, CREATED and TERMINATING also
     * return true, while TERMINATED or ERROR return false. Without it, the result is true only
     * when the cluster is CREATED and the job is QUEUED, SUBMITTING or RUNNING: CREATED with
     * COMPLETED gives false, and TERMINATING gives false.
     */
    public static boolean needToMonitorTheJob (String clusterStatus, String jobStatus, boolean deleteAfterExecution) {
    	if (STATUS_CLUSTER_CREATING.equals(clusterStatus) ||
    		(deleteAfterExecution && STATUS_CLUSTER_TERMINATING.equals(clusterStatus))) {
    		// if cluster is in creating or in terminating status and  
    		// the job running on it set to be able to delete after execution then keep waiting
            return true;
        }

        if (deleteAfterExecution) {
            return STATUS_CLUSTER_CREATED.equals(clusterStatus) || STATUS_CLUSTER_TERMINATING.equals(clusterStatus);
        } else {
            return STATUS_CLUSTER_CREATED.equals(clusterStatus)
                    && (STATUS_JOB_QUEUED.equals(jobStatus)
                    || STATUS_JOB_SUBMITTING.equals(jobStatus)
                    || STATUS_JOB_RUNNING.equals(jobStatus));
        }
    }
    
    /**
     * Reads until the stream ends and appends "\n" after each line, so lines "a" and "b" give
     * "a\nb\n". An empty stream gives "", which callers use to fall back to error output.
     */
    public static String readStdBufferedReader(BufferedReader reader) throws IOException {
        StringBuilder result = new StringBuilder();
        String s = null;
        while ((s = reader.readLine()) != null) {
            result.append(s).append("\n");
        }
        return result.toString();
    }
    
}
