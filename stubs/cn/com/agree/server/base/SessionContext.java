/*
 * 替代品：代为实现厂商框架 cn.com.agree.server 的会话上下文（原库无处可得）。
 */
package cn.com.agree.server.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 会话上下文：一次交易过程中的数据容器
 */
public class SessionContext implements Cloneable {

    private Map<String, Object> data = new HashMap<String, Object>();
    private String tradeCode;
    private String corpCode;
    private String versionId;
    private String systemId;
    private String encoding;
    private String errorCode;
    private String errorMsg;
    private byte[] parseData;
    private byte[] buildData;
    private List inputParamsList;
    private List outPutParamsList;

    public void put(String key, Object value) {
        data.put(key, value);
    }

    public Object get(String key) {
        return data.get(key);
    }

    public String getString(String key) {
        Object v = data.get(key);
        return v == null ? null : String.valueOf(v);
    }

    /**
     * 取整数值：Integer或数字串，空白为0
     */
    public int getInt(String key) {
        Object v = data.get(key);
        if (v == null) {
            return 0;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        String s = String.valueOf(v).trim();
        return s.length() == 0 ? 0 : Integer.parseInt(s);
    }

    @Override
    public Object clone() {
        try {
            SessionContext ctx = (SessionContext) super.clone();
            ctx.data = new HashMap<String, Object>(data);
            if (inputParamsList != null) {
                ctx.inputParamsList = new ArrayList(inputParamsList);
            }
            if (outPutParamsList != null) {
                ctx.outPutParamsList = new ArrayList(outPutParamsList);
            }
            return ctx;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getTradeCode() {
        return tradeCode;
    }

    public void setTradeCode(String tradeCode) {
        this.tradeCode = tradeCode;
    }

    public String getCorpCode() {
        return corpCode;
    }

    public void setCorpCode(String corpCode) {
        this.corpCode = corpCode;
    }

    public String getVersionId() {
        return versionId;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public byte[] getParseData() {
        return parseData;
    }

    public void setParseData(byte[] parseData) {
        this.parseData = parseData;
    }

    public byte[] getBuildData() {
        return buildData;
    }

    public void setBuildData(byte[] buildData) {
        this.buildData = buildData;
    }

    public List getInputParamsList() {
        return inputParamsList;
    }

    public void setInputParamsList(List inputParamsList) {
        this.inputParamsList = inputParamsList;
    }

    public List getOutPutParamsList() {
        return outPutParamsList;
    }

    public void setOutPutParamsList(List outPutParamsList) {
        this.outPutParamsList = outPutParamsList;
    }
}
