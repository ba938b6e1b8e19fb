/*
 * Runs a jar through a Spark job server's REST API and waits for its outcome. executeJob performs
 * three steps, in this order. sendJar posts the jar under mAppName. execute starts a job for that
 * app and class, with the configuration string as the body, and stores the returned job id.
 * getResult polls that id until the status is no longer RUNNING and records an exit code or a
 * rebuilt exception. Each step builds its own WebClient from mEndpoint and the inherited
 * credentials, and each later step depends on the one before it.
 */
package org.talend.bigdata.launcher.jobserver;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.cxf.jaxrs.client.JAXRSClientFactoryBean;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.transport.http.HTTPException;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.talend.bigdata.launcher.Job;
import org.talend.bigdata.launcher.security.HDInsightCredentials;
import org.talend.bigdata.launcher.utils.Utils;

public abstract class JobServerJob extends Job {

    protected String mJarToExecute;

    protected String mClassToExecute;

    protected String mAppName;

    protected String mEndpoint;

    /**
     * Filled by execute from the server response and used by getResult to build the job's URL.
     */
    protected String mJobId;

    protected Map<String, String> mConf;

    /**
     * Combined with mConf by Utils.toConfString into the body of the job start request.
     */
    protected Map<String, String> mTuningConf;

    /**
     * Set only when the final status is OK; stays null on ERROR or any other status.
     */
    protected Long mExitCode;

    /**
     * Set only when the final status is ERROR, built from the response's ERROR object.
     */
    protected Exception mException;

    private final static String OK = "OK";

    private final static String ERROR = "ERROR";

    public void setClassToExecute(String clazz) {
        mClassToExecute = clazz;
    }

    public void setJarToExecute(String jar) {
        mJarToExecute = jar;
    }

    public void setAppName(String appName) {
        mAppName = appName;
    }

    public Exception getException() {
        return mException;
    }

    /**
     * Unboxes mExitCode, which is only set after an OK result, so call this only once executeJob
     * has returned OK.
     */
    public Integer getExitCode() {
        return mExitCode.intValue();
    }

    private void sendJar() throws Exception {
        JAXRSClientFactoryBean factory = new JAXRSClientFactoryBean();

        mCredentials.setCredentials(factory);
        factory.setAddress(mEndpoint);

        WebClient client = factory.createWebClient();
        client.path("sparkjobserver/jars/" + mAppName);
        client.type("application/x-www-form-urlencoded");
        // Chunked transfer encoding is disabled, so the jar is sent as a single non-chunked body.
        WebClient.getConfig(client).getHttpConduit().getClient().setAllowChunking(false);
        client.accept(new String[] { "*/*" });
        int status = 1;
        try (FileInputStream jar = new FileInputStream(new File(mJarToExecute))) {
            client.post(jar);
        }
        // The status comes from the completed response; 400 and above throws with the jar's URL,
        // and anything lower counts as success.
        status = client.getResponse().getStatus();
        // Statuses from 400 up throw; below 400 are treated as success.
        if (status >= 400)
            throw new HTTPException(status, "Error", new URL(mEndpoint + "/sparkjobserver/jars/" + mAppName));
    }

    private void execute() throws Exception {
        JAXRSClientFactoryBean factory = new JAXRSClientFactoryBean();

        mCredentials.setCredentials(factory);
        factory.setAddress(mEndpoint);

        WebClient client = factory.createWebClient();
        client.path("sparkjobserver/jobs");
        client.type("application/x-www-form-urlencoded");
        client.accept(new String[] { "*/*" });
        client.query("appName", mAppName);
        client.query("classPath", mClassToExecute);
        // appName and classPath go in the query string, the merged configuration in the body; the
        // reply is read back as JSON text.
        String result = client.post(Utils.toConfString(mConf, mTuningConf), String.class);
        int status = client.getResponse().getStatus();
        // Expects a reply shaped like {"result":{"jobId":"abc"}}, and "abc" becomes mJobId.
        mJobId = (String) ((JSONObject) ((JSONObject) JSONValue.parse(result)).get("result")).get("jobId");
        if (status > 400)
            throw new HTTPException(status, "Error", new URL(mEndpoint + "/jobs"));
    }

    private String getResult() throws Exception {
        JAXRSClientFactoryBean factory = new JAXRSClientFactoryBean();

        mCredentials.setCredentials(factory);
        factory.setAddress(mEndpoint);

        WebClient client = factory.createWebClient();
        client.path("sparkjobserver/jobs/" + mJobId);
        client.type("application/x-www-form-urlencoded");
        client.accept(new String[] { "*/*" });
        boolean notDone = true;
        String result;
        // Sleeps 2000 ms before every request, including the first. The loop ends on any status
        // other than RUNNING, including a missing one.
        do {
            Thread.sleep(2000L);
            result = client.get(String.class);
            notDone = "RUNNING".equals(((JSONObject) JSONValue.parse(result)).get("status"));
        } while (notDone);
        return parseResult(result);
    }

    private String parseResult(String result) throws InstantiationException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException, ClassNotFoundException, NoSuchMethodException,
            SecurityException {
        JSONObject resultObject = (JSONObject) JSONValue.parse(result);
        // OK and ERROR fill mExitCode or mException; any other status leaves both unchanged and is
        // still returned to the caller.
        switch ((String) resultObject.get("status")) {
        case OK:
            mExitCode = ((Long) resultObject.get("result"));
            break;
        case ERROR:
            mException = Utils.buildException((JSONObject) resultObject.get("ERROR"));
            break;
        }
        return (String) resultObject.get("status");
    }

    /**
     * Returns the final status string, such as "OK" or "ERROR", and callers read getExitCode or
     * getException from it.
     */
    public String executeJob() throws Exception {
        sendJar();
        execute();
        return getResult();
    }

    /**
     * Sample run that calls the three steps directly and rethrows the job's exception when the
     * final status is ERROR.
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> conf = new HashMap<String, String>();
        Map<String, String> tuningConf = new HashMap<String, String>();
        JobServerJob j = new SparkBatchJob.Builder().withAppName("test").withClassToExecute("localproject.sample_0_1.sample").withConf(conf)
                .withTuningConf(tuningConf).withCredentials(new HDInsightCredentials("admin", "")).withEndpoint("https://hdinsight-cluster.example")
                .withJarToExecute("C:/Users/jdoe/Desktop/sample_0_1.jar").build();
        j.sendJar();
        j.execute();
        if (ERROR.equals(j.getResult())) {
            throw j.getException();
        }
    }
}
