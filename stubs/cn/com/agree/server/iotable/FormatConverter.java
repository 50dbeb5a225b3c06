/*
 * 替代品：代为实现厂商框架 cn.com.agree.server 的定长报文格式转换器（原库无处可得）。
 */
package cn.com.agree.server.iotable;

import cn.com.agree.server.base.SessionContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 定长报文拆包/组包。
 * <p>映射文件(ioFileBaseDir下的ioFileMapFileName)按交易码与类型指定格式文件：
 * <pre>
 * &lt;iomap&gt;
 *     &lt;map tradeCode="A001" type="BULK" file="head.xml"/&gt;
 * &lt;/iomap&gt;
 * </pre>
 * 格式文件按顺序列出字段，len为字节数，type为X(文本，左对齐补空格)或9(数字，右对齐补0)：
 * <pre>
 * &lt;format&gt;
 *     &lt;field name="head_systemId" len="2" type="X"/&gt;
 * &lt;/format&gt;
 * </pre>
 */
public class FormatConverter {

    private static final Log log = LogFactory.getLog(FormatConverter.class);
    private static final FormatConverter instance = new FormatConverter();

    /** 格式文件所在目录 */
    public static String ioFileBaseDir;
    /** 映射文件名 */
    public static String ioFileMapFileName;

    /** 交易码|类型 -> 格式文件名 */
    private Map<String, String> fileMap;
    /** 格式文件名 -> 字段列表 */
    private final Map<String, List<Field>> formats = new HashMap<String, List<Field>>();

    private static class Field {
        String name;
        int len;
        boolean number;
    }

    public static FormatConverter getInstance() {
        return instance;
    }

    /** 按字段格式把ctx.getParseData()拆到ctx中(值去空白) */
    public void parse(SessionContext ctx, String type) throws Exception {
        List<Field> fields = getFormat(ctx.getTradeCode(), type);
        String encoding = encoding(ctx);
        byte[] data = ctx.getParseData();
        int off = 0;
        for (Field f : fields) {
            if (off + f.len > data.length) {
                throw new IllegalArgumentException("报文长度不足:字段[" + f.name + "]需到第" + (off + f.len)
                        + "字节，实际" + data.length + "字节");
            }
            ctx.put(f.name, new String(data, off, f.len, encoding).trim());
            off += f.len;
        }
    }

    /** 按字段格式把ctx中的字段组成定长数据，放入ctx.setBuildData() */
    public void build(SessionContext ctx, String type) throws Exception {
        List<Field> fields = getFormat(ctx.getTradeCode(), type);
        String encoding = encoding(ctx);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Field f : fields) {
            Object v = ctx.get(f.name);
            byte[] b;
            if (v == null) {
                b = new byte[0];
            } else {
                String s = String.valueOf(v);
                b = cut(f.number ? s.trim() : s, f.len, encoding);
            }
            byte pad = (byte) (f.number && v != null ? '0' : ' ');
            if (f.number) {
                fill(out, pad, f.len - b.length);
                out.write(b);
            } else {
                out.write(b);
                fill(out, pad, f.len - b.length);
            }
        }
        ctx.setBuildData(out.toByteArray());
    }

    private static String encoding(SessionContext ctx) {
        return ctx.getEncoding() == null ? "GBK" : ctx.getEncoding();
    }

    private static void fill(ByteArrayOutputStream out, byte pad, int n) {
        for (int i = 0; i < n; i++) {
            out.write(pad);
        }
    }

    /** 编码后超过len字节时，按字符边界截断到不超过len字节 */
    private static byte[] cut(String s, int len, String encoding) throws Exception {
        byte[] b = s.getBytes(encoding);
        if (b.length <= len) {
            return b;
        }
        int end = s.length();
        while (end > 0 && b.length > len) {
            end = s.offsetByCodePoints(end, -1);
            b = s.substring(0, end).getBytes(encoding);
        }
        return b;
    }

    private synchronized List<Field> getFormat(String tradeCode, String type) throws Exception {
        if (fileMap == null) {
            fileMap = loadMap();
        }
        String fileName = fileMap.get(tradeCode + "|" + type);
        if (fileName == null) {
            throw new IllegalArgumentException("未配置报文格式:交易码[" + tradeCode + "]类型[" + type + "]");
        }
        List<Field> fields = formats.get(fileName);
        if (fields == null) {
            fields = loadFormat(fileName);
            formats.put(fileName, fields);
        }
        return fields;
    }

    private Map<String, String> loadMap() throws Exception {
        File file = new File(ioFileBaseDir, ioFileMapFileName);
        log.info("加载报文格式映射文件[" + file.getPath() + "]");
        Document doc = new SAXReader().read(file);
        Map<String, String> map = new HashMap<String, String>();
        for (Element e : doc.getRootElement().elements("map")) {
            map.put(e.attributeValue("tradeCode") + "|" + e.attributeValue("type"), e.attributeValue("file"));
        }
        return map;
    }

    private List<Field> loadFormat(String fileName) throws Exception {
        File file = new File(ioFileBaseDir, fileName);
        log.info("加载报文格式文件[" + file.getPath() + "]");
        Document doc = new SAXReader().read(file);
        List<Field> fields = new ArrayList<Field>();
        for (Element e : doc.getRootElement().elements("field")) {
            Field f = new Field();
            f.name = e.attributeValue("name");
            f.len = Integer.parseInt(e.attributeValue("len").trim());
            f.number = "9".equals(e.attributeValue("type"));
            fields.add(f);
        }
        return fields;
    }
}
