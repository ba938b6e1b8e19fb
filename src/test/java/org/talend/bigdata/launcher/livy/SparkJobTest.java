/*
 * Runs SparkJob against LivyStub, with LocalFileSystem as storage. A class-wide setup starts the
 * stub and builds a job jar and a separate lib jar once. The helper job() builds a fresh SparkJob
 * whose password and arguments come from each test. Tests check the exit code, the collected log
 * and where the jars are uploaded, and that a wrong password fails the run.
 */
package org.talend.bigdata.launcher.livy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import javax.ws.rs.WebApplicationException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.talend.bigdata.launcher.TestJob;
import org.talend.bigdata.launcher.security.HDInsightCredentials;

import stubs.LivyStub;
import stubs.LocalFileSystem;

public class SparkJobTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static LivyStub livy;

    private static LocalFileSystem fs;

    private static String jar;

    private static String lib;

    @BeforeClass
    public static void start() throws Exception {
        // The stub checks basic auth against admin/secret, so job("wrong") gets 401.
        livy = new LivyStub(0, "admin", "secret");
        fs = new LocalFileSystem(tmp.newFolder("storage"));
        // The job class and the lib class go in separate jars, so that both upload paths,
        // runs/x/jar and runs/x/libjars, are exercised.
        jar = TestJob.jar(tmp.getRoot(), "job.jar", TestJob.class);
        lib = TestJob.jar(tmp.getRoot(), "lib.jar", TestJob.Lib.class);
    }

    @AfterClass
    public static void stop() {
        livy.stop();
    }

    private static SparkJob job(String password, String... args) {
        return new SparkJob.Builder().withFileSystem(fs).withCredentials(new HDInsightCredentials("admin", password))
                .withLivyEndpoint(livy.getUrl()).withRemoteFolder("runs/x").withJarToExecute(jar).withLibJars(lib)
                .withClassToExecute(TestJob.class.getName()).withArgs(Arrays.asList(args))
                .withConf(Collections.singletonMap("spark.executor.instances", "1")).withAppName("app").build();
    }

    /**
     * The timeout bounds the run, since executeJob keeps asking the stub for the state until the
     * child process ends.
     */
    @Test(timeout = 60000)
    public void runsTheJarOnLivyAndReturnsItsCodeAndLog() throws Exception {
        SparkJob job = job("secret", "a", "b");
        assertEquals(0, job.executeJob());
        // The expected log is the child process's output, one line per entry, each ending in a
        // newline: a "-calledByLivy" line, then the arguments a and b.
        assertEquals("-calledByLivy\na\nb\n", job.getJobLog().toString());
        assertTrue(new File(fs.file("runs/x/jar"), "job.jar").isFile());
        assertTrue(new File(fs.file("runs/x/libjars"), "lib.jar").isFile());

        // In the stub, exit 1 gives state "dead" and exit 143 (above 128) gives "killed";
        // executeJob returns 1 for both.
        assertEquals(1, job("secret", "exit=1").executeJob());
        assertEquals(1, job("secret", "exit=143").executeJob());
    }

    @Test(expected = WebApplicationException.class)
    public void wrongCredentialsFailTheRun() throws Exception {
        // The stub answers 401 to the wrong password, and the run fails with
        // WebApplicationException.
        job("wrong").executeJob();
    }
}
