/*
 * 替代品：代为实现厂商框架 cn.com.agree.server 的校验工具（原库无处可得）。
 */
package cn.com.agree.server.util;

import cn.com.agree.server.exception.CodeAndMsgException;
import cn.com.agree.server.exception.ErrorInfo;

/**
 * 数据校验工具
 */
public class Validator {

    /** 去空白后转为整数，非法时抛出格式错误(Format_CODE)异常 */
    public static int convert2Int(String value, String errMsg) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            CodeAndMsgException exp = new CodeAndMsgException();
            exp.setErrorCode(ErrorInfo.get("Format_CODE"));
            exp.setErrorMsg(errMsg);
            throw exp;
        }
    }

    /** 为空(null或空白)时抛出IllegalArgumentException */
    public static void checkIsEmpty(String value, String errMsg) {
        if (value == null || value.trim().length() == 0) {
            throw new IllegalArgumentException(errMsg);
        }
    }
}
