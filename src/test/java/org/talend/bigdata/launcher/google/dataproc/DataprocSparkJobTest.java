package org.talend.bigdata.launcher.google.dataproc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.talend.bigdata.launcher.TestJob;

import com.google.api.services.dataproc.model.JobStatus;
import com.google.cloud.storage.Blob;

import stubs.GoogleStub;

public class DataprocSparkJobTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static GoogleStub google;

    private static File bucket;

    private static String credentials;

    private static String jar;

    private static String lib;

    @BeforeClass
    public static void start() throws Exception {
        google = new GoogleStub(0, tmp.newFolder("gcs"));
        bucket = tmp.newFolder("gcs", "bucket");
        System.setProperty(DataprocDriver.STORAGE_URL_PROPERTY, google.getUrl());
        System.setProperty(DataprocDriver.DATAPROC_URL_PROPERTY, google.getUrl());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        String key = "-----BEGIN PRIVATE KEY-----\\n"
                + Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded())
                + "\\n-----END PRIVATE KEY-----\\n";
        File file = tmp.newFile("service-account.json");
        Files.write(file.toPath(), ("{\"type\": \"service_account\", \"project_id\": \"project\", \"private_key_id\": \"1\", "
                + "\"private_key\": \"" + key + "\", \"client_email\": \"launcher@project.iam.gserviceaccount.com\", "
                + "\"client_id\": \"1\", \"token_uri\": \"" + google.getUrl() + "token\"}").getBytes(StandardCharsets.UTF_8));
        credentials = file.getPath();
        jar = TestJob.jar(tmp.getRoot(), "job.jar", TestJob.class);
        lib = TestJob.jar(tmp.getRoot(), "lib.jar", TestJob.Lib.class);
    }

    @AfterClass
    public static void stop() {
        google.stop();
    }

    private static DataprocSparkJob job(String jarsBucket, String jarToExecute, String... args) {
        return new DataprocSparkJob.Builder().withMainClass(TestJob.class.getName()).withJarsBucket(jarsBucket)
                .withJarToExecute(jarToExecute).withLibJars(lib).withClusterName("cluster").withProjectId("project")
                .withArgs(Arrays.asList(args)).withRegion("global").withTalendJobName("job" + System.nanoTime())
                .withServiceAccountCredentialsPath(credentials).build();
    }

    @Test
    public void uploadsTheJarsRunsTheJobAndReadsItsDriverOutput() throws Exception {
        DataprocSparkJob job = job("gs://bucket/jars/", jar, "a", "b");
        assertEquals(0, job.executeJob());
        String log = job.getJobLog().toString();
        assertTrue(log, log.startsWith("Scanning file: google-cloud-dataproc-metainfo/"));
        assertTrue(log, log.endsWith("\na\nb\n"));
        File uploadedJar = new File(bucket, "jars/job.jar");
        File uploadedLib = new File(bucket, "jars/lib.jar");
        assertTrue(uploadedJar.setLastModified(0) && uploadedLib.setLastModified(0));

        assertEquals(1, job("gs://bucket/jars", jar, "exit=1").executeJob());
        assertTrue(uploadedJar.lastModified() > 0);
        assertEquals(0, uploadedLib.lastModified());
    }

    @Test
    public void cancelStopsARunningJobAndSendsNothingOnceItHasFinished() throws Exception {
        final DataprocSparkJob job = job("gs://bucket/jars", jar, "sleep=60000");
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<Integer> run = executor.submit(job::executeJob);
        Thread.sleep(5000);
        job.cancelJob();
        assertEquals(Integer.valueOf(1), run.get());
        job.cancelJob();
        executor.shutdown();
    }

    @Test
    public void badBucketsAndJarsEndBeforeAnySubmission() {
        for (DataprocSparkJob job : Arrays.asList(job("bucket/jars", jar), job("gs://missing/jars", jar), job("gs://bucket/jars", ""))) {
            try {
                job.executeJob();
                fail();
            } catch (Exception e) {
                assertEquals(RuntimeException.class, e.getClass());
            }
        }
    }

    @Test
    public void jobUtilReadsStatesAndUris() {
        for (String state : Arrays.asList("DONE", "ERROR", "CANCELLED", "RUNNING", "PENDING")) {
            JobStatus status = new JobStatus().setState(state);
            assertEquals(!state.endsWith("ING"), DataprocJobUtil.isJobDone(status));
            assertEquals("DONE".equals(state) ? 0 : 1, DataprocJobUtil.convertToReturnCode(status));
        }
        assertFalse(DataprocJobUtil.GS_URI_PATTERN.matcher("s3://bucket/jars").find());
    }
}
