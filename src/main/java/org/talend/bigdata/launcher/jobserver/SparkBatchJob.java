/*
 * Concrete JobServerJob whose only construction path is the nested Builder, because the
 * constructor is private. The builder collects the app name, jar path, class, endpoint,
 * credentials and both configuration maps. build hands them to the constructor, which stores them
 * in the inherited fields. Nothing is checked: any value not set stays null, and the maps are
 * stored by reference.
 */
package org.talend.bigdata.launcher.jobserver;

import java.util.Map;

import org.talend.bigdata.launcher.security.Credentials;

public class SparkBatchJob extends JobServerJob {

    /**
     * Assigns each argument straight to the matching inherited field, including mCredentials,
     * which the JobServerJob requests use.
     */
    private SparkBatchJob(String appName, String jarToExecute, String classToExecute, String endpoint, Credentials credentials, Map<String, String> conf,
            Map<String, String> tuningConf) {
        mAppName = appName;
        mJarToExecute = jarToExecute;
        mClassToExecute = classToExecute;
        mEndpoint = endpoint;
        mCredentials = credentials;
        mConf = conf;
        mTuningConf = tuningConf;
    }

    /**
     * Each with method overwrites its field and returns the same builder, so calls chain and the
     * last one wins.
     */
    public static class Builder {

        private String mJarToExecute;

        private String mClassToExecute;

        private String mAppName;

        private String mEndpoint;

        private Credentials mCredentials;

        private Map<String, String> mConf;

        private Map<String, String> mTuningConf;

        public Builder withAppName(String appName) {
            mAppName = appName;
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

        public Builder withEndpoint(String endpoint) {
            mEndpoint = endpoint;
            return this;
        }

        public Builder withCredentials(Credentials credentials) {
            mCredentials = credentials;
            return this;
        }

        public Builder withConf(Map<String, String> conf) {
            mConf = conf;
            return this;
        }

        public Builder withTuningConf(Map<String, String> conf) {
            mTuningConf = conf;
            return this;
        }

        /**
         * Each call creates a new job from the current builder values, and jobs built from one
         * builder share the same map instances.
         */
        public SparkBatchJob build() {
            return new SparkBatchJob(mAppName, mJarToExecute, mClassToExecute, mEndpoint, mCredentials, mConf, mTuningConf);
        }
    }
}
