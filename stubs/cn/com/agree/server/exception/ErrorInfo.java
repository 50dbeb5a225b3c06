/*
 * 替代品：代为实现厂商框架 cn.com.agree.server 的错误码表（原库无处可得）。
 */
package cn.com.agree.server.exception;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 错误码与错误信息：首次使用时从配置目录(系统属性b2bic.config.dir，默认./configuration/)读取errorInfo.properties(UTF-8)
 */
public class ErrorInfo {

    private static final Log log = LogFactory.getLog(ErrorInfo.class);
    private static final Properties props = load();

    private static Properties load() {
        Properties p = new Properties();
        File file = new File(System.getProperty("b2bic.config.dir", "./configuration/"), "errorInfo.properties");
        try (InputStream in = new FileInputStream(file)) {
            p.load(new InputStreamReader(in, "UTF-8"));
        } catch (IOException e) {
            log.error("读取错误码配置文件[" + file.getPath() + "]失败", e);
        }
        return p;
    }

    /** 按键取值，无此键返回null */
    public static String get(String key) {
        return props.getProperty(key);
    }

    /** 成功码 */
    public static String CODE_OK() {
        return get("CODE_OK");
    }

    /** 成功信息 */
    public static String MSG_OK() {
        return get("MSG_OK");
    }
}
