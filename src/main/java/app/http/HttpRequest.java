/*
 * Builds an HTTPS GET request from a base URL and a parameter map, and sends it with execute.
 * Parameters are URL-encoded into a query string and appended to the URL. Headers gathered by
 * addHeader are set on a new connection each time, and the UTF-8 body is read whole into an
 * HttpResponse together with the status code.
 */
package app.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class HttpRequest {
  private final String url;
  /**
   * The map is stored as passed, not copied, so changes made before execute show up in the query;
   * keys and non-null values must be Strings or the casts in buildQuery throw ClassCastException.
   */
  private final Map params;
  private final Map headers;

  public HttpRequest(String url, Map params) {
    this.url = url;
    this.params = params;
    this.headers = new HashMap();
  }

  private String buildQuery(Map params) {
    StringBuilder query = new StringBuilder();
    Iterator i = params.entrySet().iterator();
    if (!i.hasNext()) {
      return "";
    }
    Map.Entry element = (Map.Entry) i.next();

    // Each pair becomes key=value after UTF-8 form encoding, and a null value yields "key=". The
    // loop fetches an entry in its body and appends it in its update step, so {a=1, b=2} gives
    // "a=1&b=2" in map iteration order.
    query.append(encode((String) element.getKey()) + "=" + (element.getValue() != null ? encode((String) element.getValue()) : ""));

    for (; i.hasNext(); query.append("&" + encode((String) element.getKey()) + "=" + (element.getValue() != null ? encode((String) element.getValue()) : ""))) {
      element = (Map.Entry) i.next();
    }

    return query.toString();
  }

  private static String encode(String value) {
    try {
      return URLEncoder.encode(value, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  private String appendQuery(String url, Map params) {
    String query = this.buildQuery(params);
    // Joins with "&" when the URL already has a query, or with "?" otherwise: "/p?x=1" plus "a=1"
    // gives "/p?x=1&a=1". An empty query leaves the URL unchanged.
    return query.isEmpty() ? url : (url.contains("?") ? (!url.endsWith("&") ? url + "&" + query : url + query) : url + "?" + query);
  }

  private String readStream(InputStream stream) throws IOException {
    Reader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
    char[] buffer = new char[8 * 1024];
    StringBuilder result = new StringBuilder();

    int read;
    while ((read = reader.read(buffer)) != -1) {
      result.append(buffer, 0, read);
    }

    return result.toString();
  }

  public HttpResponse execute() throws IOException {
    String resultString = null;
    InputStream stream = null;
    HttpsURLConnection connection = null;

    String url = appendQuery(this.url, params);
    O1.b_2.f().i("GET Request URL: " + url);
    URL urlObject = new URL(url);

    try {
      // The cast requires an https URL; a plain http URL yields another connection type, and the
      // cast throws ClassCastException.
      connection = (HttpsURLConnection) urlObject.openConnection();
      connection.setReadTimeout(10000);
      connection.setConnectTimeout(10000);
      connection.setRequestMethod("GET");

      // Request properties can only be set before connect, so headers are applied at this point.
      for (Iterator i = this.headers.entrySet().iterator(); i.hasNext(); ) {
        Map.Entry element = (Map.Entry) i.next();
        connection.addRequestProperty((String) element.getKey(), (String) element.getValue());
      }

      connection.connect();

      int statusCode = connection.getResponseCode();
      // For error statuses getInputStream throws, so execute raises an IOException instead of
      // returning a response; the finally block still disconnects.
      stream = connection.getInputStream();
      if (stream != null) {
        resultString = this.readStream(stream);
      }
      return new HttpResponse(statusCode, resultString);
    } finally {
      if (stream != null) {
        stream.close();
      }
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  public HttpRequest addHeader(String key, String value) {
    headers.put(key, value);
    return this;
  }
}
