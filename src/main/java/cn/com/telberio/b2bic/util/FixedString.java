/*
 * Pads or cuts a string to an exact byte length in a given encoding, for fixed-width message
 * fields.
 */
package cn.com.telberio.b2bic.util;

import java.io.UnsupportedEncodingException;

/**
 * 定长字段：长度按指定编码的字节数计算
 */
public class FixedString {

    /**
     * 取定长值
     * 
     * @param value 原值
     * @param encoding 编码
     * @param len 字节长度
     * @param type 'X'-字符型，左对齐右补空格；'9'-数字型，右对齐左补0
     */
    public static String getFixedValue(String value, String encoding, int len, char type)
            throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        int size = 0;
        // 超长时按字符截断，不截断半个汉字
        for (int i = 0; i < value.length(); i++) {
            String c = value.substring(i, i + 1);
            int n = c.getBytes(encoding).length;
            // Example in GBK with len 5: "ab中文" keeps a and b (2 bytes) and 中 (4 bytes), then
            // stops because 文 would make 6.
            if (size + n > len) {
                break;
            }
            sb.append(c);
            size += n;
        }
        // Each pad counts as one byte, so that example gives "ab中 " for 'X' and "0ab中" for '9';
        // "42" with len 5 and '9' gives "00042".
        for (; size < len; size++) {
            if (type == '9') {
                sb.insert(0, '0');
            } else {
                sb.append(' ');
            }
        }
        return sb.toString();
    }
}
