/*
 * 替代品：代为实现行方文件客户端 com.paic.pafa.fileclient 的客户端工厂（原库无处可得）。
 */
package com.paic.pafa.fileclient;

/**
 * 文件客户端工厂
 */
public class FileClient {

    /** 按配置创建FTPS文件访问对象（尚未连接，需调用open） */
    public static IAccess createFileClient(FileAccessConfig config) {
        return new FtpsAccess(config);
    }
}
