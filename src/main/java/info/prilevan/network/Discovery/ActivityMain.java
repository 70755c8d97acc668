/*
 * When the activity is created, it reads the device's Wi-Fi address and keeps the text up to its
 * last dot as a prefix. It then hands one probe task per host number to a shared fixed pool. Each
 * task that gets an answer posts its address back to the main thread, which is the only place the
 * list adapter is changed. onDestroy stops the pool, so probing ends with the screen.
 */
package info.prilevan.network.Discovery;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Formatter;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import info.prilevan.network.R;

/**
 * Network discovery. Every address of the /24 of the device's Wi-Fi address is probed in the
 * background, several at a time, and each address that answers is listed.
 */
public class ActivityMain extends AppCompatActivity {

    /**
     * This is how many milliseconds each probe may wait. With 254 probes on 16 threads there are
     * 16 rounds of 500 ms, so a pass where no host answers takes about 8 s.
     */
    static final int TIMEOUT = 500;

    ListView hosts;
    ArrayAdapter<String> adapter;
    /**
     * The pool is created with the activity and shared by all probe tasks; at most 16 probes run
     * at once and the rest wait in its queue.
     */
    ExecutorService pool = Executors.newFixedThreadPool(16);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discovery);

        hosts = findViewById(R.id.hosts);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        hosts.setAdapter(adapter);

        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String ipaddress = Formatter.formatIpAddress(wifi.getConnectionInfo().getIpAddress());
        String prefix = ipaddress.substring(0, ipaddress.lastIndexOf('.') + 1);

        // Host numbers run from 1 to 254, skipping .0 and .255, so exactly 254 tasks are queued.
        for (int i = 1; i < 255; i++) {
            final String host = prefix + i;
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (InetAddress.getByName(host).isReachable(TIMEOUT)) {
                            // The adapter's add notifies the ListView, which must happen on the
                            // main thread. Rows therefore appear in the order that answers arrive,
                            // not in address order.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.add(host);
                                }
                            });
                        }
                    } catch (Exception e) {
                        // An address that can't be probed is left out.
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow drops queued probes and interrupts running ones, so leaving the screen does
        // not keep up to 254 probes going.
        pool.shutdownNow();
    }
}
