/*
 * 替代品：代为实现厂商框架 cn.com.agree.server 的Base64编解码工具（原库无处可得）。
 */
package cn.com.agree.server.util;

/**
 * Base64编解码（不换行）
 */
public class Base64 {

    /** 编码 */
    public static byte[] encode(byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }

    /** 解码 */
    public static byte[] decode(byte[] data) {
        return java.util.Base64.getDecoder().decode(data);
    }
}
