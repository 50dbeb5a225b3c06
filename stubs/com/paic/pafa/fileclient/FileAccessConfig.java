/*
 * 替代品：代为实现行方文件客户端 com.paic.pafa.fileclient 的连接配置（原库无处可得）。
 */
package com.paic.pafa.fileclient;

/**
 * 文件服务器连接配置。各数组按下标一一对应，本替代品只用第一组
 */
public class FileAccessConfig {

    private String[] hosts;

    private int[] ports;

    /** 第二端口，原库用途不明，本替代品不用 */
    private int[] ports2;

    private String[] users;

    private String[] passwords;

    private String[] encodings;

    private boolean localPasv;

    public FileAccessConfig(String[] hosts, int[] ports, int[] ports2, String[] users, String[] passwords) {
        this.hosts = hosts;
        this.ports = ports;
        this.ports2 = ports2;
        this.users = users;
        this.passwords = passwords;
    }

    public String[] getHosts() {
        return hosts;
    }

    public int[] getPorts() {
        return ports;
    }

    public String[] getUsers() {
        return users;
    }

    public String[] getPasswords() {
        return passwords;
    }

    public String[] getEncodings() {
        return encodings;
    }

    /** 控制连接编码，取第一个 */
    public void setEncodings(String[] encodings) {
        this.encodings = encodings;
    }

    public boolean isLocalPasv() {
        return localPasv;
    }

    /** 是否使用被动模式 */
    public void setLocalPasv(boolean localPasv) {
        this.localPasv = localPasv;
    }
}
