/*
 * 替代品：代为实现行方文件客户端 com.paic.pafa.fileclient 的文件访问接口（原库无处可得）。
 */
package com.paic.pafa.fileclient;

/**
 * 文件访问：打开连接、复制文件、关闭连接
 */
public interface IAccess {
    void open() throws Exception;

    void close() throws Exception;

    /**
     * 复制文件，两端恰有一端是 ftps://host:port/path 形式的远端地址：
     * from为远端时下载，to为远端时上传。失败返回false
     */
    boolean copy(String from, String to) throws Exception;
}
