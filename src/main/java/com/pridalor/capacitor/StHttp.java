/*
 * Sends one blocking HttpURLConnection request to the stored apiUrl plus the given path and
 * returns the status code and body text. StOperationRepo calls it from its single sender thread. A
 * thrown IOException tells that caller to keep the operation.
 */
package com.pridalor.capacitor;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Requests to the library's server, whose base URL is the stored setting apiUrl. */
public final class StHttp {

  private StHttp() {}

  public static final class Response {
    public final int code;
    public final String body;

    Response(int code, String body) {
      this.code = code;
      this.body = body;
    }

    /**
     * Only 2xx counts as ok: 204 is ok, but 301 and 404 are not.
     */
    public boolean ok() {
      return code >= 200 && code < 300;
    }
  }

  /** Sends body as JSON when it is not null; throws when the server cannot be reached. */
  public static Response request(Context context, String method, String path, String body)
      throws IOException {
    // With no apiUrl stored, the URL is the bare path, which new URL rejects with
    // MalformedURLException, an IOException.
    String url = StPrefs.get(context).getString("apiUrl", "") + path;
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    try {
      conn.setRequestMethod(method);
      // A connect or read that takes longer than 15 s throws SocketTimeoutException, which is also
      // an IOException.
      conn.setConnectTimeout(15_000);
      conn.setReadTimeout(15_000);
      if (body != null) {
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = conn.getOutputStream()) {
          out.write(body.getBytes(StandardCharsets.UTF_8));
        }
      }
      int code = conn.getResponseCode();
      // getInputStream throws for codes of 400 and above, so the error stream is read instead;
      // that stream can be null, which gives empty text.
      InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
      String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
      return new Response(code, text);
    } finally {
      // Runs even when writing or reading throws.
      conn.disconnect();
    }
  }
}
