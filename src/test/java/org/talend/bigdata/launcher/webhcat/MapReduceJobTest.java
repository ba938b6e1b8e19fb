/*
 * Runs MapReduceJob against WebHCatStub, with LocalFileSystem as storage. The job is set up
 * through setters: credentials, endpoint, user, remote and status folders, lib and job jars, and
 * the class to run. It is then executed twice with different arguments. The test checks that the
 * exit code and the log are read back from each run, and that the second run's log shows only its
 * own arguments.
 */
package org.talend.bigdata.launcher.webhcat;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.talend.bigdata.launcher.TestJob;
import org.talend.bigdata.launcher.security.HDInsightCredentials;

import stubs.LocalFileSystem;
import stubs.WebHCatStub;

public class MapReduceJobTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void runsTheJarAndReadsItsExitCodeAndOutputFromTheStatusFolder() throws Exception {
        LocalFileSystem fs = new LocalFileSystem(tmp.newFolder("storage"));
        // The stub gets the same root folder that fs uses.
        WebHCatStub webhcat = new WebHCatStub(0, "admin", "secret", fs.file(""));
        MapReduceJob job = new MapReduceJob(fs);
        job.setCredentials(new HDInsightCredentials("admin", "secret"));
        job.setWebhcatEndpoint(webhcat.getUrl());
        job.setUsername("admin");
        job.setRemoteFolder("runs/x");
        job.setStatusFolder("runs/status");
        job.setLibjars(TestJob.jar(tmp.getRoot(), "lib.jar", TestJob.Lib.class));
        job.setJarToExecute(TestJob.jar(tmp.getRoot(), "job.jar", TestJob.class));
        job.setClassToExecute(TestJob.class.getName());
        try {
            // The "exit=3" argument makes the run end with code 3, which both executeJob and
            // getReturnCode must report.
            job.setArgs(Arrays.asList("a", "b", "exit=3"));
            assertEquals(3, job.executeJob());
            assertEquals(3, job.getReturnCode());
            // The log holds a "-calledByTempleton" line, then each argument on its own line.
            assertEquals("-calledByTempleton\na\nb\nexit=3\n", job.getJobLog().toString());

            // The same job object is run again; its log must not carry over lines from the first
            // run.
            job.setArgs(Arrays.asList("c"));
            assertEquals(0, job.executeJob());
            assertEquals("-calledByTempleton\nc\n", job.getJobLog().toString());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            webhcat.stop();
        }
    }
}
