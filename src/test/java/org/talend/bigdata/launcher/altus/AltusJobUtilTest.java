package org.talend.bigdata.launcher.altus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;

public class AltusJobUtilTest {

    @Test
    public void argsEndWithTheAltusFlagAndPropertiesAreOneQuotedString() {
        assertEquals("\"a\", \"b\", \"-calledByAltus\"", AltusJobUtil.prepareArgs(Arrays.asList("a", "b")));
        assertEquals("\"-calledByAltus\"", AltusJobUtil.prepareArgs(null));
        assertEquals("\"--conf k=v \"", AltusJobUtil.prepareProperties(Collections.singletonMap("k", "v")));
        assertEquals("\"\"", AltusJobUtil.prepareProperties(null));
    }

    @Test
    public void jobArgumentIsTheJobAsJson() {
        JSONObject job = (JSONObject) JSONValue.parse(AltusJobUtil.generateJobArgument("job", "a.Main",
                Arrays.asList("s3a://b/j.jar", "s3a://b/l.jar"), Arrays.asList("x"), Collections.singletonMap("k", "v")));
        JSONObject spark = (JSONObject) job.get("sparkJob");
        assertEquals("job", job.get("name"));
        assertEquals(Arrays.asList("s3a://b/j.jar", "s3a://b/l.jar"), spark.get("jars"));
        assertEquals(Arrays.asList("x", "-calledByAltus"), spark.get("applicationArguments"));
        assertEquals("--conf k=v ", spark.get("sparkArguments"));
        assertEquals("a.Main", spark.get("mainClass"));
    }

    @Test
    public void awsKeysAreMasked() {
        assertEquals("--conf awsAccessKeyId=* x awsSecretAccessKey=* \"",
                AltusJobUtil.maskAwsAccessSecretKeyInSparkConf("--conf awsAccessKeyId=AK1 x awsSecretAccessKey=s_2/y+z \""));
    }

    @Test
    public void monitoringFollowsTheClusterAndWithoutDeletionTheJob() {
        assertTrue(AltusJobUtil.needToMonitorTheJob("CREATING", "COMPLETED", false));
        assertTrue(AltusJobUtil.needToMonitorTheJob("TERMINATING", "COMPLETED", true));
        assertFalse(AltusJobUtil.needToMonitorTheJob("TERMINATING", "RUNNING", false));
        assertTrue(AltusJobUtil.needToMonitorTheJob("CREATED", "COMPLETED", true));
        assertTrue(AltusJobUtil.needToMonitorTheJob("CREATED", "QUEUED", false));
        assertFalse(AltusJobUtil.needToMonitorTheJob("CREATED", "COMPLETED", false));
        assertFalse(AltusJobUtil.needToMonitorTheJob("ERROR", "RUNNING", true));
    }

    @Test
    public void onlyCompletedJobsAndTerminatedClustersSucceed() {
        assertEquals(0, AltusJobUtil.convertToReturnCode("COMPLETED"));
        assertEquals(0, AltusJobUtil.convertToReturnCode("TERMINATED"));
        assertEquals(1, AltusJobUtil.convertToReturnCode("INTERRUPTED"));
        assertEquals(1, AltusJobUtil.convertToReturnCode(null));
    }
}
