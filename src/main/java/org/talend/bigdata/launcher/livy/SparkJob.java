/*
 * Submits a Spark job as a Livy batch over REST and reports its outcome. executeJob drives a fixed
 * sequence: sendFiles stages the jar and extra jars on the file system, execute posts a JSON body
 * built by createExecuteBody to livy/batches and reads back the batch id, wait polls that batch's
 * state until it ends, and generateLog fetches its log. Every request uses a new WebClient from
 * createWebClient, aimed at the endpoint with the stored credentials. Because the constructor is
 * private, instances come only from the nested Builder.
 */
package org.talend.bigdata.launcher.livy;

import com.microsoft.azure.storage.StorageException;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.util.List;
import java.util.Map;

import org.apache.cxf.jaxrs.client.JAXRSClientFactoryBean;
import org.apache.cxf.jaxrs.client.WebClient;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.talend.bigdata.launcher.fs.FileSystem;
import org.talend.bigdata.launcher.security.Credentials;
import org.talend.bigdata.launcher.utils.Utils;

public class SparkJob extends LivyJob {

    /**
     * These are the batch states that wait treats as final; only SUCCESS maps to return code 0.
     */
    private static final String SUCCESS = "success";

    private static final String ERROR = "error";

    private static final String DEAD = "dead";

    private static final String KILLED = "killed";

    /**
     * Stores every Builder value as given; mCredentials is the inherited field that
     * createWebClient reads.
     */
    private SparkJob(FileSystem fs, Credentials credentials, String remoteFolder, String livyEndpoint, String libJars,
            String username, String classToExecute, String jarToExecute, Map<String, String> conf,
            String appName, String driverMemory, String executorMemory, Integer driverCore, Integer executorCore,
            List<String> args) {
        mClassToExecute = classToExecute;
        mCredentials = credentials;
        mFileSystem = fs;
        mJarToExecute = jarToExecute;
        mLibjars = libJars;
        mLivyEndpoint = livyEndpoint;
        mRemoteFolder = remoteFolder;
        mUsername = username;
        mConf = conf;
        mAppName = appName;
        mDriverCore = driverCore;
        mDriverMemory = driverMemory;
        mExecutorCore = executorCore;
        mExecutorMemory = executorMemory;
        mArgs = args;
    }

    /**
     * Maps a final state to an exit code: "success" gives 0, and error, dead, killed or any other
     * value gives 1.
     */
    private int getReturnCode(String state) {
        return (SUCCESS.equals(state) ? 0 : 1);
    }

    /**
     * These four states end polling in wait; any other value, including null or the initial empty
     * string, keeps it going.
     */
    private boolean isJobDone(String state) {
        if (SUCCESS.equals(state) || ERROR.equals(state) || DEAD.equals(state) || KILLED.equals(state)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds the batch request body. The file path must match where Utils.sendFiles put the jar:
     * with remote folder tmp/run1 and jar /local/app.jar it is the prefix plus
     * /tmp/run1/jar/app.jar. Optional keys such as file, jars and the core and memory settings are
     * left out when their value is null, not sent as null.
     */
    private JSONObject createExecuteBody(String remoteLibJars) {
        JSONObject jobj = new JSONObject();
        if (mFileSystem != null && mJarToExecute != null) {
            jobj.put("file",
                    mFileSystem.getFileSystemPrefix() + "/" + mRemoteFolder + "/jar/" + new File(mJarToExecute).getName());
        }
        jobj.put("className", mClassToExecute);
        JSONArray args = new JSONArray();
        // add "-calledByLivy" at first arg to indicate the arguments are called by livy
        args.add("-calledByLivy");
        // User arguments follow the marker in their given order, so mArgs ["--x", "1"] becomes
        // ["-calledByLivy", "--x", "1"].
        if (mArgs != null && mArgs.size() > 0) {
            for (String mArg : mArgs) {
                args.add(mArg);
            }
        }
        jobj.put("args", args);

        JSONObject conf = new JSONObject();
        if (mConf != null) {
            for (Map.Entry<String, String> e : mConf.entrySet()) {
                conf.put(e.getKey(), e.getValue());
            }
        }
        jobj.put("conf", conf);

        // remoteLibJars is the comma-joined list from sendFiles, so "p/a.jar,p/b.jar" becomes a
        // two-item jars array; null, which comes back when no extra jars were set, drops the key.
        if (remoteLibJars != null) {
            JSONArray jars = new JSONArray();
            for (String jar : remoteLibJars.split(",")) {
                jars.add(jar);
            }
            jobj.put("jars", jars);
        }

        jobj.put("name", mAppName);
        if (mDriverCore != null) {
            jobj.put("driverCores", mDriverCore);
        }
        if (mExecutorCore != null) {
            jobj.put("executorCores", mExecutorCore);
        }
        if (mDriverMemory != null) {
            jobj.put("driverMemory", mDriverMemory);
        }
        if (mExecutorMemory != null) {
            jobj.put("executorMemory", mExecutorMemory);
        }
        return jobj;
    }

    /**
     * A new client is built for each request so that the paths set by execute, wait and
     * generateLog never combine. Credentials are applied to the factory before the client is
     * created, so mCredentials must not be null.
     */
    private WebClient createWebClient() {
        JAXRSClientFactoryBean factory = new JAXRSClientFactoryBean();
        mCredentials.setCredentials(factory);
        factory.setAddress(mLivyEndpoint);
        return factory.createWebClient();
    }

    /**
     * Collects settings call by call and passes them to the private constructor in build; values
     * never set stay null, and createExecuteBody omits the optional ones from the request body.
     */
    public static class Builder {

        protected FileSystem mFileSystem;

        protected String mRemoteFolder;

        protected String mLivyEndpoint;

        protected String mLibjars;

        protected String mUsername;

        protected String mJarToExecute;

        protected String mClassToExecute;
        protected String mDriverMemory;
        protected String mExecutorMemory;
        protected Integer mDriverCore;
        protected Integer mExecutorCore;
        protected List<String> mArgs;
        protected Map<String, String> mConf;
        protected String mAppName;

        protected Credentials mCredentials;

        public Builder withFileSystem(FileSystem fs) {
            mFileSystem = fs;
            return this;
        }

        public Builder withJarToExecute(String jarToExecute) {
            mJarToExecute = jarToExecute;
            return this;
        }

        public Builder withClassToExecute(String classToExecute) {
            mClassToExecute = classToExecute;
            return this;
        }

        public Builder withLivyEndpoint(String endpoint) {
            mLivyEndpoint = endpoint;
            return this;
        }

        public Builder withCredentials(Credentials credentials) {
            mCredentials = credentials;
            return this;
        }

        public Builder withRemoteFolder(String remoteFolder) {
            mRemoteFolder = remoteFolder;
            return this;
        }

        public Builder withUsername(String username) {
            mUsername = username;
            return this;
        }

        public Builder withLibJars(String libJars) {
            mLibjars = libJars;
            return this;
        }

        public Builder withAppName(String appName) {
            mAppName = appName;
            return this;
        }

        /**
         * A null argument leaves any earlier value in place instead of clearing it;
         * withExecutorMemory behaves the same way.
         */
        public Builder withDriverMemory(String memory) {
            if (memory != null) {
                mDriverMemory = memory;
            }
            return this;
        }

        public Builder withExecutorMemory(String memory) {
            if (memory != null) {
                mExecutorMemory = memory;
            }
            return this;
        }

        /**
         * Parses the core count from text when called, so "4" gives 4, while a non-numeric value
         * such as "four" throws NumberFormatException here rather than at submission.
         */
        public Builder withDriverCore(String core) {
            if (core != null) {
                mDriverCore = Integer.parseInt(core);
            }
            return this;
        }

        public Builder withExecutorCore(String core) {
            if (core != null) {
                mExecutorCore = Integer.parseInt(core);
            }
            return this;
        }

        public Builder withConf(Map<String, String> conf) {
            mConf = conf;
            return this;
        }

        public Builder withArgs(List<String> args) {
            mArgs = args;
            return this;
        }

        public SparkJob build() {
            return new SparkJob(mFileSystem, mCredentials, mRemoteFolder, mLivyEndpoint, mLibjars, mUsername,
                    mClassToExecute, mJarToExecute, mConf, mAppName, mDriverMemory, mExecutorMemory, mDriverCore,
                    mExecutorCore, mArgs);
        }

    }

    /**
     * Posts the body to livy/batches and returns the id field of the reply; json-simple parses
     * whole numbers as Long, which is why the cast is to Long.
     */
    private Long execute(String remoteLibJars) throws ParseException {

        WebClient client = createWebClient();
        client.path("livy/batches");
        client.type("application/json");
        client.accept(new String[] { "*/*" });
        JSONObject jobj = createExecuteBody(remoteLibJars);
        String result = client.post(jobj.toJSONString(), String.class);
        JSONObject jso = (JSONObject) new JSONParser().parse(result);
        Long jobId = (Long) jso.get("id");
        return jobId;
    }

    @Override
    public String sendFiles() throws IOException, InvalidKeyException, URISyntaxException, StorageException {
        return Utils.sendFiles(mRemoteFolder, null, mFileSystem, mJarToExecute, mLibjars);
    }

    /**
     * Polls livy/batches/<id>/state every two seconds until isJobDone accepts the state, then maps
     * it to 0 or 1. The loop has no time limit, so it blocks for as long as the batch stays in a
     * non-final state.
     */
    private int wait(Long jobId) throws InterruptedException, ParseException {
        WebClient client = createWebClient();
        client.path("livy/batches/" + jobId + "/state");
        client.type("application/json");
        client.accept(new String[] { "*/*" });

        // Starting from an empty state forces at least one poll, since isJobDone does not accept
        // it.
        String state = "";
        JSONObject jso;

        // wait for job to finish
        while (!isJobDone(state)) {
            Thread.sleep(2000L); // sleep 2 sec
            String result = client.get(String.class);
            jso = (JSONObject) new JSONParser().parse(result);
            state = (String) jso.get("state");
        }
        return getReturnCode(state);
    }

    /**
     * Fetches livy/batches/<id>/log and joins its log array into newline-terminated lines; a reply
     * without that array gives an empty builder.
     */
    private StringBuilder generateLog(Long jobId) throws ParseException {
        WebClient client = createWebClient();
        client.path("livy/batches/" + jobId + "/log");
        client.type("application/json");
        client.accept(new String[] { "*/*" });

        String result = client.get(String.class);
        JSONObject jso = (JSONObject) new JSONParser().parse(result);
        JSONArray jobLog = (JSONArray) jso.get("log");
        return Utils.buildLog(jobLog);
    }

    @Override
    public int executeJob() throws Exception {
        // The order matters: the request body refers to the uploaded paths, so files go first, and
        // the log is read only after wait sees a final state, so it covers the finished run. The
        // value returned is the returnCode just stored.
        String remoteLibJars = sendFiles();
        Long jobId = execute(remoteLibJars);
        returnCode = wait(jobId);
        log = generateLog(jobId);
        return getReturnCode();
    }
}
