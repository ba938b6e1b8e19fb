package org.talend.bigdata.launcher.security;

import org.apache.cxf.jaxrs.client.JAXRSClientFactoryBean;

/**
 * HTTP basic authentication with a user name and a password.
 */
public class HDInsightCredentials implements Credentials {

    private String mUsername;

    private String mPassword;

    public HDInsightCredentials(String username, String password) {
        mUsername = username;
        mPassword = password;
    }

    @Override
    public void setCredentials(JAXRSClientFactoryBean factory) {
        factory.setUsername(mUsername);
        factory.setPassword(mPassword);
    }

}
