/*
 * Declares what one HTTP exchange needs from a codec: writing the request headers and body,
 * flushing and finishing the request, reading the response headers, body and trailers, and
 * cancelling.
 */
package http;

import java.io.IOException;
import java.net.ProtocolException;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;

import okio.Sink;
import okio.Source;

import okhttp3.Connection;

/**
 * 编解码器，把请求编码为发送帧，将响应帧解码为 response。
 */
public interface HttpCodec {

    void flushRequest() throws IOException;

    void finishRequest() throws IOException;

    /**
     * 读取响应头。
     */
    Response.Builder readResponseHeaders(boolean expectContinue) throws IOException;

    long reportedContentLength(Response response);

    /**
     * 返回编码该请求正文的输出流。
     */
    Sink createRequestBody(Request request, long contentLength) throws ProtocolException;

    /**
     * 返回传入响应主体的输入流。
     */
    Source openResponseBody(Response response);

    /**
     * 返回响应尾部的头信息。
     */
    Headers trailers();

    /**
     * 取消此编解码器上进行的调用。
     */
    void cancel();

    /**
     * Gives the okhttp3 connection the codec works on.
     */
    Connection connection();

    /**
     * 写出给定的请求。
     */
    void writeRequestHeaders(Request request) throws IOException;
}
