/*
 * Builds each SOAP request by hand from the method name and the parameters, posts it, and parses
 * the reply with a namespace-aware DOM parser. send is the only method that touches the network,
 * so every public method, the other names included, shares its timeouts, failure handling and
 * logging. call reads the result element as text. callForRows turns each child element into a
 * ServiceRow whose RecordSet maps column names to TextValue or null. While url is unset, new URL
 * throws, and send treats that as a failed call.
 */
package app.util2;

import android.util.Base64;
import android.util.Log;

import com.zalvevel.common.GlobalDataStore;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import data.RecordSet;
import data.TextValue;

/**
 * Client of the sync web service (SOAP 1.1 over HTTP, e.g. .../service.asmx). Each call posts
 * <Method xmlns="http://tempuri.org/"> with one child element per parameter (bytes as base64) to
 * url, with SOAPAction "http://tempuri.org/Method". The reply's <MethodResult> holds either text
 * or rows: <Row><Column>value</Column>...</Row>, a column with xsi:nil="true" being null.
 * A call that fails (no connection, HTTP error, SOAP fault) sets GlobalDataStore.isCancelled and
 * returns "" or no rows.
 */
public class WebService {
    /**
     * Serves as the namespace of the request element, the prefix of SOAPAction and the namespace
     * used to find the result element.
     */
    private static final String NAMESPACE = "http://tempuri.org/";
    /**
     * Namespace of the nil attribute that marks a null column.
     */
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    public String url;

    /** Calls the method and returns the text of its result. */
    public String call(String method, RequestParams params) {
        Element result = send(method, params);
        // Failure gives "" rather than null, so callers can test length() directly.
        return result == null ? "" : result.getTextContent();
    }

    /** Calls the method and returns the rows of its result (ServiceRow, a TableSqlBuilder). */
    public ArrayList callForRows(String method, RequestParams params) {
        // The list is never null; it is empty when the call fails.
        ArrayList<ServiceRow> rows = new ArrayList<ServiceRow>();
        Element result = send(method, params);
        if (result == null) return rows;
        // Only element children count; whitespace text between rows is skipped.
        for (Node r = result.getFirstChild(); r != null; r = r.getNextSibling()) {
            if (r.getNodeType() != Node.ELEMENT_NODE) continue;
            RecordSet dataSet = new RecordSet();
            for (Node c = r.getFirstChild(); c != null; c = c.getNextSibling()) {
                if (c.getNodeType() != Node.ELEMENT_NODE) continue;
                Element column = (Element) c;
                // getAttributeNS gives "" when the attribute is absent, so only an explicit "true"
                // makes the value null. An empty element without nil becomes the text "".
                boolean nil = "true".equals(column.getAttributeNS(XSI, "nil"));
                // The key is the local name with any prefix dropped. For example,
                // <Row><Name>A</Name><Code xsi:nil="true"/></Row> gives Name "A" and Code null.
                dataSet.add(column.getLocalName(), nil ? null : new TextValue(column.getTextContent()));
            }
            ServiceRow row = new ServiceRow();
            row.dataSet = dataSet;
            rows.add(row);
        }
        return rows;
    }

    // Other names the callers use for the same two calls.
    public String callMethod(String method, RequestParams params) { return call(method, params); }
    public String invoke(String method, RequestParams params) { return call(method, params); }
    public String request(String method, RequestParams params) { return call(method, params); }
    public String callForString(String method, RequestParams params) { return call(method, params); }
    public String callService(String method, RequestParams params) { return call(method, params); }
    /**
     * The result text is discarded; a failure shows only in GlobalDataStore.isCancelled.
     */
    public void post(String method, RequestParams params) { call(method, params); }
    public ArrayList callList(String method, RequestParams params) { return callForRows(method, params); }
    public ArrayList invokeForRows(String method, RequestParams params) { return callForRows(method, params); }

    /** Posts the call and returns the <MethodResult> element of the reply, or null on failure. */
    private Element send(String method, RequestParams params) {
        HttpURLConnection connection = null;
        try {
            StringBuilder body = new StringBuilder();
            body.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                    .append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">")
                    .append("<soap:Body><").append(method).append(" xmlns=\"").append(NAMESPACE).append("\">");
            // Parameters become child elements in the order they were added. add("UserName","a")
            // then add("Password","b") gives <UserName>a</UserName><Password>b</Password>.
            for (Map.Entry<String, Object> param : params.values.entrySet()) {
                Object value = param.getValue();
                // Bytes are base64-encoded without line breaks. A null text value produces an
                // empty element.
                String text = value instanceof byte[] ? Base64.encodeToString((byte[]) value, Base64.NO_WRAP) : (String) value;
                body.append('<').append(param.getKey()).append('>');
                if (text != null) body.append(escape(text));
                body.append("</").append(param.getKey()).append('>');
            }
            body.append("</").append(method).append("></soap:Body></soap:Envelope>");
            // The byte count, not the character count, is what the fixed-length mode below needs.
            byte[] request = body.toString().getBytes("UTF-8");

            connection = (HttpURLConnection) new URL(url).openConnection();
            // Exceeding 30 s to connect or 120 s to read throws, and the catch below handles that
            // like any other failure.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(120000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setRequestProperty("SOAPAction", "\"" + NAMESPACE + method + "\"");
            // Sends a Content-Length header and streams the body instead of buffering it.
            connection.setFixedLengthStreamingMode(request.length);
            OutputStream out = connection.getOutputStream();
            out.write(request);
            out.close();

            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                // Any non-200 reply, including a SOAP fault returned as HTTP 500, throws with the
                // error body in the message and ends in the catch.
                throw new Exception("HTTP " + status + " " + new String(readAll(connection.getErrorStream()), "UTF-8"));
            }
            byte[] reply = readAll(connection.getInputStream());

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(reply));
            // Searches the whole reply by namespace and local name; the method DownloadTable looks
            // for DownloadTableResult.
            NodeList results = document.getElementsByTagNameNS(NAMESPACE, method + "Result");
            if (results.getLength() == 0) throw new Exception("no " + method + "Result in the reply");
            return (Element) results.item(0);
        } catch (Exception ex) {
            Log.v("ZalvevelSQM", "WebService " + method + " - " + ex.getMessage());
            // The flag stays set until a caller clears it, and a sync checks it after each call to
            // stop early.
            GlobalDataStore.isCancelled = true;
            return null;
        } finally {
            // Runs on success and failure alike, releasing the connection in both cases.
            if (connection != null) connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // getErrorStream can return null; an empty body is given back instead.
        if (in == null) return bytes.toByteArray();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) bytes.write(buffer, 0, n);
        in.close();
        return bytes.toByteArray();
    }

    private static String escape(String text) {
        // & is replaced first so that the & of the entities added next is not escaped a second
        // time: "a<b&c" becomes "a&lt;b&amp;c".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
