/*
 * Stand-in for Google Cloud, on 127.0.0.1, for the Dataproc launcher: the part of the Cloud Storage
 * JSON API that it uses (buckets are sub-folders of a local folder, objects files in them), the
 * Dataproc v1 jobs calls (a Spark job runs its main class in a child java process, its output stored
 * as objects), and a plain stand-in for Google sign-in: /token hands out a bearer token to anyone.
 * Run: java -cp ... stubs.GoogleStub PORT FOLDER
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class GoogleStub extends StubServer {

    private static final Pattern BUCKET = Pattern.compile("(?:/download)?/storage/v1/b/([^/]+)(/o(?:/(.+))?)?");

    private static final Pattern UPLOAD = Pattern.compile("/upload/storage/v1/b/([^/]+)/o");

    private static final Pattern JOB = Pattern.compile("/v1/projects/[^/]+/regions/[^/]+/jobs(?::submit|/([^/:]+)(:cancel)?)");

    private static final Pattern GS_URI = Pattern.compile("gs://([^/]+)/(.*)");

    private final File folder;

    private final Map<String, JSONObject> jobs = new ConcurrentHashMap<String, JSONObject>();

    private final Map<String, Process> processes = new ConcurrentHashMap<String, Process>();

    public GoogleStub(int port, File folder) throws IOException {
        super(port, null, null);
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Google stand-in on " + new GoogleStub(Integer.parseInt(args[0]), new File(args[1])).getUrl());
    }

    @Override
    protected boolean serve(HttpExchange exchange, String method, String path) throws Exception {
        Matcher bucket = BUCKET.matcher(path);
        Matcher upload = UPLOAD.matcher(path);
        Matcher job = JOB.matcher(path);
        Map<String, List<String>> query = params(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(method) && "/token".equals(path)) {
            send(exchange, 200, "{\"access_token\": \"" + UUID.randomUUID() + "\", \"token_type\": \"Bearer\", \"expires_in\": 3600}");
        } else if ("GET".equals(method) && bucket.matches()) {
            File dir = new File(folder, bucket.group(1));
            if (!dir.isDirectory()) {
                return false;
            } else if (bucket.group(2) == null) {
                send(exchange, 200, "{\"kind\": \"storage#bucket\", \"id\": \"" + dir.getName() + "\", \"name\": \"" + dir.getName() + "\"}");
            } else if (bucket.group(3) == null) {
                JSONArray items = new JSONArray();
                String prefix = query.containsKey("prefix") ? query.get("prefix").get(0) : "";
                for (Map.Entry<String, File> object : list(dir, "", new TreeMap<String, File>()).entrySet()) {
                    if (object.getKey().startsWith(prefix)) {
                        items.add(metadata(dir.getName(), object.getKey(), object.getValue()));
                    }
                }
                // Every matching object comes back in one answer, with no nextPageToken, and any
                // delimiter parameter is ignored. The real Cloud Storage list pages its results
                // and groups names by a delimiter.
                send(exchange, 200, "{\"kind\": \"storage#objects\", \"items\": " + items + "}");
            } else {
                String name = URLDecoder.decode(bucket.group(3), "UTF-8");
                File object = new File(dir, name);
                if (!object.isFile()) {
                    return false;
                } else if (query.containsKey("alt")) {
                    send(exchange, 200, Files.readAllBytes(object.toPath()), "application/octet-stream");
                } else {
                    // The metadata here holds only kind, bucket, name and size, where the real API
                    // also gives fields such as generation, md5Hash and updated.
                    send(exchange, 200, metadata(dir.getName(), name, object).toJSONString());
                }
            }
        } else if ("POST".equals(method) && upload.matches() && new File(folder, upload.group(1)).isDirectory()) {
            List<byte[]> parts = multipart(exchange);
            String name = (String) ((JSONObject) JSONValue.parse(new String(parts.get(0), StandardCharsets.UTF_8))).get("name");
            File object = new File(new File(folder, upload.group(1)), name);
            object.getParentFile().mkdirs();
            Files.write(object.toPath(), parts.get(1));
            send(exchange, 200, metadata(upload.group(1), name, object).toJSONString());
        } else if ("POST".equals(method) && job.matches() && job.group(1) == null) {
            JSONObject submitted = (JSONObject) ((JSONObject) JSONValue.parse(new String(body(exchange), StandardCharsets.UTF_8))).get("job");
            String id = (String) ((JSONObject) submitted.get("reference")).get("jobId");
            JSONObject spark = (JSONObject) submitted.get("sparkJob");
            List<File> classpath = new ArrayList<File>();
            for (Object uri : (JSONArray) spark.get("jarFileUris")) {
                classpath.add(gsFile((String) uri));
            }
            String output = "gs://" + gsMatcher((String) ((JSONArray) spark.get("jarFileUris")).get(0)).group(1)
                    + "/google-cloud-dataproc-metainfo/" + id + "/jobs/" + id + "/driveroutput";
            File log = gsFile(output + ".000000000");
            log.getParentFile().mkdirs();
            List<String> args = new ArrayList<String>();
            if (spark.get("args") != null) {
                args.addAll((JSONArray) spark.get("args"));
            }
            submitted.put("driverOutputResourceUri", output);
            // A job ID already in use is silently replaced here, while Dataproc rejects a submit
            // whose job ID already exists.
            jobs.put(id, submitted);
            processes.put(id, run(classpath, (String) spark.get("mainClass"), args, log, null));
            send(exchange, 200, status(id, "PENDING"));
        } else if (job.matches() && jobs.containsKey(job.group(1))) {
            String id = job.group(1);
            Process process = processes.get(id);
            if ("GET".equals(method) && job.group(2) == null) {
                String state = process.isAlive() ? "RUNNING" : process.exitValue() == 0 ? "DONE" : "ERROR";
                // After a cancel, the next get reports CANCELLED at once, even while the process
                // is still ending. Dataproc can report CANCEL_STARTED in between.
                send(exchange, 200, status(id, jobs.get(id).containsKey("cancelled") ? "CANCELLED" : state));
            } else if ("POST".equals(method) && job.group(2) != null && process.isAlive()) {
                jobs.get(id).put("cancelled", true);
                process.destroy();
                send(exchange, 200, status(id, "CANCEL_PENDING"));
            } else {
                send(exchange, 400, "{\"error\": {\"code\": 400, \"message\": \"Job " + id + " is not running\"}}");
            }
        } else {
            return false;
        }
        return true;
    }

    private String status(String id, String state) {
        JSONObject job = new JSONObject(jobs.get(id));
        job.remove("cancelled");
        job.put("status", JSONValue.parse("{\"state\": \"" + state + "\"}"));
        return job.toJSONString();
    }

    private static Map<String, File> list(File dir, String prefix, Map<String, File> objects) {
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                list(file, prefix + file.getName() + "/", objects);
            } else {
                objects.put(prefix + file.getName(), file);
            }
        }
        return objects;
    }

    private static JSONObject metadata(String bucket, String name, File object) {
        JSONObject metadata = new JSONObject();
        metadata.put("kind", "storage#object");
        metadata.put("bucket", bucket);
        metadata.put("name", name);
        metadata.put("size", String.valueOf(object.length()));
        return metadata;
    }

    private static Matcher gsMatcher(String uri) {
        Matcher m = GS_URI.matcher(uri);
        if (!m.matches()) {
            throw new IllegalArgumentException(uri + " is not a gs:// URI");
        }
        return m;
    }

    private File gsFile(String uri) {
        Matcher m = gsMatcher(uri);
        return new File(new File(folder, m.group(1)), m.group(2));
    }

    /**
     * The parts of a multipart/related body: the object's JSON metadata, then its content.
     */
    private static List<byte[]> multipart(HttpExchange exchange) throws IOException {
        String body = new String(body(exchange), StandardCharsets.ISO_8859_1);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        List<byte[]> parts = new ArrayList<byte[]>();
        for (String part : body.split(Pattern.quote(boundary))) {
            int start = part.indexOf("\r\n\r\n");
            if (start >= 0) {
                parts.add(part.substring(start + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }
}
