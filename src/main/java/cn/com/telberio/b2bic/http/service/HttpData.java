/*
 * Reads one HTTP/1.x request from a socket into an HttpReqVo and writes a 200 reply back on the
 * same socket. read takes the request line, then header lines up to the first blank line, then
 * exactly Content-Length body bytes. Every line comes from readLine, which pulls single bytes from
 * the buffered stream. The body is read through that same buffered stream, so bytes already
 * buffered past the headers are not lost.
 */
package cn.com.telberio.b2bic.http.service;

import cn.com.agree.server.base.SessionContext;
import cn.com.telberio.b2bic.http.HttpReqVo;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * HTTP连接数据：读取一个HTTP/1.x请求，写回应答
 */
public class HttpData {

    private Socket socket;
    private InputStream input;

    public HttpData(Socket socket) throws IOException {
        this.socket = socket;
        // All reading must go through this one wrapper, because reading the raw socket stream
        // after readLine would skip bytes the buffer already holds.
        this.input = new BufferedInputStream(socket.getInputStream());
    }

    /**
     * 读取请求：请求行、请求头、按Content-Length读取请求体
     */
    public HttpReqVo read(SessionContext ctx) throws IOException {
        // Only the first two space-separated tokens are used, e.g. "POST /pay HTTP/1.1" gives
        // method POST and url /pay, and the version is ignored.
        String[] reqLine = readLine().split(" ");
        if (reqLine.length < 2) {
            throw new IOException("HTTP请求行非法");
        }
        HttpReqVo vo = new HttpReqVo();
        vo.setMethod(reqLine[0]);
        vo.setUrl(reqLine[1]);
        StringBuilder header = new StringBuilder();
        int len = 0;
        String line;
        while ((line = readLine()).length() > 0) {
            int p = line.indexOf(':');
            // Lines with no colon, or starting with one, are dropped and never reach the header
            // string.
            if (p <= 0) {
                continue;
            }
            String name = line.substring(0, p).trim();
            String value = line.substring(p + 1).trim();
            if ("Content-Length".equalsIgnoreCase(name)) {
                len = Integer.parseInt(value);
            } else if ("Expect".equalsIgnoreCase(name) && "100-continue".equalsIgnoreCase(value)) {
                // The interim reply goes out at once, so a client waiting for it sends its body
                // before readFully blocks on that body.
                socket.getOutputStream().write("HTTP/1.1 100 Continue\r\n\r\n".getBytes("ISO-8859-1"));
            }
            // Headers are joined as name:value pairs split by '|', e.g. Host:a|Content-Length:5.
            header.append(header.length() > 0 ? "|" : "").append(name).append(':').append(value);
        }
        vo.setHeader(header.toString());
        // With no Content-Length, len stays 0 and the body is empty; readFully throws EOFException
        // if the stream ends before len bytes.
        byte[] body = new byte[len];
        new DataInputStream(input).readFully(body);
        vo.setBody(body);
        return vo;
    }

    /**
     * 写应答：状态200，应答体为报文
     */
    public void write(SessionContext ctx, byte[] data) throws IOException {
        // The charset only labels the reply, and data is written exactly as given.
        String encoding = ctx.getEncoding() == null ? "GBK" : ctx.getEncoding();
        String head = "HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=" + encoding + "\r\nContent-Length: "
                + data.length + "\r\nConnection: close\r\n\r\n";
        OutputStream out = socket.getOutputStream();
        out.write(head.getBytes("ISO-8859-1"));
        out.write(data);
        out.flush();
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        // A line ends at LF, and CR bytes are dropped wherever they appear; ISO-8859-1 turns each
        // byte into one char.
        while ((b = input.read()) != '\n') {
            if (b == -1) {
                throw new IOException("HTTP请求不完整");
            }
            if (b != '\r') {
                buf.write(b);
            }
        }
        return buf.toString("ISO-8859-1");
    }
}
