/*
 * Submits a MapReduce jar job through the WebHCat REST API. sendFiles uploads the jar and libjars
 * with the remote and status folders. callWS then posts a form naming the uploaded jar, the main
 * class, a status directory and arguments. The caller must set the jar and class with the setters
 * first.
 */
package org.talend.bigdata.launcher.webhcat;

import com.microsoft.azure.storage.StorageException;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;

import org.apache.cxf.jaxrs.client.JAXRSClientFactoryBean;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.jaxrs.ext.form.Form;
import org.talend.bigdata.launcher.fs.FileSystem;
import org.talend.bigdata.launcher.utils.Utils;

public class MapReduceJob extends WebHCatJob {

    protected String mJarToExecute;

    protected String mClassToExecute;

    public MapReduceJob(FileSystem fs) {
        super();
        mFileSystem = fs;
    }

    @Override
    public int callWS(String libjars) {
        JAXRSClientFactoryBean factory = new JAXRSClientFactoryBean();

        mCredentials.setCredentials(factory);
        factory.setAddress(mWebhcatEndpoint);
        WebClient client = factory.createWebClient();
        client.path("templeton/v1/mapreduce/jar");
        client.type("application/x-www-form-urlencoded");
        client.accept("*/*");

        Form form = new Form();
        form.set("user.name", mUsername);
        File jarToExecute = new File(mJarToExecute);
        // Rebuilds the upload location from the local name, so remote folder "work" and jar
        // "/tmp/app.jar" give prefix + "/work/jar/app.jar".
        form.set("jar", mFileSystem.getFileSystemPrefix() + "/" + mRemoteFolder + "/jar/" + jarToExecute.getName());
        form.set("class", mClassToExecute);
        form.set("statusdir", "/" + mStatusFolder);
        form.set("libjars", libjars);
        // The marker argument is added before any user arguments, so it comes first among the
        // "arg" values.
        form.set("arg", "-calledByTempleton");

        // With null or empty arguments, only the marker is sent.
        if (mArgs != null && mArgs.size() > 0) {
            for (String mArg : mArgs) {
                form.set("arg", mArg);
            }
        }

        client.post(form, String.class);

        // The response body is dropped, and the caller gets only the HTTP status code.
        return client.getResponse().getStatus();
    }

    @Override
    public String sendFiles() throws IOException, InvalidKeyException, URISyntaxException, StorageException {
        return Utils.sendFiles(mRemoteFolder, mStatusFolder, mFileSystem, mJarToExecute, mLibjars);
    }

    public void setClassToExecute(String clazz) {
        mClassToExecute = clazz;
    }

    public void setJarToExecute(String jar) {
        this.mJarToExecute = jar;
    }

}
