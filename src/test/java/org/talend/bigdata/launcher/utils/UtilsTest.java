/*
 * Tests three Utils helpers without a server. sendFiles must recreate the run folders and upload
 * the jar, return a lib-jar URI only when lib jars are given, and delete the status folder it is
 * given. buildException must require both an error class and a stack, and turn text stack frames
 * into StackTraceElements. toConfString must nest the plain conf under context-settings and the
 * tuning conf under passthrough.
 */
package org.talend.bigdata.launcher.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.security.InvalidParameterException;
import java.util.Collections;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.talend.bigdata.launcher.TestJob;

import stubs.LocalFileSystem;

public class UtilsTest {

    /**
     * A per-test rule, so each test gets an empty storage folder.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void sendFilesRecreatesTheFoldersAndUploadsOnlyTheJarWithoutLibJars() throws Exception {
        LocalFileSystem fs = new LocalFileSystem(tmp.newFolder("storage"));
        // These folders exist beforehand to show that the run folder's libjars is left empty and
        // that the status folder is removed.
        fs.mkdir("runs/x/libjars");
        fs.mkdir("status/old");
        String jar = TestJob.jar(tmp.getRoot(), "job.jar", TestJob.class);
        assertNull(Utils.sendFiles("runs/x", "status", fs, jar, null));
        assertArrayEquals(new String[] { "job.jar" }, fs.file("runs/x/jar").list());
        assertEquals(0, fs.file("runs/x/libjars").list().length);
        assertFalse(fs.exists("status"));

        assertEquals(fs.getFileSystemPrefix() + "/runs/x/libjars/job.jar",
                Utils.sendFiles("runs/x", null, fs, jar, jar));
    }

    @Test
    public void buildExceptionNeedsStackAndClassAndDropsFramesWithoutLine() throws Exception {
        // One input has no stack and the other no errorClass; each must throw
        // InvalidParameterException.
        for (String json : new String[] { "{\"errorClass\": \"java.lang.IllegalStateException\"}", "{\"stack\": []}" }) {
            try {
                Utils.buildException((JSONObject) JSONValue.parse(json));
                // fail(json) names the input that was wrongly accepted.
                fail(json);
            } catch (InvalidParameterException expected) {
            }
        }
        Exception e = Utils.buildException((JSONObject) JSONValue.parse("{\"errorClass\": \"java.lang.IllegalStateException\", "
                + "\"message\": \"boom\", \"stack\": [\"a.B.run(B.java:42)\", \"java.lang.Thread.sleep(Native Method)\"]}"));
        assertTrue(e instanceof IllegalStateException);
        assertEquals("boom", e.getMessage());
        assertArrayEquals(new StackTraceElement[] { new StackTraceElement("a.B", "run", "B.java", 42) }, e.getStackTrace());
    }

    @Test
    public void confStringPutsEntriesInContextSettingsAndTuningInPassthrough() {
        // Each conf entry becomes name = "value" followed by a comma, and the tuning entries sit
        // inside passthrough within context-settings.
        assertEquals("spark {context-settings {a = \"1\",passthrough {b = \"2\",} } }",
                Utils.toConfString(Collections.singletonMap("a", "1"), Collections.singletonMap("b", "2")));
        // Null maps give the same nesting with empty blocks.
        assertEquals("spark {context-settings {passthrough {} } }", Utils.toConfString(null, null));
    }
}
