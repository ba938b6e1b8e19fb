package org.talend.bigdata.launcher;

import org.talend.bigdata.launcher.security.Credentials;

/**
 * Base of every launcher. Launchers without a cancel request inherit cancelJob, which sends
 * nothing.
 */
public abstract class Job {

    protected Credentials mCredentials;

    public void cancelJob() throws Exception {
    }

}
