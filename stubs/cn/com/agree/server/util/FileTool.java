/*
 * 替代品：代为实现厂商框架 cn.com.agree.server 的文件工具（原库无处可得）。
 */
package cn.com.agree.server.util;

import java.io.File;

/**
 * 文件路径工具
 */
public class FileTool {

    /** 目录末尾补'/'（已以/或\结尾则不补） */
    public static String addUnixDirSuff(String dir) {
        if (dir.endsWith("/") || dir.endsWith("\\")) {
            return dir;
        }
        return dir + "/";
    }

    /** 取路径中最后一段(文件名) */
    public static String rtrvFileName(String path) {
        int i = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return path.substring(i + 1);
    }

    /** 检查文件存在、是普通文件且可读 */
    public static boolean checkFile(String path) {
        File f = new File(path);
        return f.exists() && f.isFile() && f.canRead();
    }
}
