/*
 * Shows the device's network details in a scrollable list of labelled rows and lets the user share
 * them as plain text. On creation it requests location permissions, takes the shared NetworkMgr,
 * registers as its delegate and builds the rows from a DataTypeCache keyed by the E_DT_ ids.
 * NetworkMgr reports each change through onConnectionNotification, which moves to the UI thread
 * and has setScreen copy the manager's package-visible fields into the rows. The email menu item
 * turns the same fields into text, and appCleanup unregisters the manager's receiver when the app
 * exits.
 */
package com.jalleza.ipconfig;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class MainActivity extends Screen implements NetworkDelegate, ExitAppDelegate
{
    /**
     * Row ids shared by createDataTypeCache and setScreen; each row is added and later updated
     * under the same constant, so both uses must keep the same value.
     */
    static final int E_DT_NAME                  = 1;
    static final int E_DT_SSID                  = 2;
    static final int E_DT_NETWORK_STRENGTH      = 3;
    static final int E_DT_IP_ADDR               = 4;
    static final int E_DT_NETMASK               = 5;
    static final int E_DT_MAC_ADDR              = 6;
    static final int E_DT_PUB_IP_ADDR           = 7;
    static final int E_DT_NETWORK_TYPE          = 8;
    static final int E_DT_INT_CON               = 9;
    static final int E_DT_DNS                   = 10;
    static final int E_DT_DNS_PRIMARY           = 11;
    static final int E_DT_DNS_SECONDARY         = 12;
    static final int E_DT_GATEWAY               = 13;
    /**
     * Passed to the DataTypeCache constructor as the number of rows.
     */
    static final int E_DT_NUM_DATA_TYPES        = 13;

    /**
     * Holds the rows built in createScreen; setScreen writes every value into it.
     */
    private DataView dataView = null;
    /**
     * Static handle on the NetworkMgr singleton; sendEmail, setScreen and appCleanup read its
     * fields or call it directly.
     */
    private static NetworkMgr networkMgr      = null;

    /* <------------------------------------------------------------------------------------> */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        AndroidUtils.getInstance().setAppName("IPConfig");
        // Both location permissions are requested before the network manager starts reading Wi-Fi
        // details.
        AndroidUtils.getInstance().requestPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);
        AndroidUtils.getInstance().requestPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION);

        // The two-argument getInstance asks for a public address lookup but not signal strength,
        // so NetworkMgr never registers for RSSI broadcasts or phone signal changes. If an
        // instance already exists these arguments are ignored and its first delegate is kept.
        networkMgr = NetworkMgr.getInstance(this, true);
        // Registers the manager as a connectivity receiver on this activity; its results then
        // arrive through onConnectionNotification.
        networkMgr.register(this);

        // Lets AndroidUtils call appCleanup on exit so the receiver is unregistered.
        AndroidUtils.getInstance().exitAppDelegate = this;
        // Row spacing is set on the class before createScreen creates the DataView rows.
        DataView.setDims(getResources().getDimensionPixelSize(R.dimen.dv_row_hor_margin),
                         getResources().getDimensionPixelSize(R.dimen.dv_row_ver_margin),
                         getResources().getDimensionPixelSize(R.dimen.dv_label_hor_margin),
                         getResources().getDimensionPixelSize(R.dimen.dv_divider_height));
        createScreen();
    }

    /* <------------------------------------------------------------------------------------> */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /* <------------------------------------------------------------------------------------> */
    private String setEmailMessageRow(int labelID, String valueStr, int valueID)
    {
        // Builds one "label : value" line ending in a newline. The fallback text from valueID
        // replaces a null or empty value, and also replaces every value except the device name
        // while connectionType is E_NCT_NONE. Example: the ssid label with a null value gives the
        // ssid label, " : ", the none text and a newline.
        String  msg = new String();

        msg += getResources().getString(labelID);
        msg += " : ";
        // The name row is exempt so the device model still shows when disconnected.
        if (valueStr == null ||
            valueStr.isEmpty() == true ||
            (networkMgr.connectionType == NetworkMgr.eNetworkConType.E_NCT_NONE &&
             labelID != R.string.name))
        {
            msg += getResources().getString(valueID);
        } //if
        else
            msg += valueStr;
        msg += "\n";
        return (msg);
    } //setEmailMessageRow

    /* <------------------------------------------------------------------------------------> */
    private void sendEmail()
    {
        // Assembles one line per field in the same order as the screen rows and hands the text to
        // any app that accepts a plain-text ACTION_SEND intent.
        try
        {
            String msg = new String();
            Intent emailIntent;

            msg =  setEmailMessageRow(R.string.name,
                                      Build.MODEL,
                                      R.string.unknown);
            msg += setEmailMessageRow(R.string.ssid,
                                      networkMgr.SSID,
                                      R.string.none);
            // String.valueOf on an int is never empty, so while connected this line always shows
            // the number, including 0.
            msg += setEmailMessageRow(R.string.network_strength,
                                      String.valueOf(networkMgr.SigStrength),
                                      R.string.unknown);
            msg += setEmailMessageRow(R.string.ip_address,
                                      networkMgr.IPAddress,
                                      R.string.unknown);
            msg += setEmailMessageRow(R.string.netmask,
                                      networkMgr.Netmask,
                                      R.string.unknown);
            msg += setEmailMessageRow(R.string.mac_address,
                                      networkMgr.MACAddress,
                                      R.string.unknown);
            msg += setEmailMessageRow(R.string.public_ip_address,
                                      networkMgr.PublicIPAddress,
                                      R.string.unknown);
            // With no connection neither branch matches and the network type line is left out of
            // the message.
            if (networkMgr.connectionType == NetworkMgr.eNetworkConType.E_NCT_WIFI)
                msg += setEmailMessageRow(R.string.network_type,
                                          getResources().getString(R.string.wifi),
                                          R.string.unknown);
            else if (networkMgr.connectionType == NetworkMgr.eNetworkConType.E_NCT_WAN)
                msg += setEmailMessageRow(R.string.network_type,
                                          getResources().getString(R.string.wan),
                                          R.string.unknown);
            // The boolean flags become the ok or none text here, so the fallback only applies when
            // disconnected.
            msg += setEmailMessageRow(R.string.internet_connection,
                                      networkMgr.internet == false ? getResources().getString(R.string.none):
                                      getResources().getString(R.string.ok),
                                      R.string.none);
            msg += setEmailMessageRow(R.string.dns,
                                      networkMgr.DNS == false ? getResources().getString(R.string.none) :
                                      getResources().getString(R.string.ok),
                                      R.string.none);
            msg += setEmailMessageRow(R.string.dns_primary,
                                      networkMgr.DNSPrimaryAddress,
                                      R.string.unknown);
            msg += setEmailMessageRow(R.string.dns_secondary,
                                      networkMgr.DNSSecondaryAddress,
                                      R.string.unknown);
            msg += setEmailMessageRow(R.string.gateway,
                                      networkMgr.GatewayAddress,
                                      R.string.none);
            // No recipient is set; the user picks the app and the address.
            emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.ip_cfg));
            emailIntent.putExtra(Intent.EXTRA_TEXT, msg);
            emailIntent.setType("text/plain");
            startActivity(emailIntent);
        }
        catch (ActivityNotFoundException ex)
        {
            // If no app can handle the send intent, the menu action simply does nothing.
            ;
        } //catch
    } //sendEmail

    /* <------------------------------------------------------------------------------------> */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.email)
        {
            // Without a manager there is nothing to report, but the click is still consumed.
            if (networkMgr != null)
               sendEmail();
            return true;
        } //if
        else if (id == R.id.exit)
        {
            exitApp();
            return true;
        } //else if
        return super.onOptionsItemSelected(item);
    } //onOptionsItemSelected

    /* <------------------------------------------------------------------------------------> */
    synchronized DataTypeCache createDataTypeCache()
    {
        // Declares each row with its id, its label text and the fallback text, either unknown or
        // none; resources come from the activity held by AndroidUtils.
        DataTypeCache dtc;
        Resources     resources = AndroidUtils.getInstance().getActivity().getResources();
        String        unknownStr = resources.getString(R.string.unknown);
        String        noneStr = resources.getString(R.string.none);

        dtc = new DataTypeCache(E_DT_NUM_DATA_TYPES);
        dtc.addDataType(E_DT_NAME,              resources.getString(R.string.name),                unknownStr, true);
        dtc.addDataType(E_DT_SSID,              resources.getString(R.string.ssid),                noneStr, true);
        dtc.addDataType(E_DT_NETWORK_STRENGTH,  resources.getString(R.string.network_strength),    unknownStr, true);
        dtc.addDataType(E_DT_IP_ADDR,           resources.getString(R.string.ip_address),          unknownStr, true);
        dtc.addDataType(E_DT_NETMASK,           resources.getString(R.string.netmask),             unknownStr, true);
        dtc.addDataType(E_DT_MAC_ADDR,          resources.getString(R.string.mac_address),         unknownStr, true);
        dtc.addDataType(E_DT_PUB_IP_ADDR,       resources.getString(R.string.public_ip_address),   unknownStr, true);
        dtc.addDataType(E_DT_NETWORK_TYPE,      resources.getString(R.string.network_type),        noneStr, true);
        dtc.addDataType(E_DT_INT_CON,           resources.getString(R.string.internet_connection), noneStr, true);
        dtc.addDataType(E_DT_DNS,               resources.getString(R.string.dns),                 noneStr, true);
        dtc.addDataType(E_DT_DNS_PRIMARY,       resources.getString(R.string.dns_primary),         unknownStr, true);
        dtc.addDataType(E_DT_DNS_SECONDARY,     resources.getString(R.string.dns_secondary),       unknownStr, true);
        dtc.addDataType(E_DT_GATEWAY,           resources.getString(R.string.gateway),             unknownStr, true);
        return(dtc);
    } //createDataTypeCache

    /* <------------------------------------------------------------------------------------> */
    private void createScreen()
    {
        LinearLayout.LayoutParams  lp;
        LinearLayout               sl;
        FrameLayout.LayoutParams   slp;
        ScrollView                 sv;

        // Builds a full-screen black ScrollView holding a vertical LinearLayout with the DataView,
        // so a long row list can scroll. The DataView is added to its parent before createRows
        // runs, and the whole tree is attached by setContentView last.
        sv = new ScrollView(this);
        slp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                           FrameLayout.LayoutParams.MATCH_PARENT);
        sv.setLayoutParams(slp);
        sv.setBackgroundColor(Color.BLACK);

        sl = new LinearLayout(this);
        sl.setOrientation(LinearLayout.VERTICAL);
        lp = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT,
                                            LinearLayout.LayoutParams.MATCH_PARENT);
        sl.setLayoutParams(lp);
        sl.setBackgroundColor(Color.BLACK); //so all black

        dataView = new DataView(this, createDataTypeCache());
        sl.addView(dataView);
        dataView.createRows(this, true);
        sv.addView(sl);
        setContentView(sv);
    } //createScreen

    /* <------------------------------------------------------------------------------------> */
    private void setScreen()
    {
        // The device model is set even when no manager exists.
        dataView.setRowValue(E_DT_NAME, Build.MODEL);
        if (networkMgr != null)
        {
            Resources resources = AndroidUtils.getInstance().getActivity().getResources();
            // Any connection type other than E_NCT_NONE counts as connected. When disconnected
            // every row below receives null, except strength which receives "0", whatever stale
            // values the manager still holds.
            boolean   in_network = networkMgr.connectionType != NetworkMgr.eNetworkConType.E_NCT_NONE;
            String    network_type = null;
            String    internet = null;
            String    dns = null;

            if (in_network == true)
            {
                // E_NCT_NR_OF_TYPES matches neither branch and leaves network_type null.
                if (networkMgr.connectionType == NetworkMgr.eNetworkConType.E_NCT_WIFI)
                    network_type = resources.getString(R.string.wifi);
                else if (networkMgr.connectionType == NetworkMgr.eNetworkConType.E_NCT_WAN)
                    network_type = resources.getString(R.string.wan);
                internet = networkMgr.internet == false ? resources.getString(R.string.none) :
                                                          resources.getString(R.string.ok);
                dns = networkMgr.DNS == false ? resources.getString(R.string.none) :
                                                resources.getString(R.string.ok);
            } //if
            dataView.setRowValue(E_DT_SSID, in_network == true ? networkMgr.SSID : null);
            dataView.setRowValue(E_DT_NETWORK_STRENGTH, in_network == true ? String.valueOf(networkMgr.SigStrength) : "0");
            dataView.setRowValue(E_DT_IP_ADDR, in_network == true ? networkMgr.IPAddress : null);
            dataView.setRowValue(E_DT_NETMASK, in_network == true ? networkMgr.Netmask : null);
            dataView.setRowValue(E_DT_MAC_ADDR, in_network == true ? networkMgr.MACAddress : null);
            dataView.setRowValue(E_DT_PUB_IP_ADDR, in_network == true ? networkMgr.PublicIPAddress : null);
            dataView.setRowValue(E_DT_NETWORK_TYPE, network_type);
            dataView.setRowValue(E_DT_INT_CON, internet);
            dataView.setRowValue(E_DT_DNS, dns);
            dataView.setRowValue(E_DT_DNS_PRIMARY, in_network == true ? networkMgr.DNSPrimaryAddress : null);
            dataView.setRowValue(E_DT_DNS_SECONDARY, in_network == true ? networkMgr.DNSSecondaryAddress : null);
            dataView.setRowValue(E_DT_GATEWAY, in_network == true ? networkMgr.GatewayAddress : null);
        } //if
    } //setScreen

    /* <------------------------------------------------------------------------------------> */
    @Override
    public void onConnectionNotification()
    {
        //This method may be called on a worker thread so need to run on UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // setScreen writes to views, so it only runs from this posted Runnable;
                // findPublicIPAddress in NetworkMgr is one caller that notifies from a worker
                // thread.
                setScreen();
            } //run
        });
    } //onConnectionNotification

    /* <------------------------------------------------------------------------------------> */
    @Override
    public synchronized void appCleanup()
    {
        // Reached through ExitAppDelegate; unregister with this activity removes the receiver
        // registered in onCreate.
        if (networkMgr != null)
           networkMgr.unregister(this);
    }

} //MainActivity
