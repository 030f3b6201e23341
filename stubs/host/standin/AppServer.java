/*
 * Stand-in for the app's server (test scope, plain Java). It replaces the server the app reaches at the
 * base of BuildSetting's server setting, which can't be had here, and does that server's work for real
 * from a folder of its own files, on 127.0.0.1 and a free port:
 *   POST /ElizaWeb/ElizaAgent.asmx/CheckEngineModels   reads `Versions={models,key}`, answers the key's
 *        checksum and each <folder>/models/ file whose version (first 4 bytes, little-endian) is newer
 *        than the one asked about, inside an XML <string> element (ModelManager cuts the JSON out);
 *   POST /upload                                       the multipart upload of FullscreenActivity:
 *        stores each part as <folder>/uploads/<name>.wav, answers `1` or `0,<n>,<idx>|<why>,...`;
 *   POST /Elizawebservice/AppErrHandler.asmx/ReportError  keeps the last form body in lastErrorReport
 *        (the app posts it over https; this stand-in speaks plain http only);
 *   GET  /<path>                                       serves <folder>/<path>, 404 when missing.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppServer {
    public static final String UPLOAD_PATH = "/upload";
    static final String BOUNDARY = "\r\n-----MyETContestAudioFiles---";
    static final String CLOSING = "\r\n\r\n-----MyETContestAudioFiles-----";

    private final File folder;
    private HttpServer server;
    private ExecutorService executor;
    private int port;
    /** The last body posted to ReportError (`ErrorData={...}`), null until one comes. */
    public volatile String lastErrorReport;

    public AppServer(File folder) {
        this.folder = folder;
    }

    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        port = server.getAddress().getPort();
        return port;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** ModelManager.ExpectedChecksum's formula: the checksum the app expects for its key. */
    static int checksum(int n) {
        return 7 * (n % 17) * (n % 17) * (n % 17) + 2 * (n % 664) * (n % 664) + 5 * n / 71 + 2020;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (ex.getRequestMethod().equals("GET")) {
            File file = new File(folder, path).getCanonicalFile();
            if (!file.toPath().startsWith(folder.getCanonicalFile().toPath()) || !file.isFile()) {
                reply(ex, 404, new byte[0]);
            } else {
                reply(ex, 200, Files.readAllBytes(file.toPath()));
            }
            return;
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        if (path.equals("/ElizaWeb/ElizaAgent.asmx/CheckEngineModels")) {
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            reply(ex, 200, ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<string xmlns=\"http://tempuri.org/\">"
                    + checkEngineModels(new String(body, StandardCharsets.UTF_8)) + "</string>")
                    .getBytes(StandardCharsets.UTF_8));
        } else if (path.equals(UPLOAD_PATH)) {
            reply(ex, 200, upload(new String(body, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1));
        } else if (path.equals("/Elizawebservice/AppErrHandler.asmx/ReportError")) {
            lastErrorReport = new String(body, StandardCharsets.ISO_8859_1);
            reply(ex, 200, new byte[0]);
        } else {
            reply(ex, 404, new byte[0]);
        }
    }

    private String checkEngineModels(String form) throws IOException {
        String versions = form.startsWith("Versions=") ? form.substring("Versions=".length()) : form;
        Map<String, Integer> asked = new HashMap<>();
        Matcher model = Pattern.compile("\\{[^{}]*\\}").matcher(versions);
        while (model.find()) {
            Matcher name = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]*)\"").matcher(model.group());
            Matcher ver = Pattern.compile("\"ver\"\\s*:\\s*\"?(-?\\d+)").matcher(model.group());
            if (name.find() && ver.find()) {
                asked.put(name.group(1), Integer.parseInt(ver.group(1)));
            }
        }
        Matcher key = Pattern.compile("\"key\"\\s*:\\s*(-?\\d+)").matcher(versions);
        int nKey = key.find() ? Integer.parseInt(key.group(1)) : 0;

        StringBuilder models = new StringBuilder();
        File[] files = new File(folder, "models").listFiles();
        if (files != null) {
            for (File f : files) {
                String fileName = f.getName();
                int dot = fileName.lastIndexOf('.');
                String name = dot > 0 ? fileName.substring(0, dot) : fileName;
                if (!f.isFile() || f.length() < 4 || !asked.containsKey(name)) continue;
                byte[] head = new byte[4];
                System.arraycopy(Files.readAllBytes(f.toPath()), 0, head, 0, 4);
                int ver = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt();
                if (ver <= asked.get(name)) continue;
                if (models.length() > 0) models.append(',');
                models.append("{\"name\":\"").append(name).append("\",\"url\":\"").append(baseUrl())
                        .append("/models/").append(fileName).append("\",\"size\":").append(f.length()).append('}');
            }
        }
        return "{\"checksum\":" + checksum(nKey) + ",\"models\":[" + models + "]}";
    }

    private String upload(String body) {
        int end = body.lastIndexOf(CLOSING);
        String[] parts = (end >= 0 ? body.substring(0, end) : body).split(Pattern.quote(BOUNDARY), -1);
        StringBuilder failed = new StringBuilder();
        int failedCount = 0;
        File dir = new File(folder, "uploads");
        dir.mkdirs();
        for (String part : parts) {
            int headEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headEnd < 0 || !name.find() || name.start() > headEnd) continue;
            String partName = name.group(1);
            Matcher idx = Pattern.compile("(\\d*)$").matcher(partName);
            idx.find();
            String data = part.substring(headEnd + 4);
            String why = null;
            if (data.isEmpty()) {
                why = "empty";
            } else {
                try {
                    Files.write(new File(dir, partName + ".wav").toPath(), data.getBytes(StandardCharsets.ISO_8859_1));
                } catch (IOException e) {
                    why = "write";
                }
            }
            if (why != null) {
                failedCount++;
                failed.append(',').append(idx.group(1)).append('|').append(why);
            }
        }
        return failedCount == 0 ? "1" : "0," + failedCount + failed;
    }

    private static void reply(HttpExchange ex, int code, byte[] data) throws IOException {
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
