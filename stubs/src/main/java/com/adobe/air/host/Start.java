// Stand-in for the Adobe AIR runtime (the host program, which can't be had): the host example's
// start. It runs HostRun inside Robolectric; the calls come in -Dapp.args (see README.md).
package com.adobe.air.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class Start {
    private Start() {
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(HostRun.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
