/*
 * Robolectric tests of the main screen, its three tabs, the discovery screen and the measuring
 * service. Before every test, setUp fakes the device through AppLauncher.device(), and start()
 * builds and shows a fresh MainActivity. shown() runs pending main-thread work before it returns
 * the fragment in the container. Tests that reach the network call AppLauncher.stubs() first. The
 * static fields My_IP_Fragment.url, MyService.d_value and MyService.u_value are shared by all
 * tests, so each test that depends on them sets them first and restores any change it must undo.
 */
package info.prilevan.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;

import info.prilevan.network.Discovery.ActivityMain;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * This is the shadowed manager that device() returned, so tests can switch Wi-Fi on and off
     * under the running activity.
     */
    WifiManager wifi;
    MainActivity activity;
    /**
     * The controller is kept so a test can recreate the activity.
     */
    ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        wifi = AppLauncher.device();
    }

    void start() {
        // setup takes the activity through create, start and resume, so its first fragment and its
        // service request already exist on return.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    Object shown() {
        // Selecting a tab commits the fragment change through the main looper; without this idle,
        // the lookup would still find the previous fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    @Test
    public void startsWithTabsScanFragmentAndService() {
        start();
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals(3, tabs.getTabCount());
        String[] titles = {"Scan", "My IP", "Speed"};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText());
            assertNotNull(tabs.getTabAt(i).getIcon());
        }
        assertTrue(shown() instanceof WifiFragment);
        // This reads the first service start that the activity queued during setup.
        assertEquals(MyService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void choosingATabSwapsInItsFragment() {
        start();
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        tabs.getTabAt(1).select();
        assertTrue(shown() instanceof My_IP_Fragment);
        tabs.getTabAt(2).select();
        assertTrue(shown() instanceof Speed_Fragment);
        tabs.getTabAt(0).select();
        assertTrue(shown() instanceof WifiFragment);
    }

    @Test
    public void connectOpensDiscoveryOnlyWithWifiOn() {
        start();
        // With Wi-Fi on, the button must start the discovery activity.
        activity.findViewById(R.id.connect).performClick();
        assertEquals(ActivityMain.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        wifi.setWifiEnabled(false);
        activity.findViewById(R.id.connect).performClick();
        // With Wi-Fi off, no activity is started and only the toast is shown. Note that this text
        // is spelled "WiFi", while the My IP tab's text is spelled "Wifi".
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("WiFi Connection Not Available", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void discoveryListsTheLoopbackHostsThatAnswer() throws Exception {
        start();
        activity.findViewById(R.id.connect).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The discovery activity is built from the intent that the click produced, as the system
        // would launch it.
        ActivityMain discovery = Robolectric.buildActivity(ActivityMain.class, intent).setup().get();
        ListView hosts = discovery.findViewById(R.id.hosts);
        // Waits for all 254 addresses from .1 to .254 to be listed, or for the 10 s cap.
        AppLauncher.idleUntil(() -> hosts.getCount() == 254);
        // Every loopback address answers, but the JDK's ICMP probe now and then misses one.
        assertTrue(hosts.getCount() > 250);
        for (int i = 0; i < hosts.getCount(); i++) {
            // Every row carries the "127.0.0." prefix taken from the faked address.
            assertTrue(((String) hosts.getItemAtPosition(i)).startsWith("127.0.0."));
        }
    }

    @Test
    public void scanTabListsScanResults() {
        ScanResult home = new ScanResult();
        home.SSID = "Home";
        home.level = -40;
        ScanResult cafe = new ScanResult();
        cafe.SSID = "Cafe";
        cafe.level = -75;
        // Results are set before start because WifiFragment lists them when its view is made; the
        // rows keep the order of this list.
        shadowOf(wifi).setScanResults(Arrays.asList(home, cafe));
        start();
        ListView list = activity.findViewById(R.id.wifi_list);
        assertEquals(2, list.getCount());
        assertEquals("Home  -40 dBm", list.getItemAtPosition(0));
        assertEquals("Cafe  -75 dBm", list.getItemAtPosition(1));
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void myIpTabShowsLocalAndExternalAddresses() throws Exception {
        // The stubs start before the activity, so the tab finds the stub URL in
        // My_IP_Fragment.url.
        AppLauncher.stubs();
        start();
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(1).select();
        shown();
        // The latest dialog is the one the KProgressHUD stub builds, and it must be up while the
        // lookup runs.
        Dialog hud = ShadowDialog.getLatestDialog();
        assertTrue(hud.isShowing());
        // The ISP field is the one waited for; the dismissed dialog is checked only after it is
        // filled.
        AppLauncher.idleUntil(() -> !text(R.id.isp).isEmpty());
        assertEquals("127.0.0.1", text(R.id.ipadd));
        assertEquals("127.0.0.1", text(R.id.gateway));
        assertEquals("72Mbps", text(R.id.link));
        assertEquals("Pakistan", text(R.id.country));
        // The stub's answer holds only ip and org, and the test expects the location to stay
        // empty.
        assertEquals("", text(R.id.location));
        assertEquals("127.0.0.1", text(R.id.external_ip));
        assertEquals("Loopback", text(R.id.isp));
        assertFalse(hud.isShowing());
    }

    @Test
    public void myIpTabSendsNothingWithWifiOffAndFillsInAnyCountryOrShowsTheFailure() throws Exception {
        AppLauncher.stubs();
        wifi.setWifiEnabled(false);
        start();
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        tabs.getTabAt(1).select();
        shown();
        assertEquals("Wifi Connection Not Available", ShadowToast.getTextOfLatestToast());
        // No dialog was ever made, which shows that the tab gave up before starting a lookup.
        assertNull(ShadowDialog.getLatestDialog());

        wifi.setWifiEnabled(true);
        // Switching to tab 0 and back gives a new My IP fragment, which reads the changed Wi-Fi
        // state and country "us".
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("us");
        tabs.getTabAt(0).select();
        tabs.getTabAt(1).select();
        shown();
        AppLauncher.idleUntil(() -> !text(R.id.isp).isEmpty());
        assertEquals("United States", text(R.id.country));
        assertEquals("Loopback", text(R.id.isp));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        String url = My_IP_Fragment.url;
        // The socket takes a free port and closes at the end of the block, so a request to that
        // port is expected to be refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            My_IP_Fragment.url = "http://127.0.0.1:" + closed.getLocalPort() + "/json";
        }
        tabs.getTabAt(0).select();
        tabs.getTabAt(1).select();
        shown();
        // The URL is restored right after the fragment is shown, so later tests find the stub
        // again.
        My_IP_Fragment.url = url;
        // After the failed request, the dialog must close and the failure toast must be the latest
        // one.
        AppLauncher.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("External IP Not Available", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serviceMeasuresDownloadAndUpload() throws Exception {
        AppLauncher.stubs();
        // Clearing the shared results makes the wait below see this run's values, not an earlier
        // test's.
        MyService.d_value = MyService.u_value = null;
        start();
        Robolectric.buildService(MyService.class, shadowOf(activity).getNextStartedService()).create();
        // Waits up to 10 s for both results; they are strings, parsed below as numbers that must
        // be above zero.
        AppLauncher.idleUntil(() -> MyService.d_value != null && MyService.u_value != null);
        assertTrue(Double.valueOf(MyService.d_value) > 0);
        assertTrue(Double.valueOf(MyService.u_value) > 0);
    }

    /**
     * Selects the Speed tab, lets its fragment appear, then presses the test button and returns it
     * for further checks.
     */
    Button pressSpeedTest() {
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(2).select();
        shown();
        Button speed = activity.findViewById(R.id.speed);
        speed.performClick();
        return speed;
    }

    @Test
    public void speedTabShowsServiceResultsAfterTenSeconds() {
        // The results are preset, so this test does not depend on the service. The shown text is
        // the value divided by 8192: 8388608 gives 1024 and 4194304 gives 512.
        MyService.d_value = "8388608";
        MyService.u_value = "4194304";
        start();
        Button speed = pressSpeedTest();
        assertEquals(View.GONE, speed.getVisibility());
        Dialog hud = ShadowDialog.getLatestDialog();
        assertTrue(hud.isShowing());
        // idleFor moves Robolectric's clock forward 10 s and runs what falls due, so the test does
        // not wait in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(hud.isShowing());
        assertEquals("1024kb/s", text(R.id.download));
        assertEquals("512kb/s", text(R.id.upload));
    }

    @Test
    public void speedTabOffersRetryWhenAResultIsMissingNeedsWifiAndEndsItsWaitWithTheScreen() {
        MyService.d_value = "8388608";
        // With no upload result, the upload field stays empty and the button comes back so the
        // user can retry.
        MyService.u_value = null;
        start();
        Button speed = pressSpeedTest();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("1024kb/s", text(R.id.download));
        assertEquals("", text(R.id.upload));
        assertEquals(View.VISIBLE, speed.getVisibility());

        wifi.setWifiEnabled(false);
        // With Wi-Fi off, a press only shows the toast and leaves the button visible.
        speed.performClick();
        assertEquals("WiFi Connection Not Available", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, speed.getVisibility());

        wifi.setWifiEnabled(true);
        speed.performClick();
        Dialog hud = ShadowDialog.getLatestDialog();
        // Recreating the activity destroys the screen while the dialog is up, and the dialog must
        // be dismissed with it.
        controller.recreate();
        assertFalse(hud.isShowing());
    }
}
