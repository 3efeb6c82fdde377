/*
 * Sends requests to a remote service as SOAP over HTTPS and turns the XML replies into DOM
 * elements that parsing helpers read. A caller gets a SoapEnvelopeRequest from newRequest, adds
 * parameters, then passes it to executeRequest. That method renders the envelope, posts it through
 * postXml, parses the reply and narrows it to the single element named by the request's result
 * name. The element it returns is what parseDeviceList, extractField, parseStringList and
 * countItems take as their Object argument. Two pieces of PacketParser static state are shared:
 * sharingMode decides how much XML is logged, and cloudKey.connectionId is written into every
 * request body.
 */
package talnolix;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * SOAP implementation of the cloud service requests.
 */
class CloudSoapService extends PacketParser {

    /**
     * Most log calls use this tag; the response-code line in postXml logs under "sendRequest"
     * instead.
     */
    String logTag = "CloudSoapTemplate";

    /**
     * Convert Element to XML string
     */
    private String serializeElement(Element element) throws TransformerException {
        // A transformer made without a stylesheet is an identity copy, so the element is written
        // out unchanged as XML text; here it serves only the verbose device-list logging.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        DOMSource source = new DOMSource(element);

        StringWriter stringWriter = new StringWriter();
        StreamResult result = new StreamResult(stringWriter);
        transformer.transform(source, result);

        return result.getWriter().toString();
    }

    /**
     * Converts service response stream to the DOM object
     *
     * @param responseStream stream holding the service response
     * @return parsed DOM object or <code>null</code> if parsing fails
     */
    private Document parseDocument(InputStream responseStream) {
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        // doc stays null when building or parsing throws, because the exception is printed rather
        // than rethrown; callers must treat null as a failed parse.
        Document doc = null;
        try {
            DocumentBuilder docBuilder = builderFactory.newDocumentBuilder();
            // external entities are never resolved
            docBuilder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            doc = docBuilder.parse(new InputSource(responseStream));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return doc;
    }

    /**
     * Post soap request to a server and return DOM object, always logging the request XML.
     *
     * @param xmlString xml string to be posted to the server
     * @return parsed DOM object or <code>null</code>
     * @throws CloudException if the request fails
     */
    private Document postXmlQuiet(String xmlString) throws CloudException {
        return postXml(xmlString, true);
    }

    /**
     * Post soap request to a server and return DOM object
     *
     * @param xmlString xml string to be posted to server
     * @param quiet     <code>true</code> to log the request XML whatever the sharing mode
     * @return parsed DOM object or <code>null</code>
     * @throws CloudException if the request fails
     */
    private Document postXml(String xmlString, boolean quiet) throws CloudException {
        HttpsURLConnection connection = null;
        // Stays -1 when the failure happens before the server reports a status, and that -1
        // becomes the CloudException error code.
        int responseCode = -1;
        URL url = null;
        try {
            url = new URL("https://cloud-service.example/externalapp.asmx");
            connection = (HttpsURLConnection) url.openConnection();
            // Content-Length must count UTF-8 bytes, not characters; for example "°C" is 2
            // characters but 3 bytes.
            byte[] postData = xmlString.getBytes("UTF-8");

            Log.d(logTag, "sendRequest(String xmlString) bytes " + postData.length);
            if(PacketParser.sharingMode == PacketParser.SharingMode.ALL || quiet){
                Log.d(logTag, "SEND XML: " + xmlString);
            }

            // Method and headers are set before getOutputStream is first called, because
            // HttpURLConnection rejects request property changes once the connection is open.
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setRequestProperty("Content-Length", String.valueOf(postData.length));
            connection.getOutputStream().write(postData);
            connection.getOutputStream().flush();

            // getOutputStream has already opened the connection, so this connect call is ignored
            // by HttpURLConnection.
            connection.connect();
            Log.d("sendRequest", "response code " + connection.getResponseCode());
            // For an error status of 400 or above, getInputStream throws IOException, which lands
            // in the generic catch below where the status is read again.
            InputStream content = connection.getInputStream();

            // In ALL mode the body is fully buffered so it can be logged, then replayed from
            // memory, because the network stream can be read only once.
            if(PacketParser.sharingMode == PacketParser.SharingMode.ALL){
                ByteArrayOutputStream aaos = new ByteArrayOutputStream(4096);
                byte[] buffer = new byte[4096];
                int s;
                while ((s = content.read(buffer)) != -1) {
                    aaos.write(buffer, 0, s);
                }
                aaos.flush();
                Log.d(logTag, "RECEIVE XML: " + new String(aaos.toString(StandardCharsets.UTF_8.name())));
                content = new ByteArrayInputStream(aaos.toByteArray());
            }

            // Parsing finishes here, before the finally block disconnects, so the DOM never
            // depends on the open connection; a null result from parseDocument is passed through.
            return parseDocument(content);
        } catch (UnknownHostException e) {
            Log.e(logTag, "Unknown Host Exception: hostname=cloud-service.example");
            throw new CloudException(-1, e);
        }
        catch (Exception ex) {
            // The status is re-read so the CloudException carries the HTTP code, for example 404,
            // which also logs the URL; if the connection cannot supply one, the IOException is
            // dropped and the code stays -1.
            if (connection != null) {
                try {
                    responseCode = connection.getResponseCode();
                } catch (IOException e) {
                    // safe to ignore
                }
            }
            Log.e(logTag, "getInputStream threw: Response code " + responseCode, ex);
            if(responseCode == 404) {
                Log.e(logTag, "NOT FOUND: " + ((url != null) ? url.toString() : "<not set>"));
            }
            ex.printStackTrace();
            throw new CloudException(responseCode, ex);
        } finally {
            // Runs on success and on failure, after parsing has consumed the response.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Execute request on server and get answer as DOM object
     *
     * @param request request to be executed
     * @return the answer as a DOM object
     * @throws CloudException
     */
    @Override
    Object executeRequest(PacketParser.SoapRequest request) throws CloudException {

        // The cast relies on readResult returning the rendered envelope string, as
        // SoapEnvelopeRequest does.
        String xml = (String)request.readResult();

        try {
            Document doc = postXmlQuiet(xml);
            // A null document means the reply could not be parsed, and it is reported with error
            // code 0.
            if (doc == null) {
                throw new CloudException(0, "Empty response from service");
            }

            Element outer = doc.getDocumentElement();
            // With no result name the whole document element is returned. Otherwise
            // getElementsByTagName searches every descendant, and exactly one match is required;
            // two matches for method "GetX" give "GetX: 2(<>1) answers in service message".
            if (request.getResultName() != null) {
                NodeList result = outer.getElementsByTagName(request.getResultName());
                if (result.getLength() != 1) {
                    String error = String.format("%s: %d(<>1) answers in service message", request.getMethodName(), result.getLength());
                    throw new CloudException(0, error);
                }
                Node resultNode = result.item(0);
                // When the match is an element, callers receive that element instead of the
                // envelope root.
                if (resultNode instanceof Element) {
                    outer = (Element) result.item(0);
                }

            }
            return outer;
        } catch (CloudException ex) {
            Log.e(logTag, String.format("CloudException: response %d", ex.getErrorCode()), ex.getCause());
            throw ex;
        }
    }


    @Override
    List parseDeviceList(Object sdoResult) {

        // Builds KeyValue pairs of serial number to display name; a null result yields an empty
        // list.
        List list = new ArrayList<PacketParser.KeyValue>();

        if (sdoResult != null) {
            // Every ConnectionsAvailableEx2 descendant is treated as one device entry, in document
            // order.
            NodeList connections = ((Element) sdoResult).getElementsByTagName("ConnectionsAvailableEx2");
            Log.v(logTag, "decodeDeviceList() device list : " + connections.getLength());
            if (connections.getLength() != 0) {
                for (int j = 0; j < connections.getLength(); j++) {
                    Element item = (Element) connections.item(j);
                    try {
                        Log.v(logTag, "decodeDeviceList() device list : " + serializeElement(item));
                    } catch (TransformerException ex) {
                        ex.printStackTrace();
                    }
                    // Each entry must contain a SerialNumber element, otherwise item(0) returns
                    // null and getTextContent throws.
                    String serialNumber = item.getElementsByTagName("SerialNumber").item(0).getTextContent();

                    String name = "";
                    // A friendly name whose text is "anyType{}" is treated the same as a missing
                    // one.
                    if (item.getElementsByTagName("FriendlyName").getLength() != 0 && !item.getElementsByTagName("FriendlyName").item(0).getTextContent().equals("anyType{}") ) {
                        name = item.getElementsByTagName("FriendlyName").item(0).getTextContent();

                    }
                    if (name.isEmpty()) {
                        // Fallback name is the serial plus the first word of ProductName; for
                        // example serial "123" with product "Probe X" gives "123 Probe".
                        // ProductName must then be present.
                        name = serialNumber + " " + item.getElementsByTagName("ProductName").item(0).getTextContent().split(" ")[0];
                    }
                    list.add(new PacketParser.KeyValue(serialNumber, name));
                }
            }
        }

        return list;
    }

    @Override
    int countItems(Object result) {
        // Counts every child node, including whitespace text nodes, not only child elements.
        return ((Element)result).getChildNodes().getLength();
    }

    @Override
    PacketParser.SoapRequest newRequest(String method, String result) {
        return new SoapEnvelopeRequest(method, result);
    }

    class SoapEnvelopeRequest extends PacketParser.SoapRequest {

        /**
         * The single %s receives the namespaced method element that readResult builds.
         */
        private final String template = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                "<soap:Body>%s</soap:Body></soap:Envelope>";

        private StringBuilder body;

        SoapEnvelopeRequest(String methodName, String resultName) {
            super(methodName, resultName);
            // connectionId is read once, at construction, so every request body starts with a
            // connectionID element holding the value current at that moment.
            body = new StringBuilder(formatTag("connectionID", PacketParser.cloudKey.connectionId.toString()));
        }

        private String formatTag(String tagName, String tagValue) {
            // Name and value are inserted verbatim; addParameter escapes values before they reach
            // here, but tag names are never escaped.
            return String.format("<%s>%s</%s>", tagName, tagValue, tagName);
        }

        private String formatNamespacedTag(String tagName, String tagValue) {
            // The default namespace on the method element also applies to the unprefixed parameter
            // elements nested inside it.
            return String.format("<%s xmlns=\"http://protocols.example/Protocols/ProtocolTestSupport/V1\">%s</%s>", tagName, tagValue, tagName);
        }

        // parameter values are plain text inside the SOAP body
        private String escapeXml(String text) {
            // "&" is replaced first so the ampersands introduced by "&lt;" and "&gt;" are not
            // escaped again. For example, "a<b&c" becomes "a&lt;b&amp;c".
            return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }

        @Override
        PacketParser.SoapRequest addParameter(String name, Object value)
        {
            // Parameters appear in the XML in the order they are added; String.valueOf turns a
            // null value into the text "null".
            body.append(formatTag(name, escapeXml(String.valueOf(value))));
            return this;
        }

        @Override
        Object readResult() {
            // For method "GetX" with one parameter a=1 the body becomes <GetX
            // xmlns="...V1"><connectionID>…</connectionID><a>1</a></GetX>. The body is not reset,
            // so calling this repeatedly gives the same envelope.
            return String.format(template, formatNamespacedTag(getMethodName(), body.toString()));
        }
    }

    @Override
    public String extractField(Object sdo, String name)
    {
        // A null element yields an empty string; a tag that is missing or appears more than once
        // throws IllegalArgumentException instead.
        String result = "";
        if(sdo != null) {
            NodeList nodes = ((Element) sdo).getElementsByTagName(name);
            if(nodes.getLength() == 1){
                result = nodes.item(0).getTextContent();
            }
            else {
                throw new IllegalArgumentException(String.format("Tag '%s' is not found or is not unique", name));
            }
        }
        return result;
    }

    @Override
    List parseStringList(Object sdo, String tagName)
    {
        // Collects the text of every matching descendant in document order; a null element or no
        // matches gives an empty list.
        List list = new ArrayList<String>();
        if (sdo != null) {
            NodeList nodes = ((Element)sdo).getElementsByTagName(tagName);
            if(nodes.getLength() > 0) {
                for(int i = 0; i < nodes.getLength(); i++){
                    list.add(nodes.item(i).getTextContent());
                }
            }
        }
        return list;
    }
}
