/*
 * These are shared helpers and a launcher run for the Robolectric tests. device() fakes a Wi-Fi
 * connection, DHCP data and the network country through Robolectric shadows. stubs() starts the
 * local HTTP servers once and writes their URLs into the app's static fields. idleUntil drives the
 * main looper while background threads work. The start test launches the app the way a launcher
 * would, steps through every tab and prints each screen through the recursive print.
 * MainActivityTest reuses device, stubs and idleUntil, so changes here alter every test.
 */
package info.prilevan.network;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import stubs.IpLookupServer;
import stubs.SpeedTestServer;

/**
 * The start: Robolectric plays the Android host. It starts the stub servers and points the settings
 * at them, launches the manifest's launcher activity, creates the service that it starts, and
 * prints what the screen shows. Run it with
 * mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    /**
     * The device, for the start and the tests: Wi-Fi on at 127.0.0.1 (so that discovery probes only
     * loopback) with gateway 127.0.0.1 and 72 Mbps, on a mobile network in Pakistan.
     */
    static WifiManager device() throws Exception {
        // The application's system services are shadowed by Robolectric, so the values set below
        // are what the app reads later.
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(info).setLinkSpeed(72);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo holds the address as an int whose low byte is the first part. The bytes 7f, 00,
        // 00, 01, read from the low end, give 127.0.0.1.
        dhcp.gateway = 0x0100007f;
        shadowOf(wifi).setDhcpInfo(dhcp);
        // The country is set as the ISO code; the My IP test expects the screen to show it as
        // "Pakistan".
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("pk");
        return wifi;
    }

    /** Runs the main looper until done holds, for at most 10 s. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // There are at most 100 rounds of 100 ms, about 10 s in all. The sleep lets background
        // threads progress and idle runs what they posted to the main thread. A condition that
        // never holds ends the loop silently, so callers must assert afterwards.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * This flag makes repeated calls reuse the first pair of servers instead of opening new ports.
     */
    static boolean stubsStarted;

    /** Starts the servers of stubs/ once and points the app's settings at them. */
    static void stubs() throws IOException {
        if (!stubsStarted) {
            My_IP_Fragment.url = "http://127.0.0.1:" + IpLookupServer.start().getAddress().getPort() + "/json";
            int speed = SpeedTestServer.start().getAddress().getPort();
            // The download URL asks SpeedTestServer for /1M.iso, which it answers with 1 MiB; the
            // upload URL is a POST to the root, which it accepts.
            MyService.d_url = "http://127.0.0.1:" + speed + "/1M.iso";
            MyService.u_url = "http://127.0.0.1:" + speed + "/";
            stubsStarted = true;
        }
    }

    @Test
    public void start() throws Exception {
        // Sends android.util.Log output to standard output, so the app's logs appear among the
        // printed screens.
        ShadowLog.stream = System.out;
        device();
        stubs();
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest's launcher entry, and its class is loaded by
        // name, so this run follows whichever activity the manifest names.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        // Robolectric only records the service that the activity started; building and creating it
        // here is what actually runs it.
        Intent service = shadowOf(activity).getNextStartedService();
        Robolectric.buildService(MyService.class, service).create();

        System.out.println("Button: " + ((TextView) activity.findViewById(R.id.connect)).getText());
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            tabs.getTabAt(i).select();
            // Each tab gets 2 s of wall time with the main looper idled, so lookups started by the
            // tab can fill its screen before it is printed.
            long end = System.currentTimeMillis() + 2000;
            idleUntil(() -> System.currentTimeMillis() > end);
            System.out.println("Tab: " + tabs.getTabAt(i).getText());
            print(activity.findViewById(R.id.main_container));
        }
    }

    /**
     * ListView is checked before ViewGroup because it is one too; this way its adapter items are
     * printed rather than only the rows it has laid out. Buttons print through the TextView
     * branch, and any other view prints nothing.
     */
    static void print(View view) {
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println("  " + list.getItemAtPosition(i));
            }
        } else if (view instanceof TextView) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
