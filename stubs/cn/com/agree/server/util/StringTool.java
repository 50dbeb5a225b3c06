/*
 * 替代品：代为实现厂商框架 cn.com.agree.server 的字符串工具（原库无处可得）。
 */
package cn.com.agree.server.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;

/**
 * 字符串工具：异常堆栈、十六进制显示、填充等
 */
public class StringTool {

    private static final char[] HEX = "0123456789abcdef".toCharArray();
    private static final Charset GBK = Charset.forName("GBK");

    /** 取异常堆栈文本 */
    public static String getErrorStack(Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /** 十六进制表格显示：每行16字节，行首为偏移 */
    public static String toHexTable(byte[] data) {
        if (data == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (int off = 0; off < data.length; off += 16) {
            sb.append(String.format("%08x: ", off));
            StringBuilder asc = new StringBuilder();
            for (int i = off; i < off + 16; i++) {
                if (i < data.length) {
                    int b = data[i] & 0xff;
                    sb.append(HEX[b >> 4]).append(HEX[b & 0x0f]).append(' ');
                    asc.append(b >= 0x20 && b < 0x7f ? (char) b : '.');
                } else {
                    sb.append("   ");
                }
            }
            sb.append(' ').append(asc).append('\n');
        }
        return sb.toString();
    }

    /** 字节按GBK转为文本（用于日志） */
    public static String toString(byte[] data) {
        if (data == null) {
            return "null";
        }
        return new String(data, GBK);
    }

    /** 用字符c填充到len个字符：leftPad为true左补，否则右补；超长不截断 */
    public static String fill(String value, char c, int len, boolean leftPad) {
        String v = value == null ? "" : value;
        StringBuilder pad = new StringBuilder();
        for (int i = v.length(); i < len; i++) {
            pad.append(c);
        }
        return leftPad ? pad + v : v + pad;
    }

    /** 同fill */
    public static String fillChar(String value, char c, int len, boolean leftPad) {
        return fill(value, c, len, leftPad);
    }

    /** 每字节转为两个十六进制数字字符(小写)的ASCII字节 */
    public static byte[] byteToDoubleByte(byte[] data) {
        byte[] ret = new byte[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            int b = data[i] & 0xff;
            ret[2 * i] = (byte) HEX[b >> 4];
            ret[2 * i + 1] = (byte) HEX[b & 0x0f];
        }
        return ret;
    }
}
