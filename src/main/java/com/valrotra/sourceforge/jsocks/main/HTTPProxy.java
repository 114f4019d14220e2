package com.valrotra.sourceforge.jsocks.main;

import android.util.Base64;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HTTPProxy {
    /**
     * base64 encoded user authentication header
     */
    private char[] authCred;

    /**
     * when request is prepared it is stored here
     */
    public String preparedHeader;

    /**
     * Constructs HTTPProxy object that can work with single set of user
     * credentials.
     *
     */
    public HTTPProxy(String authCredString) {
        // NO_WRAP keeps the encoded credentials on one line so the header value is not split.
        // getBytes() uses the platform default charset.
        authCred = Base64.encodeToString(authCredString.getBytes(), Base64.NO_WRAP).toCharArray();
        authCred = String.valueOf(authCred)                              // ensure correct base64
                .replace("\n", "")               //                          |  string
                .replace("\r", "").toCharArray(); // ___________________________|
    }

    /**
     * Makes headers in absoluteURI form from headers in abs_path form.
     * The difference between these forms is that in first one the absolute URI
     * is written (e.g. http://192.168.0.13:2312/test.txt) and in second one only
     * the absolute path is written, instead the name of the host is put on the
     * host line (e.g. /test.txt).
     <p>
     <pre>For example the headers look like this:

     GET /test.txt HTTP/1.1
     host: 192.168.0.13:2312

     And after transformation like this:

     GET http://192.168.0.13:2312/test.txt HTTP/1.1
     host: 192.168.0.13:2312
     </pre>
     *
     * @param request String containing HTTP header to translate.
     * @return String with translated header or {@code null} if translation failed.
     */
    private String absoluteURI(String request) {
        // Requiring the leading CRLF means only a host line after the request line matches. (.+)
        // stops before the CR because . does not match line terminators.
        Pattern pattern = Pattern.compile("\r\nhost: (.+)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(request);
        if (matcher.find()) {
            // This pattern is case-sensitive and not anchored. If no method matches, nothing was
            // translated, so null.
            String translated = request.replaceFirst("((?:GET|HEAD|PUT|POST|DELETE|TRACE|PATCH)) /", "$1 http://" + matcher.group(1) + "/");
            return translated.equals(request) ? null : translated;
        }
        return null;
    }

    /**
     * Adds proxy credentials to request headers
     *
     * @param input request headers
     * @return String with the proxy credentials inserted after the request line,
     * or {@code null} if no request line was found
     */
    private String addProxyAuth(String input) {
        //  request line must end with CRLF
        String startLine = "^(GET|HEAD|PUT|POST|DELETE|TRACE|PATCH) .*\r\n";
        // Without MULTILINE, ^ anchors only at the start of the whole input.
        Pattern pattern = Pattern.compile(startLine, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(input);
        if (matcher.find()) {
            String proxyAuth = "Proxy-Authorization: Basic " + String.valueOf(authCred) + "\r\n";
            // The credentials go directly after the request line, making them the first header.
            return input.substring(0, matcher.end()) + proxyAuth + input.substring(matcher.end());
        }
        return null;
    }

    /**
     * Prepares the request headers; the result is stored in {@link #preparedHeader}.
     * If nothing could be changed then preparedHeader contains the unmodified headers.
     *
     * @param request - REQUEST string to be translated
     * @return true if headers were prepared (modified) or false if no changes were made.
     */
    public boolean prepareRequest(String request) {
        boolean result = false;

        // Set first so the field holds the unmodified input when neither step applies.
        preparedHeader = request;

        String abslURI = absoluteURI(preparedHeader);
        if (abslURI != null) {
            preparedHeader = abslURI;
            result = true;
        }

        String proxyCreds = addProxyAuth(preparedHeader);
        if (proxyCreds != null) {
            preparedHeader = proxyCreds;
            result = true;
        }

        return result;
    }


    /*
    ============================================ REQUEST ==================================================
    CONNECT www.google.com:443 HTTP/1.0
    Proxy-Authorization: Basic <credentials>
     */
    public String requestForConnect(String host, int port) {
        // Locale.ROOT keeps the port digits ASCII whatever the default locale is.
        String requestLine = "CONNECT " + String.format(Locale.ROOT, "%s:%d", host, port)
                + " HTTP/1.0";
        // The empty line ends the header block.
        return requestLine + "\r\n"
                + "Proxy-Authorization: Basic " + String.valueOf(authCred) + "\r\n"
                + "\r\n";
    }

    public static void main() {
    }
}
