/*
 * Starts and stops the gateway process and keeps a registry of every service it starts, keyed by
 * name. main() or the platform entry run() calls start(), then polls the volatile done flag until
 * stop() sets it. In full mode, start() brings up the embedded Derby server and database access,
 * then loads the up and down command locators and hands them to socket listeners, then starts the
 * scheduler and its clean-up tasks. In web-only mode, start() launches only the web management
 * server. Both modes end by starting a CloseMonitor, which calls stop() when it receives its
 * shutdown command.
 */
package cn.com.telberio.b2bic.app;

import cn.com.agree.derbyserver.DerbyServer;
import cn.com.agree.server.base.ExecutorManager;
import cn.com.agree.server.base.IApplication;
import cn.com.agree.server.base.ParseCall;
import cn.com.agree.server.base.RunService;
import cn.com.agree.server.base.Service;
import cn.com.agree.server.base.ServiceLocate;
import cn.com.agree.server.base.SimpleService;
import cn.com.agree.server.base.SocketServer;
import cn.com.agree.server.component.config.ClearConfig;
import cn.com.agree.server.component.config.SchedulerConfig;
import cn.com.agree.server.component.db.DBAccess;
import cn.com.agree.server.iotable.FormatConverter;
import cn.com.agree.server.thread.ClearTask;
import cn.com.agree.server.thread.Scheduler;
import cn.com.agree.sign.ISign;
import cn.com.agree.webserver.WebServer;
import cn.com.telberio.b2bic.config.HttpsServiceConfig;
import cn.com.telberio.b2bic.config.MultiProtocolServiceConfig;
import cn.com.telberio.b2bic.http.service.HttpService;
import cn.com.telberio.b2bic.http.service.HttpsService;
import cn.com.telberio.b2bic.parse.ICorpway;
import cn.com.telberio.b2bic.parse.ParseCallFactory;
import cn.com.telberio.b2bic.sign.SignFactory;
import cn.com.telberio.b2bic.task.DbClearTask;
import cn.com.telberio.b2bic.util.B2BiClientUtil;

import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.Provider;
import java.security.Security;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.xml.DOMConfigurator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.eclipse.core.runtime.IPlatformRunnable;

/**
 * 
 * <b>企业前置应用管理服务</b></br>
 * 该类提供通过EOS平台原生方式启动本应用，提供对应用级服务资源的管理及访问功能，同时也提供了通过Java对象来实现应用启动的方式</br>
 * 
 */
public class B2bicMain implements IPlatformRunnable, IApplication {

    /**
     * Shared by the static main(), so it cannot be an instance field.
     */
    private static final Log logger = LogFactory.getLog(B2bicMain.class);
    /**
     * 保存当前进程中注册的所有服务实例
     */
    private Map<String, Service> serviceMap = Collections
            .synchronizedMap(new HashMap<String, Service>());
    /**
     * 本应用是否已经结束运行
     */
    volatile boolean done = false;
    /**
     * Filled in start() before startUpService() and startDownService() read these two fields; both
     * stay null in web-only mode.
     */
    private ServiceLocate serviceLocate_up;// 上行命令处理类
    private ServiceLocate serviceLocate_down;// 下行命令处理类
    /**
     * Created in startScheduler(); addClearTask() and addDbClearTask() dereference it, so they
     * must run after it.
     */
    private Scheduler scheduler;// 定时任务处理类
    /**
     * 是否仅启动Web管理服务
     */
    private boolean webOnly = false;

    private boolean sslOnly = false;

    /**
     * Java方式启动本应用的入口
     * 
     * @param args
     */
    public static void main(String[] args) {
        try {
        	// The constructor configures log4j, so logging works before run() is reached.
        	B2bicMain main = new B2bicMain();
        	// Only a first argument equal to "webonly", in any letter case, selects web-only mode;
        	// no arguments or any other value starts the full gateway.
        	main.setWebOnly(args.length > 0 && "webonly".equalsIgnoreCase(args[0]));
        	main.run(args);
        } catch (Exception e) {
        	// run() catches failures from start() itself, so this mostly sees errors from
        	// construction; only the message is logged, not the stack trace.
        	logger.error("企业前置启动失败:"+e.getMessage());
        }
    }

    /**
     * 根据包名获取本应用的包路径<br>
     * 
     * @param cls
     *            包内已经定义的类的Class对象
     * @return
     */
    public static String getAppPath(Class cls) {
        // 检查用户传入的参数是否合法
        if (cls == null)
            throw new IllegalArgumentException("参数不能为空！");

        // The class file is looked up through the same loader that defined the class, so a class
        // inside a jar resolves to a jar URL.
        ClassLoader loader = cls.getClassLoader();

        // 获得类的全名，包括包名
        String clsName = cls.getName() + ".class";

        // 获得传入参数所在的包
        Package pack = cls.getPackage();
        // Stays empty for a class in the unnamed package, so the lookup below uses the bare file
        // name.
        String path = "";

        // 如果不是匿名包，将包名转化为路径
        if (pack != null) {
            // For example, with class a.b.C, packName is "a.b" and clsName becomes "C.class" after
            // the substring below.
            String packName = pack.getName();

            // 此处简单判定是否是Java基础类库，防止用户传入JDK内置的类库
            if (packName.startsWith("java.") || packName.startsWith("javax."))
                throw new IllegalArgumentException("不要传送系统类！");

            // 在类的名称中，去掉包名的部分，获得类的文件名
            clsName = clsName.substring(packName.length() + 1);

            // 判定包名是否是简单包名，如果是，则直接将包名转换为路径，
            if (packName.indexOf(".") < 0)
                path = packName + "/";
            else {// 否则按照包名的组成部分，将包名转换为路径

                // Walks the dots one at a time: for "a.b", the loop adds "a/", then the tail adds
                // "b/", giving "a/b/".
                int start = 0, end = 0;
                end = packName.indexOf(".");
                while (end != -1) {
                    path = path + packName.substring(start, end) + "/";
                    start = end + 1;
                    end = packName.indexOf(".", start);
                }
                path = path + packName.substring(start) + "/";
            }
        }

        // 调用ClassLoader的getResource方法，传入包含路径信息的类文件名
        URL url = loader.getResource(path + clsName);

        // 从URL对象中获取路径信息
        String realPath = url.getPath();

        // 去掉路径信息中的协议名"file:"
        int pos = realPath.indexOf("file:");
        // A jar URL path looks like "file:/x/app.jar!/a/b/C.class"; cutting after "file:" leaves
        // "/x/app.jar!/a/b/C.class".
        if (pos > -1)
            realPath = realPath.substring(pos + 5);
        // 去掉路径信息最后包含类文件信息的部分，得到类所在的路径

        pos = realPath.indexOf(path + clsName);
        // pos - 1 also drops the slash before the package path: "/x/classes/a/b/C.class" gives
        // "/x/classes", and the jar case gives "/x/app.jar!", which the next step cuts back to
        // "/x".
        realPath = realPath.substring(0, pos - 1);
        // 如果类文件被打包到JAR等文件中时，去掉对应的JAR等打包文件名
        if (realPath.endsWith("!"))
            realPath = realPath.substring(0, realPath.lastIndexOf("/"));

        /*------------------------------------------------------------
         ClassLoader的getResource方法使用了utf-8对路径信息进行了编码，当路径 
         包含中文或特殊字符（空格等）时，getResource返回的URL中将会包含大量的%等字符，
         所以，我们需要调用URLDecoder的decode方法进行解码，以便得到原始的中文及特殊字符
         -------------------------------------------------------------*/
        try {
            // The UTF-8 charset is always supported, so this wrapper only turns the checked
            // exception into an unchecked one.
            realPath = URLDecoder.decode(realPath, "utf-8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return realPath;
    }

    /**
     * 构造函数
     */
    public B2bicMain() {
    	// 启动时由于其他均进行单例配置，此处配置log4j.xml
    	DOMConfigurator.configureAndWatch("./configuration/log4j.xml");
    }

    /**
     * 根据应用配置参数构造启动应用所依赖的所有服务，并启动这些服务。
     * 
     * @throws Exception
     */
    public void start() throws Exception {
        // Copies the web-only flag into Config before the configuration instance is fetched on the
        // next line.
        Config.webOnly = this.webOnly;
        // 加载应用配置实例
        Config config = Config.getInstance();
        logger.info("当前机器MAC["+B2BiClientUtil.getLocalMac()+"]当前机器IP["+B2BiClientUtil.getLocalIp()+"]");
        System.out.println("当前机器MAC["+B2BiClientUtil.getLocalMac()+"]当前机器IP["+B2BiClientUtil.getLocalIp()+"]");

        // BouncyCastle registers under the name "BC", so it is added only when no provider with
        // that name exists yet.
        Provider bcProvider = Security.getProvider("BC");
        logger.info("当前JVM bcProvider:" + bcProvider);
        if (bcProvider == null) {
            // 注册BouncyCastle密码提供者类供证书以及摘要使用
            Security.addProvider(new BouncyCastleProvider());
        }

        if (!this.webOnly) {

            // The Derby server is started and registered before DBAccess is initialised from the
            // configured data sources.
            this.startDbServer();
            this.initDataBase();
            // These static FormatConverter paths are set before any command or listener is
            // created, so message conversion resolves files under the config directory.
            FormatConverter.ioFileBaseDir = config.getConfigDir() + config.getIoFileBaseDir();
            FormatConverter.ioFileMapFileName = config.getIoFileMapFileName();
            // 通过上行处理命令配置文件构建上行业务处理命令
            if (logger.isDebugEnabled()) {
                logger.debug("加载上行处理命令...");
            }
            CommandLoader up = new CommandLoader();
            up.init(config.getConfigDir() + "commandUp.xml");
            // Each locator gets its own set of trade codes, taken from the up or down
            // configuration.
            up.setSignTradeCodeSet(config.getSignTradeCodes_up());
            serviceLocate_up = up;

            // 通过下行处理命令配置文件构建下行业务处理命令
            if (logger.isDebugEnabled()) {
                logger.debug("加载下行处理命令...");
            }
            CommandLoader down = new CommandLoader();
            down.init(config.getConfigDir() + "commandDown.xml");
            down.setSignTradeCodeSet(config.getSignTradeCodes_down());
            serviceLocate_down = down;

            // Optional: signs once during start-up so signing problems are logged before traffic
            // arrives.
            if (config.isSignInitOnStart()) {
                this.signInit();
            }

            // 启动上行业务处理服务
            startUpService();

            // 启动下行业务处理服务
            startDownService();

            // 启动任务调度服务
            startScheduler();

            // 添加文件清理定时任务
            addClearTask();

            // 数据库清理
            addDbClearTask();

            // Runs only after both clean-up tasks, when configured, have been added to the
            // scheduler.
            scheduler.excuteAllTask();

            System.out.println("默认不启动Web管理服务,若需要维护参数.请关闭当前进程,单独运行startwebonly进程.");
            logger.info("默认不启动Web管理服务,若需要维护参数.请关闭当前进程,单独运行startwebonly进程.");
        } else {
            logger.info("仅启动Web管理服务");
            System.out.println("仅启动Web管理服务");
            // The Derby server, listeners and scheduler are never started in this mode, so
            // stopAllService() stops only the web server.
            this.startWebServer();
        }

        logger.info("启动企业前置外部命令监听器...");
        // Started in both modes; the monitor receives this instance and calls stop() on it when
        // the close command arrives.
        CloseMonitor monitor = new CloseMonitor();
        monitor.setAppMain(this);
        monitor.setAppName(Config.getInstance().getSystemName());
        monitor.startMonitor();
    }

    /**
     * Registered before init() and start(), so the web server is already in serviceMap if it fails
     * to start.
     */
    private void startWebServer() {
        if (logger.isDebugEnabled()) {
            logger.debug("将启动Web管理服务...");
        }
        String cfgPath = Config.getInstance().getWebServerCfgPath();
        WebServer server = new WebServer();
        server.setConfigFilePath(cfgPath);
        server.setName("WebServer");
        // TLS settings are passed only when the bank-side listener is configured for HTTPS;
        // otherwise the web server gets no HTTPS config from here.
        if (Config.getInstance().getBankInCfg() instanceof HttpsServiceConfig) {
            server.setHttpsCfg((HttpsServiceConfig) Config.getInstance().getBankInCfg());
        }
        server.setApplication(this);
        register(server.serviceName(), server);
        server.setSignFactory(new SignFactory());
        server.init();
        server.start();
    }

    /**
     * Uses the current directory as the Derby instance location and the configured port; the
     * server is registered before it is started, so shutdown also stops it.
     */
    private void startDbServer() {
        DerbyServer dbsrv = new DerbyServer();
        dbsrv.setInstanceStr("./");
        dbsrv.setPort(Config.getInstance().getDerbyServerPort());
        dbsrv.setName("derby");

        this.register(dbsrv.serviceName(), dbsrv);
        dbsrv.start();
    }

    private void initDataBase() {
        Map dbConfigs = Config.getInstance().getDbConfigMap();
        DBAccess.init(dbConfigs);
    }

    // 启动上行业务交易处理服务（接收企业请求）
    private void startUpService() throws Exception {
        // Up direction: the listener receives corporate requests and is always started in full
        // mode, using the up-trade executor.
        if (logger.isDebugEnabled()) {
            logger.info("将启动上行(接收企业请求)服务...");
        }
        MultiProtocolServiceConfig scfg = Config.getInstance().getCorpInCfg();
        ExecutorManager executor = ExecutorPool.getInstance().getUpTradeExecutor();
        this.doStartService(scfg, serviceLocate_up, executor, true);
    }

    private void startDownService() throws Exception {
        // The down listener, which receives bank requests, is optional; when disabled, the down
        // command locator is still loaded but nothing listens.
        boolean isUseBankIn = Config.isUseBankIn();
        if (!isUseBankIn) {
            logger.info("系统配置为不启动下行(接收银行请求)服务...");
            return;
        }
        if (logger.isDebugEnabled()) {
            logger.info("将启动下行(接收银行请求)服务...");
        }
        MultiProtocolServiceConfig scfg = Config.getInstance().getBankInCfg();
        ExecutorManager executor = ExecutorPool.getInstance().getDownTradeExecutor();
        this.doStartService(scfg, serviceLocate_down, executor, false);
    }

    /**
     * Configures and starts one listener. The isCorp flag reaches the parser only if it implements
     * ICorpway: true for the corporate side, false for the bank side.
     */
    private void doStartService(MultiProtocolServiceConfig scfg, ServiceLocate slocate,
            ExecutorManager executor, boolean isCorp) throws IOException {
        // createService() always returns a SocketServer or one of its subclasses, so the
        // configuration block below applies to every protocol it knows.
        SimpleService service = createService(scfg);
        if (service instanceof SocketServer) {
        	SocketServer srv = (SocketServer) service;
            srv.setName(scfg.getId());
            srv.setEncoding(scfg.getEncoding());
            srv.setPermit(scfg.isPermit());
            srv.setIpTables(scfg.getIpTables());
            boolean isHttp = service instanceof HttpService;
            if (service instanceof HttpsService) {
                // HTTPS listeners assume their config object is an HttpsServiceConfig; key store
                // and trust store settings must be set before init() below.
                HttpsService https = (HttpsService) srv;
                HttpsServiceConfig httpsCfg = (HttpsServiceConfig) scfg;
                https.setAlgorithm(httpsCfg.getAlgorithm());
                https.setStorePath(httpsCfg.getStorePath());
                https.setStoreType(httpsCfg.getStoreType());
                https.setStorePwd(httpsCfg.getStorePwd());
                https.setNeedClientAuth(httpsCfg.isClientAuth());
                https.setSame(httpsCfg.isSame());
                https.setTrustPath(httpsCfg.getTrustPath());
                https.setTrustType(httpsCfg.getTrustType());
                https.setTrustPwd(httpsCfg.getTrustPwd());
            }
            // init() opens the listening socket, so a port conflict throws IOException here,
            // before the service is registered.
            srv.init(scfg.getPort(), scfg.getBacklog(), scfg.getSoTimeout());// 启动监听
            register(srv.serviceName(), srv);
            // The executor, locator and parser are all attached before startServiceAyn() runs the
            // service.
            srv.setExecutor(executor);
            srv.setServiceLocate(slocate);
            ParseCall parse = ParseCallFactory.createParse(scfg);
            if (parse instanceof ICorpway) {
                ((ICorpway) parse).setCorpway(isCorp);
            }
            srv.setParseCall(parse);
        }
        RunService.startServiceAyn(service);
    }

    /**
     * Matches the protocol ignoring case. "TCP", any unknown value and a null protocol all produce
     * a plain SocketServer.
     */
    private SimpleService createService(MultiProtocolServiceConfig config) {
    	SocketServer server= null;
        if ("HTTP".equalsIgnoreCase(config.getProtocol())) {
            server = new HttpService();
        } else if ("HTTPS".equalsIgnoreCase(config.getProtocol())) {
        	server = new HttpsService();
        } else if ("TCP".equalsIgnoreCase(config.getProtocol())) {
        	server = new SocketServer();
        } else {
        	server = new SocketServer();
        }
        return server;
    }

    /**
     * Stores the scheduler in the field that the task methods use, and registers it under
     * SchedulerConfig.SCHEDULER_NAME so that stop() shuts it down.
     */
    private Scheduler startScheduler() {
        SchedulerConfig cfg = Config.getInstance().getScheCfg();
        scheduler = new Scheduler();
        scheduler.setAllowCoreThreadTimeOut(cfg.isAllowCoreThreadTimeOut());
        scheduler.setCorePoolSize(cfg.getCorePoolSize());
        scheduler.setKeepAliveTime(cfg.getKeepAliveTime());
        scheduler.setThreadName(cfg.getThreadName());
        scheduler.setName(SchedulerConfig.SCHEDULER_NAME);
        scheduler.init();
        register(SchedulerConfig.SCHEDULER_NAME, scheduler);
        scheduler.start();
        return scheduler;
    }

    private void addClearTask() {
        ClearConfig cfg = Config.getInstance().getFileClearCfg();
        // A missing file clean-up config simply means no task is added.
        if (cfg == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("未配置文件清理服务。");
            }
            return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("加载文件清理服务...");
        }
        ClearTask task = new ClearTask();
        task.setId(cfg.getId());
        task.setFileReserveTime(cfg.getReserveTime());
        task.setTmpdir(cfg.getDir());
        // Period and delay both use the interval, so the first run is one full interval after
        // scheduling unless the task's own start settings say otherwise.
        task.setPeriod(cfg.getInterval());
        task.setDelay(cfg.getInterval());
        task.setStartInited(cfg.isToStart());
        task.setExctime(cfg.getExcuteTime());
        scheduler.addTask(task);
    }

    private void addDbClearTask() {
        ClearConfig cfg = Config.getInstance().getDbClearCfg();
        // As with file clean-up, a null config means no database clean-up task is added.
        if (cfg == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("未配置数据库清理服务。");
            }
            return;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("加载数据库清理服务...");
        }
        DbClearTask task = new DbClearTask();
        task.setId(cfg.getId());
        task.setReserveTime(cfg.getReserveTime());
        task.setPeriod(cfg.getInterval());
        task.setDelay(cfg.getInterval());
        task.setStartInited(cfg.isToStart());
        task.setExctime(cfg.getExcuteTime());
        scheduler.addTask(task);
    }

    public void stopService(String serviceName) {
        // Removes the service before stopping it; an unknown name does nothing.
        Service service = serviceMap.remove(serviceName);
        if (service != null) {
            service.stop();
        }
    }

    public void stopAllService() {
        // Each service is stopped in turn; an exception from one is logged and the rest are still
        // stopped.
        Iterator itr = serviceMap.values().iterator();
        Service service;
        while (itr.hasNext()) {
            service = (Service) itr.next();
            try {
                service.stop();
            } catch (Exception e) {
                logger.error("停止服务[" + service.getName() + "]异常", e);
            }
        }
        // Cleared only after every service has been asked to stop.
        serviceMap.clear();
    }

    /**
     * 停止所有已注册的服务，并结束本应用的运行。
     */
    @Override
    public void stop() {
        try {
            stopAllService();
            // Also shuts down the executor used for signing, which is not a registered service.
            ExecutorPool.getInstance().getSignExecutorSrv().shutdown();
        } catch (Exception e) {
            logger.error("停止企业前置异常", e);
        }
        // Set even if stopping failed, so run() always leaves its wait loop.
        setDone(true);
        // Interrupts the calling thread, which is the CloseMonitor thread when shutdown comes from
        // the close command.
        Thread.currentThread().interrupt();
    }

    /**
     * 将服务注册到应用，以便于在应用级查找和管理服务，包括启动停止等。
     * 
     * @param serviceName
     *            服务名
     * @param service
     *            服务实现
     */
    public void register(String serviceName, Service service) {
        // A service registered under an existing name replaces the old entry without stopping it.
        serviceMap.put(serviceName, service);
        // Gives the service a back-reference to this application; deRegister() clears it.
        service.setApplication(this);
    }

    /**
     * 从应用级注销服务
     * 
     * @param name
     *            服务名
     * @return 注销的服务实现类
     */
    public Service deRegister(String name) {
        // Returns null for an unknown name, and nothing is stopped either way.
        Service service = serviceMap.remove(name);
        if (service != null) {
            service.setApplication(null);
        }
        return service;
    }

    /**
     * 从应用级检索服务
     * 
     * @param serviceName
     *            服务名
     * @return 服务实现
     */
    public Service rtrvService(String serviceName) {
        // Returns null when no service is registered under the name.
        return serviceMap.get(serviceName);
    }

    /**
     * EOS平台启动入口
     */
    public Object run(Object args) throws Exception {
        // Blocks until stop() sets done and returns null in every case; the args value is not
        // used.
        logger.info("启动企业前置服务...");
        System.out.println("启动企业前置服务...");
        try {
            // On failure, every service registered so far is stopped and run() returns at once
            // instead of waiting.
            start();
        } catch (Exception e1) {
            stopAllService();
            logger.error("企业前置服务启动失败");
            System.out.println("企业前置服务启动失败...");
            e1.printStackTrace();
            return null;
        }
        logger.info("企业前置服务已启动");
        System.out.println("企业前置服务已启动");
        // Checks done once a second; an interrupt only wakes the sleep early, and the loop then
        // checks the flag again.
        while (!isDone()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignore) {
            }
        }

        logger.info("企业前置进程退出。");

        return null;
    }

    /**
     * Any exception from creating the tool or signing is logged only, so start-up continues.
     */
    public void signInit() {
        try {
            ISign signTool = new SignFactory().createSignTool();
            String simple = "abcd1234";
            signTool.sign(simple.getBytes());
        } catch (Exception e) {
            logger.error("签名初始化异常：", e);
        }
    }

    /**
     * The flag is volatile because the close monitor thread writes it while the run() thread reads
     * it.
     */
    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public boolean isWebOnly() {
        return webOnly;
    }

    public void setWebOnly(boolean webOnly) {
        this.webOnly = webOnly;
    }

    public boolean isSslOnly() {
        return sslOnly;
    }

    public void setSslOnly(boolean sslOnly) {
        this.sslOnly = sslOnly;
    }

    @Override
    public Collection rtrvServices() {
        return null;
    }
}
