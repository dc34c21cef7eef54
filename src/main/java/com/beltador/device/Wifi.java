/*
 * Wraps the system WifiManager and ConnectivityManager, both taken from the application context.
 * getWifiList reads the scan results already held by the system. connect builds a configuration,
 * reuses a saved network with the same SSID or adds a new one, then enables it and reconnects;
 * checkConnected then polls the current connection once per second, so callers run connect first
 * and checkConnected after it. SSIDs are passed in bare and are quoted or unquoted here, because
 * the platform stores and reports them wrapped in double quotes.
 */
package com.beltador.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.beltador.util.StrKit;
import com.beltador.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机 WiFi 操作：扫描、连接、断开、删除网络
 */
public class Wifi {
    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;

    public Wifi(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** 扫描到的网络 */
    public List<WifiNetwork> getWifiList() {
        List<WifiNetwork> list = new ArrayList<WifiNetwork>();
        // getScanResults returns the results of the last completed scan; nothing here starts a new
        // scan.
        List<ScanResult> results = wifiManager.getScanResults();
        if (results != null) {
            for (ScanResult sr : results) {
                // Entries whose SSID is null, empty or only whitespace are dropped, so scanning
                // "HomeNet" and "" yields one WifiNetwork.
                if (StrKit.notBlank(sr.SSID)) {
                    list.add(new WifiNetwork(sr.SSID, sr.BSSID, sr.capabilities, sr.level));
                }
            }
        }
        return list;
    }

    /** 连接指定网络，密码为空时按开放网络连接 */
    public void connect(String ssid, String password) {
        WifiConfiguration config = new WifiConfiguration();
        // The platform expects the SSID and the pre-shared key wrapped in double quotes, so
        // HomeNet is stored as "HomeNet" with the quotes included.
        config.SSID = quote(ssid);
        // A blank password selects an open network with key management NONE; otherwise only
        // preSharedKey is set.
        if (StrKit.isBlank(password)) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.preSharedKey = quote(password);
        }
        // If a saved network with this SSID exists, its id is used and the config built above is
        // not applied; addNetwork runs only when no network matches.
        int netId = findNetwork(ssid);
        if (netId == -1) {
            netId = wifiManager.addNetwork(config);
        }
        // Passing true to enableNetwork disables the other saved networks so the phone joins this
        // one, and reconnect then starts the join.
        wifiManager.enableNetwork(netId, true);
        wifiManager.reconnect();
    }

    /** 在指定秒数内等待手机连上指定网络 */
    public boolean checkConnected(String ssid, long seconds) {
        // The loop checks seconds+1 times with a sleep between checks, so seconds=3 checks at
        // about 0, 1, 2 and 3 s, and seconds=0 makes one check with no wait.
        for (long i = 0; i <= seconds; i++) {
            WifiInfo info = wifiManager.getConnectionInfo();
            // getSSID reports the name in quotes, so it is unquoted before an exact,
            // case-sensitive comparison.
            if (info != null && ssid.equals(unquote(info.getSSID()))) {
                return true;
            }
            // No sleep follows the last check, so the method returns right after the final miss.
            if (i < seconds) Util.sleep(1000);
        }
        return false;
    }

    public void disconnect() {
        wifiManager.disconnect();
    }

    /** 删除手机保存的指定网络 */
    public void removeNetwork(String ssid) {
        int netId = findNetwork(ssid);
        if (netId != -1) {
            wifiManager.removeNetwork(netId);
            // saveConfiguration persists the removal; when no saved network matches, nothing is
            // changed.
            wifiManager.saveConfiguration();
        }
    }

    /** 是否通过移动网络上网 */
    public boolean is3g() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // This is false when there is no active network or it is not connected; since the type
        // differs, is3g and isWifi are never both true.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /** 是否通过 WiFi 上网 */
    public boolean isWifi() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public void open() {
        wifiManager.setWifiEnabled(true);
    }

    public void close() {
        wifiManager.setWifiEnabled(false);
    }

    /**
     * Linear search of the saved networks that returns the networkId of the first whose unquoted
     * SSID equals ssid exactly, or -1; a null list counts as no match.
     */
    private int findNetwork(String ssid) {
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration c : configs) {
                if (ssid.equals(unquote(c.SSID))) {
                    return c.networkId;
                }
            }
        }
        return -1;
    }

    private static String quote(String s) {
        return "\"" + s + "\"";
    }

    /**
     * One surrounding pair of quotes is stripped only when both are present: "a" in quotes becomes
     * a, two quotes alone become an empty string, a single quote character stays as it is, and
     * null returns null.
     */
    private static String unquote(String s) {
        if (s != null && s.length() > 1 && s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    /** 一个扫描到的网络，toString() 为其 JSON 文本 */
    public static class WifiNetwork {
        public String SSID;
        public String BSSID;
        public String capabilities;
        public int level;

        public WifiNetwork(String ssid, String bssid, String capabilities, int level) {
            this.SSID = ssid;
            this.BSSID = bssid;
            this.capabilities = capabilities;
            this.level = level;
        }

        @Override
        public String toString() {
            // If put throws, the trace is printed and the keys added so far are still returned as
            // JSON.
            JSONObject json = new JSONObject();
            try {
                json.put("SSID", SSID);
                json.put("BSSID", BSSID);
                json.put("capabilities", capabilities);
                json.put("level", level);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json.toString();
        }
    }
}
