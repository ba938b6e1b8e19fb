/*
 * Example: one Spark job through the Livy launcher, on the storage and Livy stand-ins of stubs/.
 * The job is ExampleJob below, in the jar that the README command builds.
 */
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.talend.bigdata.launcher.livy.SparkJob;
import org.talend.bigdata.launcher.security.HDInsightCredentials;

import stubs.LivyStub;
import stubs.LocalFileSystem;

public class LivyExample {

    public static void main(String[] args) throws Exception {
        LivyStub livy = new LivyStub(0, "admin", "secret");
        try {
            SparkJob job = new SparkJob.Builder()
                    .withFileSystem(new LocalFileSystem(Files.createTempDirectory("storage").toFile()))
                    .withCredentials(new HDInsightCredentials("admin", "secret")).withLivyEndpoint(livy.getUrl())
                    .withRemoteFolder("example").withJarToExecute(args[0])
                    .withClassToExecute(ExampleJob.class.getName()).withArgs(Arrays.asList("hello", "world"))
                    .withConf(Collections.singletonMap("spark.executor.instances", "1")).withAppName("example").build();
            System.out.println("Return code: " + job.executeJob());
            System.out.print(job.getJobLog());
        } finally {
            livy.stop();
        }
    }
}

class ExampleJob {

    public static void main(String[] args) {
        System.out.println("Hello from the job, called with " + Arrays.asList(args));
    }
}
