/*
 * The fragment fills a list with one row per Wi-Fi scan result, as SSID and level. It asks the
 * WifiManager for a new scan when its view is made. A receiver registered for the scan-results
 * broadcast calls showResults again each time a scan completes, so the list tracks the latest
 * results. The registration lives exactly as long as the view: it is made in onCreateView and
 * undone in onDestroyView.
 */
package info.prilevan.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

/**
 * Scan tab. It starts a Wi-Fi scan when it opens and lists the networks of WifiManager's scan
 * results, each with its SSID and signal level; the list is refreshed when a scan completes.
 */
public class WifiFragment extends Fragment {

    WifiManager wifi;
    ListView list;
    ArrayAdapter<String> adapter;

    /**
     * This single receiver instance is both registered and unregistered, and unregisterReceiver
     * needs the same object.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showResults();
        }
    };

    public static WifiFragment newInstance(){
        return new WifiFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.wifi_fragment, container, false);

        wifi = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        list = view.findViewById(R.id.wifi_list);
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);

        // The receiver is registered before startScan, so the broadcast for that scan cannot be
        // missed.
        getActivity().registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifi.startScan();
        // Shows the results already held without waiting for the new scan; the test that sets scan
        // results before starting relies on this.
        showResults();

        return view;
    }

    void showResults(){
        // Clearing first makes each refresh replace the rows rather than append to them.
        adapter.clear();
        // No scan results yet can come as null.
        List<ScanResult> results = wifi.getScanResults();
        if (results != null){
            for (ScanResult result : results){
                // An SSID "Home" at -40 gives "Home  -40 dBm", with two spaces between the name
                // and the level.
                adapter.add(result.SSID + "  " + result.level + " dBm");
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This undoes the registration made in onCreateView. Without it, each new view would add
        // another live receiver.
        getActivity().unregisterReceiver(receiver);
    }
}
