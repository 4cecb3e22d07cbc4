package com.jalleza.ipconfig;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import checkip.CheckIPServer;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The start: Robolectric stands in for the Android device. This does the host's part only: it puts the device
 * on a Wi-Fi network with internet, points the checkip setting at the stand-in in stubs/, launches MainActivity,
 * delivers CONNECTIVITY_ACTION as Android does, waits for the public IP lookup and prints the screen's rows.
 * Run it with: mvn -q test -Dtest=IPConfigExample
 */
@RunWith(RobolectricTestRunner.class)
public class IPConfigExample
{
    @Test
    public void run() throws Exception
    {
        try (CheckIPServer checkIP = new CheckIPServer())
        {
            NetworkMgr.checkIPAddress = checkIP.url();
            MainActivity activity = launch();
            joinWifi(true);
            deliver(activity, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            waitForRow(activity, "Public IP address:", "127.0.0.1");
            for (Map.Entry<String, String> row : rows(activity).entrySet())
                System.out.println(row.getKey() + " " + row.getValue());
        }
    }

    /** Starts MainActivity afresh: the app's singletons are dropped first, as a new process would have them. */
    static MainActivity launch()
    {
        // Both are static, so leaving them set would carry the last launch's state into the next
        // one.
        NetworkMgr.instance = null;
        AndroidUtils.singleInstance = null;
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Makes the active network a validated one of the given transport. */
    static void joinNetwork(int transport, boolean internet)
    {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();

        shadowOf(caps).addTransportType(transport);
        // VALIDATED is always added and only INTERNET varies. A network without VALIDATED shows
        // every row at its null value.
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        if (internet)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Replaces the capabilities of whichever network is already active.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Joins the Wi-Fi network "HomeNet": 192.168.1.23/24, gateway 192.168.1.1, DNS 192.168.1.2 and 192.168.1.3. */
    static void joinWifi(boolean internet)
    {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        DhcpInfo dhcp = new DhcpInfo();

        joinNetwork(NetworkCapabilities.TRANSPORT_WIFI, internet);
        // WifiInfo reports the SSID in quotes, and the screen shows it without them.
        shadowOf(info).setSSID("\"HomeNet\"");
        // Shown as network strength 3.
        shadowOf(info).setRssi(-60);
        shadowOf(info).setMacAddress("02:00:00:aa:bb:cc");
        shadowOf(wifi).setConnectionInfo(info);
        dhcp.ipAddress = 0x1701A8C0;   // DhcpInfo holds each address with its first byte lowest.
        // Read low byte first, 0x00FFFFFF is FF FF FF 00, giving 255.255.255.0. Likewise
        // 0x1701A8C0 above is C0 A8 01 17, giving 192.168.1.23.
        dhcp.netmask = 0x00FFFFFF;
        dhcp.gateway = 0x0101A8C0;
        dhcp.dns1 = 0x0201A8C0;
        dhcp.dns2 = 0x0301A8C0;
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    /** Sends a broadcast as Android does and runs what it posts to the UI thread. */
    static void deliver(MainActivity activity, Intent intent)
    {
        activity.sendBroadcast(intent);
        // The receiver's work is posted to the main looper. Without idling, the rows would still
        // hold their old values.
        ShadowLooper.idleMainLooper();
    }

    /** The DataView in the screen's ScrollView. */
    static ViewGroup dataView(MainActivity activity)
    {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Three levels down, each time the first child. A change to the layout's nesting breaks
        // every test that reads rows.
        return (ViewGroup) ((ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getChildAt(0);
    }

    /** The screen's rows, label to value, in order. */
    static Map<String, String> rows(MainActivity activity)
    {
        ViewGroup dataView = dataView(activity);
        // Keeps screen order, which the tests compare against.
        Map<String, String> rows = new LinkedHashMap<>();

        for (int i = 0; i < dataView.getChildCount(); i++)
            if (dataView.getChildAt(i) instanceof LinearLayout)
            {
                LinearLayout row = (LinearLayout) dataView.getChildAt(i);
                rows.put(((TextView) row.getChildAt(0)).getText().toString(), ((TextView) row.getChildAt(1)).getText().toString());
            }
        return rows;
    }

    /** Waits up to ten seconds for the public IP lookup's worker thread to post a row's value to the UI thread. */
    static void waitForRow(MainActivity activity, String label, String value) throws InterruptedException
    {
        // 200 tries of 50 ms make ten seconds. A timeout is not an error here, since callers
        // assert afterwards.
        for (int i = 0; i < 200 && !value.equals(rows(activity).get(label)); i++)
        {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }
}
