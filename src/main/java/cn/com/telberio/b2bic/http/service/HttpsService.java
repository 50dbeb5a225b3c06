/*
 * Serves HTTP over TLS/SSL by replacing the parent's plain listening socket with an
 * SSLServerSocket. Settings arrive through the setters. init then builds an SSLServerSocketFactory
 * from a key store, plus a trust store when client authentication is required, and only then hands
 * over to the parent's init. newServerSocket draws each listening socket from that stored factory
 * and applies the client-authentication flag. The store settings must therefore be set before
 * init, and changing them afterwards does not affect the factory already built.
 */
package cn.com.telberio.b2bic.http.service;

import cn.com.agree.server.util.StringTool;
import cn.com.agree.server.util.Validator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HttpsService extends HttpService
{
    private static final Log log = LogFactory.getLog(HttpsService.class);
    // 安全协议
    private String           algorithm     = "SSL";
    // 证书库路径、密码、类型
    private String           storePath;
    private String           storePwd;
    private String           storeType;
    // 信任证书库是否与证书库相同
    private boolean          same;
    private String           trustPath;
    private String           trustPwd;
    private String           trustType;
    // 是否验证客户端
    private boolean          needClientAuth = false;
    // 服务套节字工厂
    SSLServerSocketFactory   factory;

    @Override
    public void init( int serverPort, int backlog, int soTimeout ) throws IOException
    {
        try
        {
            // The factory is built first, so a bad store path, password or type aborts init before
            // the parent's init runs.
            factory = createFactory();
        }
        catch ( Exception e )
        {
            log.error( "创建SocketFactory异常\n:" + StringTool.getErrorStack( e ) );
            // Any failure, checked or unchecked, is logged with its stack trace and rethrown as
            // IOException to fit the overridden signature.
            throw new IOException( e );
        }
        super.init( serverPort, backlog, soTimeout );
    }

    @Override
    /**
     *  创建监听用的SSL服务套接字
     */
    protected ServerSocket newServerSocket( int port, int acceptQueueSize ) throws IOException
    {
        if ( log.isInfoEnabled() )
            log.info( "监听服务[" + getName() + "(" + port + ")" + "]协议类型: HTTPS" );
        SSLServerSocket socket = null;
        try
        {
            // The cast holds because the factory comes from an SSLContext; the port and queue size
            // are passed through unchanged.
            socket = (SSLServerSocket) factory.createServerSocket( port, acceptQueueSize );
            // The flag is read at socket creation time; when it is true, a client that presents no
            // certificate fails the handshake.
            socket.setNeedClientAuth( needClientAuth );
            return socket;
        }
        catch ( Exception e )
        {
            log.error( "创建serverSocket异常:\n" + StringTool.getErrorStack( e ) );
            throw new IOException( e );
        }
    }

    protected SSLServerSocketFactory createFactory() throws Exception
    {
        if ( log.isDebugEnabled() )
        {
            log.debug( "是否双向认证:" + needClientAuth );
            log.debug( "信任证书库与证书库相同:" + same );
            log.debug( "证书库路径:" + storePath );
            log.debug( "证书库类型:" + storeType );
            log.debug( "信任证书库路径:" + trustPath );
            log.debug( "信任证书库类型:" + trustType );
            log.debug( "加密算法:" + algorithm );
        }

        // The key store path and password are required in every mode, while the trust store
        // settings are checked only for two-way authentication with a separate trust store.
        Validator.checkIsEmpty( storePath, "证书库路径未设置" );
        Validator.checkIsEmpty( storePwd, "证书库密码未设置" );
        if ( needClientAuth && !same )
        {
            Validator.checkIsEmpty( trustPath, "信任证书库路径未设置" );
            Validator.checkIsEmpty( trustPwd, "信任证书库密码未设置" );
        }
        // A null or empty type falls back to the JVM default key store type, and the fallback is
        // written back into the field, so the getter reports it afterwards.
        if ( storeType == null || storeType.length() == 0 )
            storeType = KeyStore.getDefaultType();
        if ( trustType == null || trustType.length() == 0 )
            trustType = KeyStore.getDefaultType();
        // The SunX509 algorithm is requested from the SunJSSE provider by name, so a JVM without
        // that provider throws here.
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance( "SunX509", "SunJSSE" );
        KeyStore keyStore = loadKeyStore( storePath, storePwd, storeType );
        // The store password also unlocks the private keys, so every key entry must use the same
        // password as the store.
        keyManagerFactory.init( keyStore, storePwd.toCharArray() );
        KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance( "SunX509", "SunJSSE" );
        if ( needClientAuth )
        {
            // 是否双向认证
            if ( same )
                // 与信任证书库为同一个证书
                trustManagerFactory.init( keyStore );
            else
            {
                // 加载信任证书库
                KeyStore trustKeyStore = loadKeyStore( trustPath, trustPwd, trustType );
                trustManagerFactory.init( trustKeyStore );
            }
        }
        else
            trustManagerFactory.init( (KeyStore) null );
        SSLContext sslContext = SSLContext.getInstance( algorithm );
        // SHA1PRNG is requested explicitly as the source of randomness, and the resulting context
        // yields the factory that init stores.
        sslContext.init( keyManagers, trustManagerFactory.getTrustManagers(), SecureRandom.getInstance( "SHA1PRNG" ) );
        return sslContext.getServerSocketFactory();
    }

    /**
     * Opens the file at the given path and loads it as a key store of the given type; a missing
     * file or a wrong password surfaces as an exception that propagates to createFactory's caller.
     */
    private KeyStore loadKeyStore( String path, String passwd, String type ) throws Exception
    {
        KeyStore keyStore = KeyStore.getInstance( type );
        // try-with-resources closes the file even when load fails, for example on a wrong
        // password.
        try ( FileInputStream in = new FileInputStream( new File( path ) ) )
        {
            keyStore.load( in, passwd.toCharArray() );
        }
        return keyStore;
    }

    public String getAlgorithm()
    {
        return algorithm;
    }

    public void setAlgorithm( String algorithm )
    {
        this.algorithm = algorithm;
    }

    public boolean isNeedClientAuth()
    {
        return needClientAuth;
    }

    public void setNeedClientAuth( boolean needClientAuth )
    {
        this.needClientAuth = needClientAuth;
    }

    public String getStorePwd()
    {
        return storePwd;
    }

    public void setStorePwd( String storePwd )
    {
        this.storePwd = storePwd;
    }

    public boolean isSame()
    {
        return same;
    }

    public void setSame( boolean same )
    {
        this.same = same;
    }

    public String getStorePath()
    {
        return storePath;
    }

    public void setStorePath( String storePath )
    {
        this.storePath = storePath;
    }

    public String getStoreType()
    {
        return storeType;
    }

    public void setStoreType( String storeType )
    {
        this.storeType = storeType;
    }

    public String getTrustPwd()
    {
        return trustPwd;
    }

    public void setTrustPwd( String trustPwd )
    {
        this.trustPwd = trustPwd;
    }

    public String getTrustPath()
    {
        return trustPath;
    }

    public void setTrustPath( String trustPath )
    {
        this.trustPath = trustPath;
    }

    public String getTrustType()
    {
        return trustType;
    }

    public void setTrustType( String trustType )
    {
        this.trustType = trustType;
    }
}
