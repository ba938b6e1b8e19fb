package org.talend.bigdata.launcher.google.dataproc;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.dataproc.Dataproc;
import com.google.api.services.dataproc.DataprocScopes;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageOptions;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import org.apache.commons.lang.StringUtils;

/**
 * Creates the Google clients, authenticated with the service account JSON file when a path is
 * given, with the application default credentials otherwise.
 */
public class DataprocDriver {

    /**
     * Base URL of the Cloud Storage endpoint, such as http://127.0.0.1:8080; Google's own when unset.
     */
    public static final String STORAGE_URL_PROPERTY = "google.storage.url";

    /**
     * Root URL of the Dataproc endpoint, ending with a slash; Google's own when unset.
     */
    public static final String DATAPROC_URL_PROPERTY = "google.dataproc.url";

    public static Storage createStorageService(String credentialsPath, String projectId) throws IOException {
        StorageOptions.Builder builder = StorageOptions.newBuilder().setProjectId(projectId);
        if (StringUtils.isNotEmpty(credentialsPath)) {
            InputStream in = new FileInputStream(credentialsPath);
            try {
                builder.setCredentials(ServiceAccountCredentials.fromStream(in));
            } finally {
                in.close();
            }
        }
        String host = System.getProperty(STORAGE_URL_PROPERTY);
        if (host != null) {
            builder.setHost(host);
        }
        return builder.build().getService();
    }

    public static Dataproc createDataprocClient(String applicationName, String credentialsPath)
            throws IOException, GeneralSecurityException {
        HttpTransport transport = GoogleNetHttpTransport.newTrustedTransport();
        JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
        GoogleCredential credential;
        if (StringUtils.isNotEmpty(credentialsPath)) {
            InputStream in = new FileInputStream(credentialsPath);
            try {
                credential = GoogleCredential.fromStream(in, transport, jsonFactory);
            } finally {
                in.close();
            }
        } else {
            credential = GoogleCredential.getApplicationDefault(transport, jsonFactory);
        }
        if (credential.createScopedRequired()) {
            credential = credential.createScoped(DataprocScopes.all());
        }
        Dataproc.Builder builder = new Dataproc.Builder(transport, jsonFactory, credential)
                .setApplicationName(applicationName);
        String rootUrl = System.getProperty(DATAPROC_URL_PROPERTY);
        if (rootUrl != null) {
            builder.setRootUrl(rootUrl);
        }
        return builder.build();
    }
}
