/*
 * Stand-in for WebHCat (Templeton) MapReduce jar submission, on 127.0.0.1: runs the form's class
 * from its jar and libjars (file URIs of the storage stand-in) in a child java process, and writes
 * stdout, stderr and then exit into the statusdir of the storage folder it was started with.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class WebHCatStub extends StubServer {

    private final File storage;

    private final AtomicLong ids = new AtomicLong();

    public WebHCatStub(int port, String user, String password, File storage) throws IOException {
        super(port, user, password);
        this.storage = storage;
    }

    @Override
    protected boolean serve(HttpExchange exchange, String method, String path) throws Exception {
        if (!"POST".equals(method) || !"/templeton/v1/mapreduce/jar".equals(path)) {
            return false;
        }
        Map<String, List<String>> form = params(new String(body(exchange), StandardCharsets.UTF_8));
        List<File> classpath = new ArrayList<File>();
        classpath.add(file(form.get("jar").get(0)));
        if (form.containsKey("libjars")) {
            for (String jar : form.get("libjars").get(0).split(",")) {
                if (!jar.isEmpty()) {
                    classpath.add(file(jar));
                }
            }
        }
        final File status = new File(storage, form.get("statusdir").get(0));
        status.mkdirs();
        final Process process = run(classpath, form.get("class").get(0), form.get("arg"), new File(status, "stdout"),
                new File(status, "stderr"));
        new Thread() {
            @Override
            public void run() {
                try {
                    File exit = new File(status, "exit.tmp");
                    Files.write(exit.toPath(), String.valueOf(process.waitFor()).getBytes(StandardCharsets.UTF_8));
                    Files.move(exit.toPath(), new File(status, "exit").toPath(), StandardCopyOption.ATOMIC_MOVE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        send(exchange, 200, "{\"id\": \"job_" + ids.incrementAndGet() + "\"}");
        return true;
    }
}
