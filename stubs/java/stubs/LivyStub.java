/*
 * Stand-in for Apache Livy's batch REST API, on 127.0.0.1: a posted batch runs its className in a
 * child java process, with its file and jars (file URIs of the storage stand-in) on the classpath.
 * A batch whose process ended by a signal (exit code above 128) is "killed".
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class LivyStub extends StubServer {

    private static final Pattern BATCH = Pattern.compile("/livy/batches/(\\d+)/(state|log)");

    private final AtomicLong ids = new AtomicLong();

    private final Map<Long, Process> processes = new ConcurrentHashMap<Long, Process>();

    private final File folder = Files.createTempDirectory("livy").toFile();

    public LivyStub(int port, String user, String password) throws IOException {
        super(port, user, password);
    }

    @Override
    protected boolean serve(HttpExchange exchange, String method, String path) throws Exception {
        Matcher batch = BATCH.matcher(path);
        if ("POST".equals(method) && "/livy/batches".equals(path)) {
            JSONObject request = (JSONObject) JSONValue.parse(new String(body(exchange), StandardCharsets.UTF_8));
            List<File> classpath = new ArrayList<File>();
            classpath.add(file((String) request.get("file")));
            if (request.get("jars") != null) {
                for (Object jar : (JSONArray) request.get("jars")) {
                    classpath.add(file((String) jar));
                }
            }
            List<String> args = new ArrayList<String>();
            for (Object arg : (JSONArray) request.get("args")) {
                args.add((String) arg);
            }
            long id = ids.incrementAndGet();
            // Request fields other than file, jars, className and args, such as conf, are ignored
            // here, while Livy passes them to spark-submit.
            processes.put(id, run(classpath, (String) request.get("className"), args, new File(folder, id + ".log"), null));
            send(exchange, 201, "{\"id\": " + id + ", \"state\": \"starting\"}");
        } else if ("GET".equals(method) && batch.matches() && processes.containsKey(Long.valueOf(batch.group(1)))) {
            long id = Long.parseLong(batch.group(1));
            JSONObject answer = new JSONObject();
            answer.put("id", id);
            if ("state".equals(batch.group(2))) {
                Process process = processes.get(id);
                answer.put("state", process.isAlive() ? "running" : process.exitValue() == 0 ? "success"
                        : process.exitValue() > 128 ? "killed" : "dead");
            } else {
                JSONArray lines = new JSONArray();
                lines.addAll(Files.readAllLines(new File(folder, id + ".log").toPath(), StandardCharsets.UTF_8));
                // The whole log comes back at once, without Livy's from and total fields, and any
                // from or size query parameters are ignored.
                answer.put("log", lines);
            }
            send(exchange, 200, answer.toJSONString());
        } else {
            return false;
        }
        return true;
    }
}
