/*
 * Stand-in for a Spark job server's REST API, on 127.0.0.1: keeps posted jars by app name and runs a
 * job's classPath from its app's jar in a child java process; an uncaught exception that the run
 * printed comes back as the job's ERROR.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class JobServerStub extends StubServer {

    private static final Pattern UNCAUGHT = Pattern.compile("^Exception in thread \"main\" ([\\w.$]+)(?:: (.*))?$");

    private static final Pattern FRAME = Pattern.compile("^\\s+at (.+)$");

    private final File folder = Files.createTempDirectory("jobserver").toFile();

    private final Map<String, Process> processes = new ConcurrentHashMap<String, Process>();

    public JobServerStub(int port, String user, String password) throws IOException {
        super(port, user, password);
    }

    @Override
    protected boolean serve(HttpExchange exchange, String method, String path) throws Exception {
        String jars = "/sparkjobserver/jars/";
        String jobs = "/sparkjobserver/jobs";
        if ("POST".equals(method) && path.startsWith(jars)) {
            Files.write(new File(folder, path.substring(jars.length()) + ".jar").toPath(), body(exchange));
            send(exchange, 200, "{\"status\": \"SUCCESS\"}");
        } else if ("POST".equals(method) && jobs.equals(path)) {
            Map<String, List<String>> query = params(exchange.getRequestURI().getRawQuery());
            File jar = new File(folder, query.get("appName").get(0) + ".jar");
            if (!jar.isFile()) {
                return false;
            }
            String id = UUID.randomUUID().toString();
            // The class's main runs with no arguments, and the posted config body and any other
            // query parameters are ignored. A real Spark job server hands that config to a job
            // class run inside a Spark context.
            processes.put(id, run(Collections.singletonList(jar), query.get("classPath").get(0),
                    Collections.<String>emptyList(), new File(folder, id + ".log"), null));
            send(exchange, 202, "{\"status\": \"STARTED\", \"result\": {\"jobId\": \"" + id + "\"}}");
        } else if ("GET".equals(method) && path.startsWith(jobs + "/") && processes.containsKey(path.substring(jobs.length() + 1))) {
            String id = path.substring(jobs.length() + 1);
            Process process = processes.get(id);
            JSONObject answer = new JSONObject();
            if (process.isAlive()) {
                answer.put("status", "RUNNING");
            } else {
                JSONObject error = null;
                for (String line : Files.readAllLines(new File(folder, id + ".log").toPath(), StandardCharsets.UTF_8)) {
                    Matcher uncaught = UNCAUGHT.matcher(line);
                    Matcher frame = FRAME.matcher(line);
                    if (error == null && uncaught.matches()) {
                        error = new JSONObject();
                        error.put("errorClass", uncaught.group(1));
                        error.put("message", uncaught.group(2));
                        error.put("stack", new JSONArray());
                    } else if (error != null && frame.matches()) {
                        ((JSONArray) error.get("stack")).add(frame.group(1));
                    }
                }
                if (error == null) {
                    answer.put("status", "OK");
                    answer.put("result", process.exitValue());
                } else {
                    answer.put("status", "ERROR");
                    answer.put("ERROR", error);
                }
            }
            send(exchange, 200, answer.toJSONString());
        } else {
            return false;
        }
        return true;
    }
}
