package org.talend.bigdata.launcher.google.dataproc;

import com.google.api.services.dataproc.Dataproc;
import com.google.api.services.dataproc.model.Job;
import com.google.api.services.dataproc.model.JobPlacement;
import com.google.api.services.dataproc.model.JobReference;
import com.google.api.services.dataproc.model.SparkJob;
import com.google.api.services.dataproc.model.SubmitJobRequest;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Map;

/**
 * Spark job on Google Dataproc. Instances are created only through Builder.
 */
public class DataprocSparkJob extends GoogleDataprocJob {

    private DataprocSparkJob(String talendJobName, String clusterName, String projectId, String region,
            String jarsBucket, String serviceAccountCredentialsPath, String libJars, Map<String, String> conf,
            String jarToExecute, String mainClass, List<String> args) {
        this.talendJobName = talendJobName;
        this.clusterName = clusterName;
        this.projectId = projectId;
        this.region = region;
        this.jarsBucket = jarsBucket;
        this.serviceAccountCredentialsPath = serviceAccountCredentialsPath;
        this.libJars = libJars;
        this.conf = conf;
        this.jarToExecute = jarToExecute;
        this.mainClass = mainClass;
        this.args = args;
    }

    /**
     * Submits the Spark job to clusterName with talendJobName as its job id; jarUris start with the
     * job jar.
     */
    @Override
    protected Job execute(List<String> jarUris) throws IOException, GeneralSecurityException {
        Dataproc dataproc = DataprocDriver.createDataprocClient(getTalendJobName(), serviceAccountCredentialsPath);
        SparkJob sparkJob = new SparkJob().setMainClass(mainClass).setJarFileUris(jarUris).setArgs(args)
                .setProperties(conf);
        Job job = new Job().setReference(new JobReference().setJobId(getTalendJobName()))
                .setPlacement(new JobPlacement().setClusterName(clusterName)).setSparkJob(sparkJob);
        return dataproc.projects().regions().jobs()
                .submit(projectId, region, new SubmitJobRequest().setJob(job)).execute();
    }

    public static class Builder {

        private String talendJobName;

        private String clusterName;

        private String projectId;

        private String region;

        private String jarsBucket;

        private String serviceAccountCredentialsPath;

        private String libJars;

        private Map<String, String> conf;

        private String jarToExecute;

        private String mainClass;

        private List<String> args;

        public Builder withTalendJobName(String talendJobName) {
            this.talendJobName = talendJobName;
            return this;
        }

        public Builder withClusterName(String clusterName) {
            this.clusterName = clusterName;
            return this;
        }

        public Builder withProjectId(String projectId) {
            this.projectId = projectId;
            return this;
        }

        public Builder withRegion(String region) {
            this.region = region;
            return this;
        }

        public Builder withJarsBucket(String jarsBucket) {
            this.jarsBucket = jarsBucket;
            return this;
        }

        public Builder withServiceAccountCredentialsPath(String serviceAccountCredentialsPath) {
            this.serviceAccountCredentialsPath = serviceAccountCredentialsPath;
            return this;
        }

        public Builder withLibJars(String libJars) {
            this.libJars = libJars;
            return this;
        }

        public Builder withConf(Map<String, String> conf) {
            this.conf = conf;
            return this;
        }

        public Builder withJarToExecute(String jarToExecute) {
            this.jarToExecute = jarToExecute;
            return this;
        }

        public Builder withMainClass(String mainClass) {
            this.mainClass = mainClass;
            return this;
        }

        public Builder withArgs(List<String> args) {
            this.args = args;
            return this;
        }

        public DataprocSparkJob build() {
            return new DataprocSparkJob(talendJobName, clusterName, projectId, region, jarsBucket,
                    serviceAccountCredentialsPath, libJars, conf, jarToExecute, mainClass, args);
        }
    }
}
