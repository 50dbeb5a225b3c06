/*
 * Exercises the whole application lifecycle. A normal start must open the corpIn and bankIn TCP
 * listeners and a database that has a filetrans table. Stopping must end the main thread, leave no
 * close-info file and free the corpIn port. The app is then restarted in "webonly" mode, where the
 * configured web port serves b2bic.properties and a POST replaces it. The webserver.properties
 * written first points the web service at the same b2bic.properties the normal start reads, so
 * both halves share one configuration.
 */
package cn.com.telberio.b2bic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.agree.server.component.db.DBAccess;
import cn.com.telberio.b2bic.app.CloseMonitor;

import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.Test;

/**
 * 启动、关闭命令与Web管理模式
 */
public class B2bicMainTest {

    @Test
    public void startsServicesAndStopsOnCloseCommandThenWebOnly() throws Exception {
        // Loads the generated configuration, which supplies the listener ports used below.
        Properties props = TestApp.config();
        int webPort = TestApp.freePort();
        File appCfg = new File(TestApp.configDir, "b2bic.properties");
        // Backslashes become forward slashes because a backslash is an escape character in a
        // properties file and would corrupt a Windows path.
        Files.write(new File(TestApp.configDir, "webserver.properties").toPath(),
                ("web.port=" + webPort + "\nweb.configFile=" + appCfg.getPath().replace('\\', '/') + "\n").getBytes());
        TestApp.start();
        int corpIn = Integer.parseInt(props.getProperty("cfgcorp.corpIn.port"));
        // A bare connect and close proves the listener accepts connections; no message is
        // exchanged.
        new Socket("127.0.0.1", corpIn).close();
        new Socket("127.0.0.1", Integer.parseInt(props.getProperty("cfgbank.bankIn.port"))).close();
        // Only a row from count(*) is needed: the query succeeding shows that start initialised
        // DBAccess and that the filetrans table exists.
        try (Connection conn = DBAccess.getConn();
                ResultSet rs = conn.createStatement().executeQuery("select count(*) from filetrans")) {
            assertTrue(rs.next());
        }

        // The same ports and config directory are reused for the web-only run, so everything from
        // the first start must be shut down first.
        TestApp.stop();
        assertFalse(TestApp.mainThread.isAlive());
        assertFalse(new File(TestApp.configDir, CloseMonitor.APP_CLOSE_INFO).exists());
        // A ConnectException is the passing outcome; a successful connect falls through to the
        // AssertionError.
        try {
            new Socket("127.0.0.1", corpIn).close();
            throw new AssertionError("corpIn仍在监听");
        } catch (ConnectException expected) {
        }

        // Web管理模式：只启动Web管理服务，GET查看、POST保存配置文件
        TestApp.start("webonly");
        HttpClient client = HttpClient.newHttpClient();
        URI uri = URI.create("http://127.0.0.1:" + webPort + "/");
        String page = client.send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(page.contains("cfgcorp.corpIn.port=" + corpIn));
        // Posts back the page just fetched with one line appended, so a correct save differs from
        // the old file only by that line.
        HttpResponse<String> saved = client.send(HttpRequest.newBuilder(uri)
                .POST(HttpRequest.BodyPublishers.ofString(page + "cfgsys.clientVersion=2.0.0\n")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, saved.statusCode());
        // The file is read as UTF-8 and must end with the appended line, which shows the POST body
        // became the file content.
        assertTrue(new String(Files.readAllBytes(appCfg.toPath()), "UTF-8").endsWith("cfgsys.clientVersion=2.0.0\n"));
        TestApp.stop();
        assertFalse(TestApp.mainThread.isAlive());
    }
}
