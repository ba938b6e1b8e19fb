package org.talend.bigdata.launcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * The job that tests submit to the stand-ins, in jars they build: prints each argument on its own
 * line, sleeping N ms at "sleep=N", then exits with the code given as "exit=N" (0 without one).
 * Lib sits in the lib jar.
 */
public class TestJob {

    public static void main(String[] args) throws InterruptedException {
        int code = Lib.code(args);
        for (String arg : args) {
            System.out.println(arg);
            if (arg.startsWith("sleep=")) {
                Thread.sleep(Long.parseLong(arg.substring(6)));
            }
        }
        System.exit(code);
    }

    public static class Lib {
        static int code(String[] args) {
            for (String arg : args) {
                if (arg.startsWith("exit=")) {
                    return Integer.parseInt(arg.substring(5));
                }
            }
            return 0;
        }
    }

    public static class Failing {
        public static void main(String[] args) {
            throw new IllegalStateException("boom");
        }
    }

    /**
     * Writes a jar holding the given compiled classes.
     */
    public static String jar(File folder, String name, Class<?>... classes) throws IOException {
        File jar = new File(folder, name);
        folder.mkdirs();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            for (Class<?> c : classes) {
                String entry = c.getName().replace('.', '/') + ".class";
                out.putNextEntry(new JarEntry(entry));
                try (InputStream in = TestJob.class.getClassLoader().getResourceAsStream(entry)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0;) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        }
        return jar.getPath();
    }
}
