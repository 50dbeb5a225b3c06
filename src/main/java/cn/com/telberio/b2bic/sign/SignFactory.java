/*
 * Builds the signing or verifying tool for a mode and returns it wrapped in a TimeLimitProxy that
 * runs on the shared sign executor. The two no-argument methods read the mode from Config and pass
 * a null key file, so the key file also comes from Config. Only sign, hashAndSign and
 * hashAndVerify are named to the proxy. Both tool kinds take the verify certificate from Config.
 */
package cn.com.telberio.b2bic.sign;

import cn.com.agree.server.exception.TransableException;
import cn.com.agree.sign.ISign;
import cn.com.agree.sign.SM2Sign;
import cn.com.agree.sign.SkfKeySign;
import cn.com.telberio.b2bic.app.Config;
import cn.com.telberio.b2bic.app.ExecutorPool;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 签名工具工厂：按签名方式创建签名工具，签名、验签调用受超时控制
 */
public class SignFactory {

    // 受超时控制的方法
    private static final Set<String> TIME_LIMIT_METHODS = new HashSet<String>(
            Arrays.asList("sign", "hashAndSign", "hashAndVerify"));

    /**
     * 按配置的签名方式创建签名工具
     */
    public ISign createSignTool() throws Exception {
        return createSignTool(Config.getInstance().getSignMode(), null);
    }

    /**
     * 按配置的验签方式创建验签工具
     */
    public ISign createVerifySignTool() throws Exception {
        return createSignTool(Config.getInstance().getVerifySignMode(), null);
    }

    /**
     * 创建签名工具
     * 
     * @param signMode 签名方式：SM2_SOFT(软证书)、SM2_SKFKEY、SM2_SKFKEY_WQ(USBKey)
     * @param keyFile 签名私钥文件，为空时取配置
     */
    public ISign createSignTool(String signMode, String keyFile) throws Exception {
        Config config = Config.getInstance();
        if (keyFile == null) {
            keyFile = config.getSignKeyFile();
        }
        ISign tool = null;
        // Mode names match ignoring case, and both SKF modes pass the mode itself on to
        // SkfKeySign. Any other value, null included, throws TransableException before a proxy is
        // made.
        if ("SM2_SOFT".equalsIgnoreCase(signMode)) {
            tool = new SM2Sign(keyFile, config.getVerifyCertFile());
        } else if ("SM2_SKFKEY".equalsIgnoreCase(signMode) || "SM2_SKFKEY_WQ".equalsIgnoreCase(signMode)) {
            tool = new SkfKeySign(signMode, keyFile, config.getVerifyCertFile());
        } else {
            throw new TransableException("不支持的签名方式:" + signMode);
        }
        TimeLimitProxy proxy = new TimeLimitProxy(ExecutorPool.getInstance().getSignExecutorSrv());
        // Callers get the proxy typed as ISign, not the raw tool, so every ISign call goes through
        // the proxy.
        return (ISign) proxy.bind(tool, ISign.class, TIME_LIMIT_METHODS);
    }
}
