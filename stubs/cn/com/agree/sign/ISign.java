/*
 * 替代品：代为实现厂商签名库 cn.com.agree.sign 的签名接口（原库无处可得）。
 */
package cn.com.agree.sign;

/**
 * 签名工具：签名值均为Base64文本
 */
public interface ISign {
    String name();

    /** 对数据直接签名 */
    byte[] sign(byte[] data) throws Exception;

    /** 先摘要再签名 */
    byte[] hashAndSign(byte[] data) throws Exception;

    /** 先摘要再验签 */
    boolean hashAndVerify(byte[] data, byte[] sign) throws Exception;

    /** 对文件摘要后验签 */
    boolean hashAndVerify(String file, byte[] sign) throws Exception;
}
