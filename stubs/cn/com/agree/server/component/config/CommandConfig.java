/*
 * 替代品：代为实现厂商框架 cn.com.agree.server 的处理命令配置（原库无处可得）。
 */
package cn.com.agree.server.component.config;

import cn.com.agree.server.base.Command;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 处理命令配置：交易码 -> 命令类名，格式：
 * <pre>
 * &lt;commands&gt;
 *     &lt;command code="FILE01" class="xxx.FileTransUpCmd"/&gt;
 * &lt;/commands&gt;
 * </pre>
 */
public class CommandConfig {

    private static final Log log = LogFactory.getLog(CommandConfig.class);

    private final Map<String, String> cmdMap = new HashMap<String, String>();

    public CommandConfig(String xmlFile) {
        try {
            Document doc = new SAXReader().read(new File(xmlFile));
            for (Element e : doc.getRootElement().elements("command")) {
                cmdMap.put(e.attributeValue("code"), e.attributeValue("class"));
            }
        } catch (DocumentException e) {
            throw new IllegalArgumentException("读取命令配置文件[" + xmlFile + "]失败", e);
        }
        log.info("加载命令配置[" + xmlFile + "]:" + cmdMap);
    }

    /** 按交易码创建命令实例，未配置返回null */
    public Command createCmd(String code) throws Exception {
        String className = cmdMap.get(code);
        if (className == null) {
            return null;
        }
        return (Command) Class.forName(className).getDeclaredConstructor().newInstance();
    }
}
