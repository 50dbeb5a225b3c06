/*
 * Standalone main that passes a fixed string to DesReader.read and prints whatever it returns to
 * standard output.
 */
package cn.com.telberio.b2bic.util;

import cn.com.telberio.b2bic.config.DesReader;

public class PasswordUtilTest {
    public  static void main(String[] args) throws Exception {
    	DesReader test = new DesReader();
    	String pwd="txHVlRzyBBmbdtlOFw0t0Q==";
        String decrypted = test.read(pwd);
        System.out.println(decrypted);
    }
}
