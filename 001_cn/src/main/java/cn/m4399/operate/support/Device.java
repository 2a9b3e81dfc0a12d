/*
 * Exposes fixed build facts and sorts the current connection into one of "NO NETWORK", "WIFI",
 * "2G", "3G", "4G", "5G" or "MOBILE". networkType makes a fresh connectivity query on every call.
 * The other network helpers, including toString, classify by comparing against those labels, so a
 * label changed in networkType must also be changed in the string predicates. The constants are
 * read once, when the class loads.
 */
package cn.m4399.operate.support;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;

public class Device {

    public static final String Platform = "Android";
    public static final String Model = android.os.Build.MODEL;
    public static final String SystemVersion = android.os.Build.VERSION.RELEASE;
    /**
     * Copied once at class load; SDK holds the same number as text.
     */
    @SuppressLint("AnnotateVersionCheck")
    public static final int SDK_INT = android.os.Build.VERSION.SDK_INT;
    public static final String SDK = String.valueOf(SDK_INT);

    /**
     * Shared by networkType and noAvailableNetwork, which compares against it.
     */
    private static final String noNetwork = "NO NETWORK";

    /**
     * Get simple network type, return {@link #noNetwork} if no available network.
     *
     * @return "NO NETWORK", "WIFI", "2G", "3G", "4G", "5G" or "MOBILE"
     */
    public static String networkType() {
        // Starts as the no-network label and keeps it unless a branch below finds Wi-Fi or mobile
        // up.
        String network = noNetwork;
        //获取设备信息管理器
        final ConnectivityManager manager = (ConnectivityManager) AlContext
                .appContext().getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return network;
        }

        NetworkInfo info = manager.getActiveNetworkInfo();
        // A network must be both active and available before it is classified; otherwise the
        // no-network label is returned.
        if (info != null && info.isAvailable()) {
            //获取wifi网络信息，需要ACCESS_NETWORK_STATE权限
            final NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // Wi-Fi is checked first, so when both Wi-Fi and mobile are up the result is "WIFI".
            // CONNECTING counts as up.
            if (wifiInfo != null) {
                final NetworkInfo.State state = wifiInfo.getState();
                if (state != null) {
                    if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
                        return "WIFI";
                    }
                }
            }
            //获取GPRS网络信息
            final NetworkInfo mobInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            // If the active network is neither Wi-Fi nor mobile, for example ethernet, no branch
            // sets a label and the result stays "NO NETWORK".
            if (mobInfo != null && mobInfo.getState() != null) {
                if (mobInfo.getState() == NetworkInfo.State.CONNECTED ||
                        mobInfo.getState() == NetworkInfo.State.CONNECTING) {
                    //获取移动网络接入点的subtype
                    final int subType = mobInfo.getSubtype();
                    // 获取的SubType只能判断网络类型(移动/2G/3G或4G/5G),不能判断网络的质量
                    switch (subType) {
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                            network = "2G";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                            // 3G
                            network = "3G";
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            // 4G
                            network = "4G";
                            break;
                        // NETWORK_TYPE_NR is a compile-time int constant, so it is inlined and
                        // this case compiles to a plain number even for older devices.
                        case TelephonyManager.NETWORK_TYPE_NR:
                            // 5G
                            network = "5G";
                            break;
                        // Subtypes not listed fall back to the subtype name: the three named 3G
                        // standards give "3G", and anything else gives "MOBILE".
                        default:
                            // 中国移动 联通 电信 三种3G制式
                            String subNetworkName = mobInfo.getSubtypeName();
                            if (subNetworkName.equalsIgnoreCase("TD-SCDMA") || subNetworkName
                                    .equalsIgnoreCase("WCDMA") || subNetworkName
                                    .equalsIgnoreCase("CDMA2000")) {
                                network = "3G";
                            } else {
                                network = "MOBILE";
                            }
                            break;
                    }
                }
            }
        }

        return network;
    }

    /**
     * Whether current network is mobile.
     *
     * @return {@code true} if the network is 2G/3G/4G/5G/others.
     */
    public static boolean networkTypeIsMobile() {
        // Makes a fresh networkType query and passes the label to the string overload.
        return networkTypeIsMobile(networkType());
    }

    /**
     * Whether current network is WiFi.
     *
     * @return {@code true} if the network is WiFi
     */
    public static boolean networkTypeIsWifi() {
        return networkTypeIsWifi(networkType());
    }

    /**
     * Whether there are no available network.
     *
     * @return true if there are no available network, otherwise false.
     */
    public static boolean noAvailableNetwork() {
        // True whenever networkType returns the no-network label, which includes an active network
        // that is neither Wi-Fi nor mobile.
        return noNetwork.equals(networkType());
    }

    @NonNull
    @Override
    public String toString() {
        // Although this is an instance method over static values, each call makes a live network
        // query through networkType.
        return "Device{" +
                "Platform='" + Platform + '\'' +
                ", Model='" + Model + '\'' +
                ", SystemVersion='" + SystemVersion + '\'' +
                ", SDK_INT=" + SDK_INT +
                ", SDK='" + SDK + '\'' +
                ", networkType='" + networkType() + '\'' +
                '}';
    }

    public static boolean networkTypeIsMobile(@NonNull String type) {
        // "MOBILE" counts as mobile, so unknown cellular subtypes are included; "WIFI" and "NO
        // NETWORK" are not.
        return "2G".equals(type) || "3G".equals(type) || "4G".equals(type) || "5G".equals(type)
                || "MOBILE".equals(type);
    }

    public static boolean networkTypeIsWifi(@NonNull String type) {
        return "WIFI".equals(type);
    }
}
