/*
 * Tracks the device's active network as a BroadcastReceiver and publishes the results in
 * package-visible fields that callers read directly. Connectivity broadcasts, plus RSSI broadcasts
 * when signal strength is requested, reach onReceive, which either clears all fields or runs
 * checkConnection to classify the network, read Wi-Fi DHCP or SIM details, scan interfaces for an
 * address and optionally start a public address lookup thread. Each path ends by notifying the
 * delegate, from the main thread, a phone-state callback or the lookup thread. One instance is
 * shared, and regContext must be set by register or onReceive before checkConnection runs.
 */
package com.jalleza.ipconfig;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Enumeration;

public class NetworkMgr extends BroadcastReceiver {

    /**
     * E_NCT_NR_OF_TYPES is never assigned in this class; it only counts the real types.
     */
    enum eNetworkConType
    {
        E_NCT_NONE,
        E_NCT_WIFI,
        E_NCT_WAN,
        E_NCT_NR_OF_TYPES
    } //Known network connection types

    /**
     * The shared instance, created by the first creating getInstance call.
     */
    static NetworkMgr                            instance = null;
    static String                                checkIPAddress = "http://checkip.dyndns.org";  //checkip service asked for the public IP address.
    /**
     * These fields are written by checkConnection, onReceive, the phone listener and the lookup
     * thread without synchronization, and read directly by the delegate.
     */
    eNetworkConType                              connectionType = eNetworkConType.E_NCT_NONE;
    boolean                                      internet = false;
    /**
     * Set true whenever a public lookup is requested on a live connection, and set false only when
     * the lookup throws or the connection is lost.
     */
    boolean                                      DNS = false;
    String                                       SSID = null;
    String                                       IPAddress = null;
    String                                       PublicIPAddress = null;
    String                                       MACAddress = null;
    String                                       Netmask = null;
    String                                       DNSPrimaryAddress = null;
    String                                       DNSSecondaryAddress = null;
    String                                       GatewayAddress = null;
    /**
     * 0 to 3 on Wi-Fi from calculateSignalLevel with 4 levels; on cellular the telephony level, or
     * 0 below API 23.
     */
    int                                          SigStrength = 0;
    NetworkMgrPhoneStateListener                 gsmListener = null;
    private boolean                              publicIPAddrReq = false;  //TRUE = look up the public IP address (may be slow).
    /**
     * When true, RSSI broadcasts are received and a phone signal listener is attached on cellular
     * connections.
     */
    private boolean                              signalStrengthReq = false;
    NetworkDelegate                              networkDelegate = null;
    /**
     * Context used for system services and for unregistering; set by register and replaced on
     * every onReceive.
     */
    Context                                      regContext = null;

    /* <---------------------------------------------------------------------> */
    NetworkMgr( NetworkDelegate delegate,
                boolean readPublicIPAddr,
                boolean readSignalStrength)
    {
        // SSID starts empty while the other strings stay null until the first check.
        connectionType = eNetworkConType.E_NCT_NONE;
        internet = false;
        DNS = false;
        SSID = "";
        publicIPAddrReq = readPublicIPAddr;
        signalStrengthReq = readSignalStrength;
        networkDelegate = delegate;
    } //NetworkMgr

    /* <---------------------------------------------------------------------> */
    private String hexToIPAddress(int address)
    {
        // Turns a DhcpInfo int into dotted text. Zero gives null, and one specific value is
        // returned directly as a fixed netmask string. Otherwise, on a little-endian device the
        // bytes are reversed so that putInt, which writes big-endian, lays the octets out in
        // order: an int whose bytes from lowest to highest are 192, 168, 1, 10 becomes
        // 192.168.1.10.
        String  ipaddress = null;

        if (address != 0) {
            if (address == 16777215)
                ipaddress = "255.255.255.0";
            else {
                if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN))
                    address = Integer.reverseBytes(address);
                try {
                    byte[] ip = ByteBuffer.allocate(4).putInt(address).array();
                    InetAddress inetAddress = InetAddress.getByAddress(ip);
                    ipaddress = inetAddress.getHostAddress();
                } //try
                catch (UnknownHostException ex) {
                    // On failure the result stays null.
                    ;
                } //catch
            } //else
        } //if
        return (ipaddress);
    } //hexToIPAddress

    /* <----------------------------------------------------------------------------------> */
    private boolean isIPv4Address(final String address)
    {
        // True when getByName returns an address for the text, false when it throws; the callers
        // pass text from getHostAddress.
        boolean valid = false;

        try {
            if (Inet4Address.getByName(address) != null)
                valid = true;
        } //try
        catch (UnknownHostException e) {
            ;
        } //catch
        return (valid);
    } //isIPv4Address

    /* <----------------------------------------------------------------------------------> */
    private boolean isIPv6Address(final String address)
    {
        // Same test as isIPv4Address, used as its alternative in the interface scan.
        boolean valid = false;

        try {
            if (Inet6Address.getByName(address) != null)
                valid = true;
        } //try
        catch (UnknownHostException e) {
            ;
        } //catch
        return (valid);
    }

    /* <---------------------------------------------------------------------> */
    class NetworkMgrPhoneStateListener extends PhoneStateListener
    {
        /* <-----------------------------------------------------------------> */
        @Override
        public void onSignalStrengthsChanged(android.telephony.SignalStrength signalStrength)
        {
            super.onSignalStrengthsChanged(signalStrength);
            // Readings are ignored unless the current connection is cellular. Below API 23 the
            // level is recorded as 0, from API 23 getLevel is used, and the delegate is then
            // notified on whichever thread delivers phone-state callbacks.
            if (connectionType == eNetworkConType.E_NCT_WAN)
            {
                if (android.os.Build.VERSION.SDK_INT < 23)
                    SigStrength = 0;
                else
                    SigStrength = signalStrength.getLevel();
                if (networkDelegate != null)
                    networkDelegate.onConnectionNotification();
            } //if
        } //onSignalStrengthsChanged
    } //NetworkMgrPhoneStateListener

    /* <---------------------------------------------------------------------> */
    private void registerForPhoneSignalStrength(TelephonyManager mgr)
    {
        // The listener is created and attached at most once per instance, even though
        // checkConnection calls this on every cellular check.
        if (mgr != null && gsmListener == null)
        {
            gsmListener = new NetworkMgrPhoneStateListener();
            mgr.listen(gsmListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        } //if
    } //registerForPhoneSignalStrength

    /* <-----------------------------------------------------------------------------------> */
    private void checkConnection()
    {
        // Rebuilds the connection state in a fixed order: classify the network, fill type-specific
        // details, scan interfaces for an address, start the public lookup, then notify the
        // delegate, so the notification sees every field written synchronously before it.
        ConnectivityManager             conMan = null;

        conMan = (ConnectivityManager) regContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMan != null)
        {
            // Below API 23 any active non-Wi-Fi network is treated as cellular, and internet
            // follows isConnectedOrConnecting.
            if (android.os.Build.VERSION.SDK_INT < 23)
            {
                android.net.NetworkInfo info = conMan.getActiveNetworkInfo();

                if (info != null)
                {
                    if (info.getType() == ConnectivityManager.TYPE_WIFI)
                        connectionType = eNetworkConType.E_NCT_WIFI;
                    else
                        connectionType = eNetworkConType.E_NCT_WAN;
                    internet = info.isConnectedOrConnecting();
                } //if
                else
                {
                    connectionType = eNetworkConType.E_NCT_NONE;
                    internet = false;
                    DNS = false;
                } //else
            } //if
            else
            {
                NetworkCapabilities         capabilities = null;
                Network                     network = null;

                network = conMan.getActiveNetwork();
                capabilities = conMan.getNetworkCapabilities(network);
                // From API 23 a network counts only if validated; Wi-Fi and cellular transports
                // are mapped, and any other transport, such as Ethernet, falls to none.
                if (capabilities != null  && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)){
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        connectionType = eNetworkConType.E_NCT_WIFI;
                        internet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                    } //if
                    else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        connectionType = eNetworkConType.E_NCT_WAN;
                        internet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                    } //else if
                    else
                    {
                        // Only type, internet and DNS are reset on these paths; the address fields
                        // keep their previous values, and callers hide them by checking
                        // connectionType.
                        connectionType = eNetworkConType.E_NCT_NONE;
                        internet = false;
                        DNS = false;
                    } //else
                } //if
                else
                {
                    connectionType = eNetworkConType.E_NCT_NONE;
                    internet = false;
                    DNS = false;
                } //else
            } //else
            // Cleared on every check, so it stays empty unless the Wi-Fi or SIM branch below sets
            // it.
            SSID = "";
            if (connectionType == eNetworkConType.E_NCT_WIFI) {
                DhcpInfo dhcpInfo = null;
                WifiManager wifi = (WifiManager) regContext.getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wifi.getConnectionInfo();
                if (info != null) {
                    // Details are read only when an SSID and DHCP info are both present; otherwise
                    // the previous addresses remain.
                    if (TextUtils.isEmpty(info.getSSID()) == false) {
                        dhcpInfo = wifi.getDhcpInfo();
                        if (dhcpInfo != null) {
                            int rssi = wifi.getConnectionInfo().getRssi();
                            SSID = info.getSSID();
                            if (SSID != null)
                                SSID = SSID.replace("\"", "");
                            IPAddress = hexToIPAddress(dhcpInfo.ipAddress);
                            MACAddress = info.getMacAddress();
                            Netmask = hexToIPAddress(dhcpInfo.netmask);
                            DNSPrimaryAddress = hexToIPAddress(dhcpInfo.dns1);
                            DNSSecondaryAddress
                                    = hexToIPAddress(dhcpInfo.dns2);
                            GatewayAddress = hexToIPAddress(dhcpInfo.gateway);
                            // Maps the RSSI to one of 4 levels, 0 to 3.
                            SigStrength = WifiManager.calculateSignalLevel(rssi, 4);
                        } //if
                    } //if
                } //if
            } //if
            else if (connectionType == eNetworkConType.E_NCT_WAN)
            {
                TelephonyManager telephonyManager;
                int              simState;

                telephonyManager =
                        (TelephonyManager) regContext.getSystemService(Context.TELEPHONY_SERVICE);

                simState = telephonyManager.getSimState();
                // The operator name fills the SSID field only when the SIM is ready.
                if (simState == TelephonyManager.SIM_STATE_READY)
                {
                    SSID = telephonyManager.getSimOperatorName();
                } //if
                if (signalStrengthReq == true)
                    registerForPhoneSignalStrength(telephonyManager);
            } //else if
            if (connectionType != eNetworkConType.E_NCT_NONE) {
                try {
                    // Walks interfaces that are up and stops at the first non-loopback address the
                    // helpers accept. On Wi-Fi that address is used only if DHCP gave none; on
                    // cellular it always replaces IPAddress.
                    Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                    boolean IPfound = false;
                    while (en.hasMoreElements() && IPfound == false) {
                        NetworkInterface networkInterface = en.nextElement();
                        if (networkInterface.isUp()) {
                            Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses();
                            while (enumIpAddr.hasMoreElements() && IPfound == false) {
                                InetAddress inetAddress = enumIpAddr.nextElement();
                                if (inetAddress.isLoopbackAddress() == false &&
                                    (isIPv4Address(inetAddress.getHostAddress()) == true ||
                                     isIPv6Address(inetAddress.getHostAddress())) == true) {
                                    if (connectionType == eNetworkConType.E_NCT_WAN ||
                                        IPAddress == null) {
                                        IPAddress = inetAddress.getHostAddress();
                                    } //if
                                    IPfound = true;
                                } //if
                            } //while
                            // On cellular the MAC comes from the interface that supplied the
                            // address, as two-digit lowercase hex pairs joined by colons: the
                            // bytes 0x0a and 0xff give 0a:ff.
                            if (IPfound == true &&
                                connectionType == eNetworkConType.E_NCT_WAN) {
                                byte[] macBytes = networkInterface.getHardwareAddress();
                                StringBuilder macStr = new StringBuilder(18);
                                for (byte b : macBytes) {
                                    if (macStr.length() > 0)
                                        macStr.append(':');
                                    macStr.append(String.format("%02x", b));
                                }
                                MACAddress = macStr.toString();
                            } //if
                        } //if
                    } //while
                } //try
                catch (Exception ex) {
                    // Any failure in the scan leaves the fields as far as they had been set.
                    ;
                } //catch
            } //if
            if (connectionType != eNetworkConType.E_NCT_NONE) {
                if (publicIPAddrReq == true) {
                    // DNS is marked true before the lookup starts; findPublicIPAddress clears it
                    // only if the request throws.
                    DNS = true;
                    // The lookup blocks on the network, so it runs on a new thread and only when
                    // internet is reported; its result and a second notification come later.
                    if (internet == true) {
                        Thread PublicIPAddressThread = null;
                        PublicIPAddressThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                findPublicIPAddress(); //run on worker thread
                            } //run
                        });
                        PublicIPAddressThread.start();
                    } //if
                } //if
            } //if
            // This notification comes before any public address result.
            if (networkDelegate != null)
                networkDelegate.onConnectionNotification();
        } //if
    } //checkConnection

    /* <---------------------------------------------------------------------> */
    void checkConnectionAfterDelay(long delayInMS)
    {
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the main thread, and checkConnection then runs there.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkConnection();
            } //run
        }, delayInMS);
    } //checkConnectionAfterDelay

    /* <---------------------------------------------------------------------> */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String  action = intent.getAction();

        // The receiving context replaces the stored one so the later system-service calls use it.
        regContext = context;
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION) == true ||
            action.equals(WifiManager.RSSI_CHANGED_ACTION) == true)
        {
           // RSSI broadcasts carry no such extra, so the default false sends them to
           // checkConnection. A no-connectivity intent clears the strings to empty rather than
           // null and notifies without any system queries.
           if  (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false) == true)
           {
              connectionType = eNetworkConType.E_NCT_NONE;
              SigStrength = 0;
              internet = false;
              DNS = false;
              SSID = "";
              IPAddress = "";
              PublicIPAddress = "";
              MACAddress = "";
              Netmask = "";
              DNSPrimaryAddress = "";
              DNSSecondaryAddress = "";
              GatewayAddress = "";
              if (networkDelegate != null)
                  networkDelegate.onConnectionNotification();
           } //if
           else
              checkConnection(); //this should find the new connection
        } //if
    } //onReceive

    /* <---------------------------------------------------------------------> */
    private String parseIPAddress(String buffer)
    {
        if (buffer != null) {
            for (int i = 0; i < buffer.length(); i++) {
                if (buffer.charAt(i) != '.' &&
                    buffer.charAt(i) != ':' &&
                    Character.isDigit(buffer.charAt(i)) == false &&
                    Character.isLetter(buffer.charAt(i)) == false) {
                    buffer = buffer.substring(0, i);
                    break;
                } //if
            } //for
            //buffer always returned
        } //if

        return (buffer);
    } //parseIPAddress

    /* <---------------------------------------------------------------------> */
    private void findPublicIPAddress() {
        // Runs on a worker thread. Reads the whole HTTP response into a string, decoding chunks
        // with the platform default charset, then takes the text after the marker "Current IP
        // Address: " up to the closing body tag and trims it with parseIPAddress.
        URL tmpURL = null;
        HttpURLConnection conn = null;
        InputStream in = null;
        String ipStr = new String();

        //dns check uses port 80 so no firewall issues hopefully.
        try {
            tmpURL = new URL(checkIPAddress);
            conn = (HttpURLConnection) tmpURL.openConnection();
            in = new BufferedInputStream(conn.getInputStream());
            byte[] b = new byte[1024];
            int n = 0;
            while ((n = in.read(b)) != -1)
                ipStr += new String(b, 0, n);
            // If either marker is absent, PublicIPAddress and DNS keep their values and only the
            // notification follows.
            int startIdx = ipStr.indexOf("Current IP Address: ");
            int endIdx = ipStr.indexOf("</body>");
            if (startIdx >= 0 &&
                endIdx >= 0)
            {
                // 20 is the length of the marker, so startIdx lands on the first address
                // character.
                startIdx += 20;
                PublicIPAddress = parseIPAddress(ipStr.substring(startIdx, endIdx));
                DNS = true;
            } //if
        } //try
        catch (Exception ex) {
            // Any failure, from building the URL to reading the body, marks DNS false and leaves
            // PublicIPAddress unchanged.
            DNS = false;
        } //catch
        finally
        {
            if (conn != null)
                conn.disconnect();
        } //finally

        // The delegate is called on this worker thread whether the lookup succeeded or not.
        if (networkDelegate != null)
            networkDelegate.onConnectionNotification();
    } //findPublicIPAddress

    /* <---------------------------------------------------------------------> */
    void register(Activity activity) {
        // CONNECTIVITY_ACTION is always registered, RSSI_CHANGED_ACTION only when signal strength
        // was requested. A null activity registers nothing and leaves regContext unchanged.
        if (activity != null) {
            activity.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            if (signalStrengthReq == true)
                activity.registerReceiver(this, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
            regContext = activity;
        } //if
    } //register

    /* <---------------------------------------------------------------------> */
    void unregister(Activity activity) {
        // One unregisterReceiver call removes every filter registered for this receiver on that
        // context; with a null activity the stored regContext is used instead.
        if (activity != null)
            activity.unregisterReceiver(this);
        else if (regContext != null)
            regContext.unregisterReceiver(this);
    } //unregister

    /* <---------------------------------------------------------------------> */
    static synchronized NetworkMgr getInstance(NetworkDelegate delegate,
                                               boolean readPublicIPAddr,
                                               boolean readSignalStrength)
    {
        // Only the first call's delegate and flags take effect; later calls return the existing
        // instance unchanged.
        if (instance == null)
            instance = new NetworkMgr(delegate, readPublicIPAddr, readSignalStrength);
        return (instance);
    } //getInstance

    /* <---------------------------------------------------------------------> */
    static synchronized NetworkMgr getInstance()
    {
        // Returns null until one of the creating overloads has run.
        return (instance);
    } //getInstance

    /* <---------------------------------------------------------------------> */
    static synchronized NetworkMgr getInstance(NetworkDelegate delegate, boolean readPublicIPAddr)
    {
        // Creates the instance with signal-strength reading off.
        if (instance == null)
            instance = new NetworkMgr(delegate, readPublicIPAddr, false);
        return (instance);
    } //getInstance

} //NetworkMgr
