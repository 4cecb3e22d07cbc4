/*
 * Drives MainActivity under Robolectric with the helpers in IPConfigExample. Each test launches it
 * afresh, sets up a network on the shadowed system services, delivers CONNECTIVITY_ACTION and
 * reads the screen back as an ordered label-to-value map. A CheckIPServer per test answers the
 * public IP lookup through the static NetworkMgr.checkIPAddress, so setUp must run before any
 * launch. The tests cover layout and colours, the Wi-Fi and cellular rows, the null values, the
 * public IP row, the email menu and the ways the screen closes.
 */
package com.jalleza.ipconfig;

import static com.jalleza.ipconfig.IPConfigExample.dataView;
import static com.jalleza.ipconfig.IPConfigExample.deliver;
import static com.jalleza.ipconfig.IPConfigExample.joinNetwork;
import static com.jalleza.ipconfig.IPConfigExample.joinWifi;
import static com.jalleza.ipconfig.IPConfigExample.launch;
import static com.jalleza.ipconfig.IPConfigExample.rows;
import static com.jalleza.ipconfig.IPConfigExample.waitForRow;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import checkip.CheckIPServer;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * One intent serves both for delivering broadcasts and for asking whether any receiver still
     * matches them.
     */
    private static final Intent CONNECTIVITY = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
    /**
     * The thirteen row labels in screen order; rows() keeps insertion order, so a reordered or
     * renamed row fails the first test.
     */
    private static final String[] LABELS = { "Name:", "SSID:", "Network strength:", "IP address:", "Netmask:",
        "MAC address:", "Public IP address:", "Network type:", "Internet connection:", "DNS:", "DNS primary:",
        "DNS secondary:", "Gateway:" };

    private CheckIPServer checkIP;

    @Before
    public void setUp() throws Exception
    {
        // A new server on a free port for each test; checkIPAddress is static, so this overwrites
        // whatever the previous test left, including the last test's closed port.
        checkIP = new CheckIPServer();
        NetworkMgr.checkIPAddress = checkIP.url();
    }

    @After
    public void tearDown()
    {
        checkIP.close();
    }

    private static boolean receiverRegistered()
    {
        // True while a receiver registered with the application would take a CONNECTIVITY_ACTION
        // broadcast.
        return shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(CONNECTIVITY);
    }

    @Test
    public void startShowsThirteenGreenRowsOnBlackAndRegistersForConnectivity()
    {
        MainActivity activity = launch();
        ViewGroup dataView = dataView(activity);

        assertArrayEquals(LABELS, rows(activity).keySet().toArray());
        // Each of the 13 rows is a LinearLayout followed by an ImageView separator, hence 26
        // children; the loop steps by two to check each row's label colour with its separator's.
        assertEquals(26, dataView.getChildCount());
        for (int i = 0; i < dataView.getChildCount(); i += 2)
        {
            TextView label = (TextView) ((LinearLayout) dataView.getChildAt(i)).getChildAt(0);
            assertEquals(Color.GREEN, label.getCurrentTextColor());
            assertEquals(Color.GREEN, ((ColorDrawable) ((ImageView) dataView.getChildAt(i + 1)).getBackground()).getColor());
        }
        assertEquals(Color.BLACK, ((ColorDrawable) dataView.getBackground()).getColor());
        // Launching requests coarse location permission.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(receiverRegistered());

        // Android hands the registered receiver the current connectivity; Robolectric's default network is not validated.
        deliver(activity, CONNECTIVITY);
        Map<String, String> rows = rows(activity);
        assertEquals(Build.MODEL, rows.get("Name:"));
        assertEquals("None", rows.get("Network type:"));
        assertEquals("Unknown", rows.get("IP address:"));
    }

    @Test
    public void wifiShowsSsidStrengthAndDhcpAddresses()
    {
        MainActivity activity = launch();
        joinWifi(true);
        deliver(activity, CONNECTIVITY);

        Map<String, String> rows = rows(activity);
        assertEquals("HomeNet", rows.get("SSID:"));
        // joinWifi set the SSID in quotes and RSSI to -60; the row shows the bare name and a
        // strength of 3.
        assertEquals("3", rows.get("Network strength:"));
        assertEquals("192.168.1.23", rows.get("IP address:"));
        assertEquals("255.255.255.0", rows.get("Netmask:"));
        assertEquals("02:00:00:aa:bb:cc", rows.get("MAC address:"));
        assertEquals("WiFi", rows.get("Network type:"));
        assertEquals("OK", rows.get("Internet connection:"));
        assertEquals("192.168.1.2", rows.get("DNS primary:"));
        assertEquals("192.168.1.3", rows.get("DNS secondary:"));
        assertEquals("192.168.1.1", rows.get("Gateway:"));

        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();
        dhcp.netmask = 0x0000FFFF;   // 255.255.0.0
        shadowOf(wifi).setDhcpInfo(dhcp);
        deliver(activity, CONNECTIVITY);
        assertEquals("255.255.0.0", rows(activity).get("Netmask:"));
    }

    @Test
    public void cellularShowsSimOperatorAndThisMachinesInterfaceAddresses() throws Exception
    {
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        MainActivity activity = launch();
        // Cellular without the internet capability; the SSID row then shows the SIM operator name.
        joinNetwork(NetworkCapabilities.TRANSPORT_CELLULAR, false);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSimOperatorName("Carrier One");
        deliver(activity, CONNECTIVITY);

        Map<String, String> rows = rows(activity);
        assertEquals("Carrier One", rows.get("SSID:"));
        assertEquals("WAN", rows.get("Network type:"));
        // On cellular the IP row comes from this machine's own interfaces, so the test finds the
        // up, non-loopback interface holding that address and expects its hardware address as
        // lowercase two-digit hex pairs joined by colons.
        NetworkInterface shown = null;
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
            for (InetAddress address : Collections.list(ni.getInetAddresses()))
                if (ni.isUp() && !address.isLoopbackAddress() && address.getHostAddress().equals(rows.get("IP address:")))
                    shown = ni;
        StringBuilder mac = new StringBuilder();
        for (byte b : shown.getHardwareAddress())
            mac.append(mac.length() > 0 ? ":" : "").append(String.format("%02x", b));
        assertEquals(mac.toString(), rows.get("MAC address:"));

        // A SIM that is not ready names no operator: SSID falls back to its null value.
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        deliver(activity, CONNECTIVITY);
        assertEquals("None", rows(activity).get("SSID:"));
    }

    @Test
    public void noConnectivityOrNoValidatedNetworkShowsEveryNetworkRowAtItsNullValue()
    {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        MainActivity activity = launch();
        joinWifi(false);
        deliver(activity, CONNECTIVITY);
        // EXTRA_NO_CONNECTIVITY puts every network row at its null value even though Wi-Fi is
        // still the active network.
        deliver(activity, new Intent(CONNECTIVITY).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        assertNullValues(activity);

        // A plain broadcast then shows WiFi again, so the extra counts only for the broadcast that
        // carries it.
        deliver(activity, CONNECTIVITY);
        assertEquals("WiFi", rows(activity).get("Network type:"));
        // Empty capabilities drop VALIDATED, which alone brings back the null values.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        deliver(activity, CONNECTIVITY);
        assertNullValues(activity);
    }

    private static void assertNullValues(MainActivity activity)
    {
        Map<String, String> rows = rows(activity);
        // Name comes from the device model and is never cleared; strength shows 0, four rows None
        // and seven Unknown, each assert naming its row on failure.
        assertEquals(Build.MODEL, rows.get("Name:"));
        assertEquals("0", rows.get("Network strength:"));
        for (String label : new String[] { "SSID:", "Network type:", "Internet connection:", "DNS:" })
            assertEquals(label, "None", rows.get(label));
        for (String label : new String[] { "IP address:", "Netmask:", "MAC address:", "Public IP address:",
                                           "DNS primary:", "DNS secondary:", "Gateway:" })
            assertEquals(label, "Unknown", rows.get(label));
    }

    @Test
    public void publicIPAddressComesFromCheckIPServiceAndIsUnknownWhenItCannotBeReached() throws Exception
    {
        MainActivity activity = launch();
        joinWifi(true);
        deliver(activity, CONNECTIVITY);
        waitForRow(activity, "Public IP address:", "127.0.0.1");
        assertEquals("127.0.0.1", rows(activity).get("Public IP address:"));
        assertEquals("OK", rows(activity).get("DNS:"));

        // Binds a free loopback port and closes it at once, giving a URL where nothing listens, so
        // the lookup cannot connect.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            NetworkMgr.checkIPAddress = "http://127.0.0.1:" + closed.getLocalPort();
        }
        // Relaunching drops the NetworkMgr singleton before the next lookup; the failed lookup
        // then sets DNS to None and leaves the public IP Unknown.
        activity = launch();
        deliver(activity, CONNECTIVITY);
        waitForRow(activity, "DNS:", "None");
        assertEquals("None", rows(activity).get("DNS:"));
        assertEquals("Unknown", rows(activity).get("Public IP address:"));
    }

    @Test
    public void emailSendsOneLinePerRowWithNullValuesWhenNotConnected() throws Exception
    {
        MainActivity activity = launch();
        deliver(activity, CONNECTIVITY);
        shadowOf(activity).clickMenuItem(R.id.email);
        // getNextStartedActivity takes the email intent off the queue, so each click is read once;
        // when not connected the body shows strength as Unknown where the screen shows 0, and
        // leaves out the Network type line.
        String body = shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith("Name : " + Build.MODEL + "\nSSID : None\nNetwork strength : Unknown\n"));
        assertFalse(body, body.contains("Network type"));

        joinWifi(true);
        deliver(activity, CONNECTIVITY);
        waitForRow(activity, "Public IP address:", "127.0.0.1");
        shadowOf(activity).clickMenuItem(R.id.email);
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("text/plain", email.getType());
        assertEquals("IPConfig", email.getStringExtra(Intent.EXTRA_SUBJECT));
        // Once connected, the body holds every screen row in order, each colon widened to " : "
        // and each line ending in a newline.
        StringBuilder expected = new StringBuilder();
        for (Map.Entry<String, String> row : rows(activity).entrySet())
            expected.append(row.getKey().replace(":", " : ")).append(row.getValue()).append('\n');
        assertEquals(expected.toString(), email.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void exitMenuAndHomeKeyUnregisterTheReceiverAndClose()
    {
        MainActivity activity = launch();
        // Exit and Home both unregister the connectivity receiver and finish; each case launches
        // its own activity.
        shadowOf(activity).clickMenuItem(R.id.exit);
        assertFalse(receiverRegistered());
        assertTrue(activity.isFinishing());

        activity = launch();
        activity.onKeyDown(KeyEvent.KEYCODE_HOME, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME));
        assertFalse(receiverRegistered());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyClosesTheScreen()
    {
        MainActivity activity = launch();
        // Back only has to finish the screen; the receiver isn't checked here.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
