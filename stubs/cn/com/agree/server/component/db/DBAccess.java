/*
 * 替代品：代为实现厂商框架 cn.com.agree.server 的数据库访问工具（原库无处可得）。
 */
package cn.com.agree.server.component.db;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 数据库访问：按配置(driver,url,user,password,initSql)取连接；初始化时执行建表脚本
 */
public class DBAccess {

    private static final Log log = LogFactory.getLog(DBAccess.class);
    /** Derby：对象已存在 */
    private static final String ALREADY_EXISTS = "X0Y32";

    private static String url;
    private static String user;
    private static String password;

    /** 保存连接参数、加载驱动，并执行initSql脚本(以';'分隔的语句，已存在的表跳过) */
    public static void init(Map cfg) {
        url = (String) cfg.get("url");
        user = (String) cfg.get("user");
        password = (String) cfg.get("password");
        String driver = (String) cfg.get("driver");
        String initSql = (String) cfg.get("initSql");
        try {
            if (driver != null) {
                Class.forName(driver);
            }
            if (initSql != null) {
                runScript(initSql);
            }
        } catch (Exception e) {
            throw new IllegalStateException("数据库初始化失败:" + e.getMessage(), e);
        }
        log.info("数据库初始化完成[" + url + "]");
    }

    private static void runScript(String file) throws Exception {
        String script = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
        Connection conn = null;
        Statement stmt = null;
        try {
            conn = getConn();
            stmt = conn.createStatement();
            for (String sql : script.split(";")) {
                if (sql.trim().length() == 0) {
                    continue;
                }
                try {
                    stmt.execute(sql);
                    log.info("执行初始化语句:" + sql.trim());
                } catch (SQLException e) {
                    if (!ALREADY_EXISTS.equals(e.getSQLState())) {
                        throw e;
                    }
                    log.debug("对象已存在，跳过:" + e.getMessage());
                }
            }
        } finally {
            close(conn, stmt, null);
        }
    }

    /** 取新连接(自动提交) */
    public static Connection getConn() throws SQLException {
        return DriverManager.getConnection(url, user, password);
    }

    /** 静默关闭非空的结果集、语句和连接 */
    public static void close(Connection conn, Statement stmt, ResultSet rs) {
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (SQLException e) {
            log.warn("关闭结果集失败:" + e.getMessage());
        }
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (SQLException e) {
            log.warn("关闭语句失败:" + e.getMessage());
        }
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (SQLException e) {
            log.warn("关闭连接失败:" + e.getMessage());
        }
    }
}
