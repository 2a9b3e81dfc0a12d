/*
 * Holds the shared network logger, which every Request uses by default, and creates the single
 * DomainRecovery lazily; the method is synchronized so that concurrent first calls still share one
 * instance.
 */
package cn.m4399.operate.support.network;

import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.log.JULLogger;
import cn.m4399.operate.support.network.toolbox.DomainRecovery;

/**
 * Owner of the network log and of the one DomainRecovery (the SDK's init registers its domains).
 */
public class NetworkContext {

    public static final JULLogger networkLog = JUL.getLogger("Network");
    private static DomainRecovery recovery;

    public static synchronized DomainRecovery recovery() {
        if (recovery == null) {
            recovery = new DomainRecovery();
        }
        return recovery;
    }
}
