// Stand-in for the Adobe AIR runtime (the host program, which can't be had): one run of the host
// example inside Robolectric's sandbox; Start runs it. Not a test (surefire does not scan stubs/).
package com.adobe.air.host;

import com.adobe.fre.FREObject;

import local.server.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HostRun {
    @Test
    public void run() throws Exception {
        List<String> words = new ArrayList<String>(Arrays.asList(System.getProperty("app.args", "").trim().split("\\s+")));
        if (words.get(0).isEmpty()) {
            throw new IllegalArgumentException("usage: EXTENSION_CLASS FUNCTION [ARG ...] [; FUNCTION [ARG ...]] ...");
        }
        LocalServer.start();
        try {
            Host host = Host.start(words.remove(0));
            System.out.println("extension " + host.extension.getClass().getName() + ", context "
                    + host.context.getClass().getName() + ", functions " + host.context.getFunctions().keySet());
            words.add(";");
            List<String> call = new ArrayList<String>();
            for (String word : words) {
                if (!word.equals(";")) {
                    call.add(word);
                    continue;
                }
                if (!call.isEmpty()) {
                    FREObject[] args = new FREObject[call.size() - 1];
                    for (int i = 0; i < args.length; i++) {
                        args[i] = Host.parse(call.get(i + 1));
                    }
                    System.out.println(call.get(0) + Arrays.toString(args) + " -> " + host.call(call.get(0), args));
                    for (FREObject arg : args) {
                        if (arg instanceof com.adobe.fre.FREByteArray) {
                            System.out.println("  argument after the call: " + arg);
                        }
                    }
                    host.settle(1500); // a call the SDK answers over the network needs a round trip
                    call.clear();
                }
            }
            host.stop();
            host.settle(200);
        } finally {
            LocalServer.stop();
        }
    }
}
