/*
 * 替代品：代为实现厂商框架 cn.com.agree.server 的先应答后处理命令基类（原库无处可得）。
 */
package cn.com.agree.server.base.command;

import cn.com.agree.server.base.Command;
import cn.com.agree.server.base.SessionContext;

/**
 * 先应答后处理的命令：excute时执行processFst并返回应答；
 * processFst返回true时，应答发出、连接关闭后由服务调用runAfterResponse执行afterResponse。
 */
public abstract class AbstractAynRcvCommand implements Command {

    /** 会话上下文中记录processFst结果的键 */
    private static final String FST_RESULT = AbstractAynRcvCommand.class.getName() + ".fst";

    protected abstract boolean processFst(SessionContext ctx) throws Exception;

    protected abstract void afterResponse(SessionContext ctx) throws Exception;

    public void excute(SessionContext ctx) throws Exception {
        boolean ok = processFst(ctx);
        ctx.put(FST_RESULT, Boolean.valueOf(ok));
    }

    /**
     * 应答发出后调用：仅当processFst返回true时执行afterResponse
     */
    public void runAfterResponse(SessionContext ctx) throws Exception {
        if (Boolean.TRUE.equals(ctx.get(FST_RESULT))) {
            afterResponse(ctx);
        }
    }
}
