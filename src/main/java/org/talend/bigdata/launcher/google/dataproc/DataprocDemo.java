/*
 * Builds a Dataproc Spark job that runs the JavaWordCount example class from a local jar on one
 * input file, then prints the job's return code and log.
 */
package org.talend.bigdata.launcher.google.dataproc;

import com.google.common.base.Joiner;

import java.util.Arrays;
import java.util.UUID;

public class DataprocDemo {

    public static void main(String[] args) throws Exception {
        // The two lib jars are passed as one comma-separated string built by Joiner, and the job
        // name gets a random UUID suffix so each run is named differently.
        DataprocSparkJob dataprocSparkJob = new DataprocSparkJob.Builder()
                .withMainClass("org.apache.spark.examples.JavaWordCount")
                .withJarsBucket("gs://datastreams-jdoe/talend-jars/")
                .withJarToExecute("/home/jdoe/Desktop/spark-examples_2.11-2.0.2.jar")
                .withLibJars(Joiner.on(",").join("/home/jdoe/talend/dataproc_1.1.21/antlr4-runtime-4.5.3.jar",
                        "/home/jdoe/talend/dataproc_1.1.21/antlr-2.7.7.jar"))
                .withClusterName("cluster-datastreams-dev").withProjectId("example-project-id")
                .withArgs(Arrays.asList("gs://datastreams-jdoe/input/test.txt"))
                .withRegion("global").withTalendJobName("TalendJob" + UUID.randomUUID())
                .build();

        System.out.println("Execute job returned code " + dataprocSparkJob.executeJob());
        // The log is read only after executeJob has returned.
        System.out.println(dataprocSparkJob.getJobLog());
    }
}
