/*
 * Checks that DesReader turns text encrypted with TestApp.des back into the same text, including
 * Chinese characters, and that an empty string reads back as empty.
 */
package cn.com.telberio.b2bic;

import static org.junit.Assert.assertEquals;

import cn.com.telberio.b2bic.config.DesReader;

import org.junit.Test;

/**
 * 配置密码解密
 */
public class DesReaderTest {

    @Test
    public void readsBackTextEncryptedWithItsKey() throws Exception {
        assertEquals("口令pwd#1", new DesReader().read(TestApp.des("口令pwd#1")));
        assertEquals("", new DesReader().read(""));
    }
}
