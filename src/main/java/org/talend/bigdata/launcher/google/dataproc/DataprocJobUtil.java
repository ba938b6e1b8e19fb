package org.talend.bigdata.launcher.google.dataproc;

import com.google.api.services.dataproc.model.JobStatus;
import com.google.cloud.storage.Blob;

import java.util.regex.Pattern;

public class DataprocJobUtil {

    public static final String STATE_DONE = "DONE";

    public static final String STATE_ERROR = "ERROR";

    public static final String STATE_CANCELLED = "CANCELLED";

    /**
     * gs://bucket/folder: group 1 is the bucket, group 2 the rest, used as a blob name prefix.
     */
    public static final Pattern GS_URI_PATTERN = Pattern.compile("^gs://([^/]+)/(.*)$");

    /**
     * DONE, ERROR and CANCELLED end the polling; any other state keeps it going.
     */
    public static boolean isJobDone(JobStatus status) {
        String state = status.getState();
        return STATE_DONE.equals(state) || STATE_ERROR.equals(state) || STATE_CANCELLED.equals(state);
    }

    /**
     * Only DONE yields 0.
     */
    public static int convertToReturnCode(JobStatus status) {
        return STATE_DONE.equals(status.getState()) ? 0 : 1;
    }

    public static String getGoogleStorageUri(Blob blob) {
        return "gs://" + blob.getBucket() + "/" + blob.getName();
    }
}
