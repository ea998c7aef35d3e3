/*
 * Carries one HTTP response: status code, untyped header map and raw body bytes, stored as given
 * by the constructor.
 */
package app.net;

import java.util.Map;

public class HttpResult {
    public int statusCode;
    public Map headers;
    public byte[] body;

    public HttpResult(int statusCode, Map headers, byte[] body) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = body;
    }

    public byte[] getBody() { return body; }
    public Map getHeaders() { return headers; }
}
