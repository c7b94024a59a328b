package com.pelmebex.net;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in server (stubs/server/server.py) as the tests run it: started on a free port of
 * this machine, waited for until it answers, read back through its /logs, stopped after.
 */
public class StandInServer {

  public final int port;
  private final Process process;

  private StandInServer(int port, Process process) {
    this.port = port;
    this.process = process;
  }

  /** Starts the server on a free port with the data file (null: its own data.json). */
  public static StandInServer start(File dataFile) throws Exception {
    int port;
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    List<String> cmd = new ArrayList<>(java.util.Arrays.asList("python3", "stubs/server/server.py", "" + port));
    if (dataFile != null) {
      cmd.add(dataFile.getPath());
    }
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    Thread out = new Thread(() -> {
      try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
        for (String line; (line = r.readLine()) != null; ) {
          System.out.println("[server] " + line);
        }
      } catch (IOException e) {
        // the server has ended
      }
    });
    out.setDaemon(true);
    out.start();
    StandInServer server = new StandInServer(port, p);
    long end = System.currentTimeMillis() + 90_000;
    while (System.currentTimeMillis() < end && p.isAlive()) {
      try {
        server.get("/logs");
        return server;
      } catch (IOException notYet) {
        Thread.sleep(200);
      }
    }
    p.destroy();
    throw new IllegalStateException("stand-in server did not answer on port " + port);
  }

  public String base() {
    return "http://127.0.0.1:" + port;
  }

  /** The logs the server has been sent to that endpoint (e.g. "sendAccessLog"), oldest first. */
  public List<JSONObject> logs(String endpoint) {
    List<JSONObject> list = new ArrayList<>();
    try {
      JSONArray all = JSON.parseArray(new String(get("/logs"), StandardCharsets.UTF_8));
      for (int i = 0; i < all.size(); i++) {
        if (endpoint.equals(all.getJSONObject(i).getString("endpoint"))) {
          list.add(all.getJSONObject(i).getJSONObject("log"));
        }
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    return list;
  }

  /** The first log sent to the endpoint whose field has that value, or null. */
  public JSONObject log(String endpoint, String field, String value) {
    for (JSONObject log : logs(endpoint)) {
      if (value.equals(log.getString(field))) {
        return log;
      }
    }
    return null;
  }

  /** The body of a GET of that path or full URL. */
  public byte[] get(String path) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(path.startsWith("http") ? path : base() + path).openConnection();
    c.setConnectTimeout(2000);
    try (InputStream in = c.getInputStream()) {
      return in.readAllBytes();
    } finally {
      c.disconnect();
    }
  }

  public void stop() throws InterruptedException {
    process.destroy();
    process.waitFor();
  }
}
