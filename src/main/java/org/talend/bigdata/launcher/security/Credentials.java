package org.talend.bigdata.launcher.security;

import org.apache.cxf.jaxrs.client.JAXRSClientFactoryBean;

/**
 * Put on each REST client factory before its client is created.
 */
public interface Credentials {

    public void setCredentials(JAXRSClientFactoryBean factory);

}
