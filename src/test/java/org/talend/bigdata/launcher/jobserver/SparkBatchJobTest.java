/*
 * Runs one Spark job server test against JobServerStub: a single jar holding three test classes is
 * posted, then run twice through one SparkBatchJob.Builder, once with a class that succeeds and
 * once with one that throws. The first run must give "OK" and exit code 0. The second must give
 * "ERROR" and an exception that keeps the thrown class, its message and a stack frame with its
 * line.
 */
package org.talend.bigdata.launcher.jobserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.talend.bigdata.launcher.TestJob;
import org.talend.bigdata.launcher.security.HDInsightCredentials;

import stubs.JobServerStub;

public class SparkBatchJobTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void runsTheJarAndReturnsItsExitCodeOrItsException() throws Exception {
        JobServerStub server = new JobServerStub(0, "admin", "secret");
        // One jar holds all three classes, because the stub runs each job's class from the jar
        // posted under its app name.
        String jar = TestJob.jar(tmp.getRoot(), "job.jar", TestJob.class, TestJob.Lib.class, TestJob.Failing.class);
        SparkBatchJob.Builder builder = new SparkBatchJob.Builder().withAppName("app").withJarToExecute(jar)
                .withEndpoint(server.getUrl()).withCredentials(new HDInsightCredentials("admin", "secret"))
                .withConf(Collections.singletonMap("spark.cores.max", "1"))
                .withTuningConf(Collections.singletonMap("spark.executor.memory", "1g"));
        try {
            JobServerJob ok = builder.withClassToExecute(TestJob.class.getName()).build();
            assertEquals("OK", ok.executeJob());
            assertEquals(Integer.valueOf(0), ok.getExitCode());

            // The same builder is reused, so only the class to execute differs from the first run.
            JobServerJob failing = builder.withClassToExecute(TestJob.Failing.class.getName()).build();
            assertEquals("ERROR", failing.executeJob());
            // The stub reads the "Exception in thread" line and the "at" frames that the run
            // printed, and getException rebuilds that error.
            Exception e = failing.getException();
            assertEquals(IllegalStateException.class, e.getClass());
            assertEquals("boom", e.getMessage());
            assertTrue(Arrays.toString(e.getStackTrace()).contains("TestJob$Failing.main(TestJob.java:"));
        } finally {
            // Stopping in finally frees the port and threads even when an assertion fails.
            server.stop();
        }
    }
}
