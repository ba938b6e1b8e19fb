package org.talend.bigdata.launcher.altus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.talend.bigdata.launcher.TestJob;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.S3ObjectSummary;

/**
 * Runs on stubs/altus and on the s3rver that stubs/run-tests.sh starts for region stub-1.
 */
public class AltusJobsTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static final File STATE = new File("target/altus-stub");

    private static final String ALTUS = new File("stubs/altus").getAbsolutePath();

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private static String jar;

    private static String lib;

    private static String keyFile;

    @BeforeClass
    public static void jars() throws Exception {
        Files.deleteIfExists(new File(STATE, "calls.log").toPath());
        Files.deleteIfExists(new File(STATE, "state.json").toPath());
        jar = TestJob.jar(tmp.getRoot(), "job.jar", TestJob.class);
        lib = TestJob.jar(tmp.getRoot(), "lib.jar", TestJob.Lib.class);
        keyFile = Files.write(tmp.newFile("altus.pem").toPath(), "line1\nline2\n".getBytes(StandardCharsets.UTF_8)).toString();
    }

    @AfterClass
    public static void stop() {
        EXECUTOR.shutdownNow();
    }

    private static AltusSparkJob.Builder sparkJob() {
        return new AltusSparkJob.Builder().withPathToAltusCLI(ALTUS)
                .withS3AccessKey("S3RVER").withS3SecretKey("S3RVER").withS3Region("stub-1").withBucketName("launcher")
                .withJarsBucket("jars").withClusterName("cluster").withTalendJobName("job").withJarToExecute(jar)
                .withLibJars(lib).withMainClass(TestJob.class.getName()).withArgs(Arrays.asList("a"))
                .withConf(Collections.singletonMap("spark.executor.instances", "1")).setCredentials(true)
                .withAccessKey("access").withSecretKey(keyFile);
    }

    private static AltusSparkWithClusterCreationJob.Builder clusterJob(String clusterName, boolean deleteAfterExecution) {
        return new AltusSparkWithClusterCreationJob.Builder().withPathToAltusCLI(ALTUS)
                .withS3AccessKey("S3RVER").withS3SecretKey("S3RVER").withS3Region("stub-1").withBucketName("launcher")
                .withJarsBucket("cluster-jars/").withClusterName(clusterName).withTalendJobName("job")
                .withJarToExecute(jar).withMainClass(TestJob.class.getName()).withEnvironmentName("env")
                .withDeleteAfterExecution(deleteAfterExecution).withInstanceType("m4.xlarge").withWorkderNode("3")
                .withSshPrivateKey(keyFile).withClouderaManagerUsername("cm").withClouderaManagerPassword("secret");
    }

    private static List<String> calls(String command) throws Exception {
        List<String> calls = new ArrayList<String>();
        File log = new File(STATE, "calls.log");
        for (String call : log.exists() ? Files.readAllLines(log.toPath()) : Collections.<String>emptyList()) {
            if (call.contains("\"" + command + "\"")) {
                calls.add(call);
            }
        }
        return calls;
    }

    private static Object state(String key) throws Exception {
        return ((JSONObject) JSONValue.parse(new String(Files.readAllBytes(new File(STATE, "state.json").toPath()),
                StandardCharsets.UTF_8))).get(key);
    }

    private static Future<Integer> start(Callable<Integer> run) throws Exception {
        Future<Integer> future = EXECUTOR.submit(run);
        Thread.sleep(8000);
        return future;
    }

    @Test
    public void sparkJobUploadsConfiguresSubmitsAndCancels() throws Exception {
        int terminations = calls("terminate-job").size();
        AltusSparkJob job = sparkJob().build();
        job.cancelJob();
        assertEquals(0, job.executeJob());
        job.cancelJob();
        assertEquals(terminations, calls("terminate-job").size());
        assertEquals(Arrays.asList("access", "line1\\nline2"), state("configure"));
        List<String> keys = new ArrayList<String>();
        for (S3ObjectSummary object : AmazonS3ClientBuilder.standard().withRegion("stub-1")
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("S3RVER", "S3RVER"))).build()
                .listObjectsV2("launcher", "jars/").getObjectSummaries()) {
            keys.add(object.getKey());
        }
        assertEquals(Arrays.asList("jars/job.jar", "jars/lib.jar"), keys);

        assertEquals(1, sparkJob().withSecretKey(tmp.newFile("empty.pem").getPath())
                .withArgs(Arrays.asList("not \"json\"")).build().executeJob());
        assertEquals(Arrays.asList("access", ""), state("configure"));

        final AltusSparkJob cancelled = sparkJob().withArgs(Arrays.asList("b")).build();
        Future<Integer> run = start(cancelled::executeJob);
        cancelled.cancelJob();
        assertEquals(Integer.valueOf(1), run.get());
        assertEquals(terminations + 1, calls("terminate-job").size());
    }

    @Test
    public void clusterJobEndsWithItsJobOrWithItsClusterAndCancelDeletesTheCluster() throws Exception {
        assertEquals(0, clusterJob("ends-itself", true).build().executeJob());
        assertFalse(((JSONObject) state("clusters")).containsKey("ends-itself"));

        assertEquals(0, clusterJob("stays", false).withUseCustomJson(true)
                .withCustomJson("{\"instanceType\": \"m4.xlarge\"}").build().executeJob());
        assertTrue(((JSONObject) state("clusters")).containsKey("stays"));
        assertEquals(1, calls("--cli-input-json").size());

        final AltusSparkWithClusterCreationJob cancelled = clusterJob("cancelled", true).build();
        Future<Integer> run = start(cancelled::executeJob);
        cancelled.cancelJob();
        assertEquals(Integer.valueOf(1), run.get());
        assertEquals(1, calls("delete-cluster").size());
        assertFalse(((JSONObject) state("clusters")).containsKey("cancelled"));
    }
}
