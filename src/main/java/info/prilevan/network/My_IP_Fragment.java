/*
 * Shows local and external details of the current Wi-Fi connection. onCreate reads local values
 * once and keeps them in fields: IP, gateway, link speed and the network country code.
 * onCreateView binds the text views and, only if Wi-Fi is on, shows a spinner and starts a Volley
 * GET to the lookup address. The response handler parses the JSON reply and fills the views from
 * both the stored local values and the reply. onDestroyView cancels the request tagged with this
 * fragment, stops the queue and closes the spinner.
 */
package info.prilevan.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.kaopiz.kprogresshud.KProgressHUD;

import org.json.JSONObject;

import java.util.Locale;

public class My_IP_Fragment extends Fragment {

    // The IP-lookup address: a setting that tests and the start point at the stub in stubs/.
    static String url = "https://ipinfo.io/json?token=YOUR_IPINFO_TOKEN";
    TextView ip_address, gateway, country_name, location, link, external_ip, isp;
    WifiManager manager;
    String ipaddress, countryCode, LinkSpeed, gateways;
    String ip, org;

    KProgressHUD hud;
    RequestQueue requestQueue;

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        manager = (WifiManager) getActivity().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
            ipaddress = Formatter.formatIpAddress(manager.getConnectionInfo().getIpAddress());
        }

        DhcpInfo dhcpInfo = manager.getDhcpInfo();

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
            // The DHCP gateway uses the same int form and is formatted the same way.
            gateways = Formatter.formatIpAddress(dhcpInfo.gateway);
        }

        TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // Lowercase ISO country code of the registered network. It can be empty, and then no
        // country name is shown.
        countryCode = telephonyManager.getNetworkCountryIso();


        // Read once in Mbps, so later changes show only when the fragment is created again.
        LinkSpeed = String.valueOf(manager.getConnectionInfo().getLinkSpeed());

    }

    public static My_IP_Fragment newInstance() {
        return new My_IP_Fragment();
    }

    @SuppressLint("HardwareIds")
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.d("gateway", manager.getConnectionInfo().toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my__ip__fragment, container, false);

        ip_address = view.findViewById(R.id.ipadd);
        gateway = view.findViewById(R.id.gateway);
        country_name = view.findViewById(R.id.country);
        location = view.findViewById(R.id.location);
        link = view.findViewById(R.id.link);
        external_ip = view.findViewById(R.id.external_ip);
        isp = view.findViewById(R.id.isp);

        // The HUD is dismissed when the lookup ends or the screen goes.
        hud = KProgressHUD.create(getContext())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);


        // Without Wi-Fi no request queue is created, which is why onDestroyView checks
        // requestQueue for null.
        if (manager.isWifiEnabled()) {

            hud.show();
            showdata(url);

        } else {
            Toast.makeText(getActivity(), "Wifi Connection Not Available", Toast.LENGTH_SHORT).show();
        }


        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A lookup still running is dropped, and its queue's threads stop.
        if (requestQueue != null) {
            requestQueue.cancelAll(this);
            requestQueue.stop();
        }
        hud.dismiss();
    }

    public void showdata(String url) {
        // A new request queue is created on every call and stopped in onDestroyView.
        requestQueue = Volley.newRequestQueue(getActivity());

        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            @Override
            public void onResponse(String response) {
                // The spinner is closed before parsing, so a bad reply cannot leave it showing.
                hud.dismiss();
                try {

                    JSONObject object = new JSONObject(response);
                    // getString throws if "ip" or "org" is missing, which skips every view update
                    // and goes to the outer catch.
                    ip = object.getString("ip");
                    org = object.getString("org");

                    // Wi-Fi is checked again because it may have been turned off while the request
                    // was running.
                    if (manager.isWifiEnabled()) {
                        try {
                            // The country's name comes from the network's country code, the
                            // location from the reply's city, which may be missing.
                            ip_address.setText(ipaddress);
                            gateway.setText(gateways);
                            // No space is added, so a speed of 72 shows as "72Mbps".
                            link.setText(LinkSpeed + "Mbps");
                            // The code is uppercased by Locale, so "us" in an English locale shows
                            // as "United States".
                            country_name.setText(new Locale("", countryCode).getDisplayCountry());
                            location.setText(object.optString("city"));
                            external_ip.setText(ip);
                            isp.setText(org);
                        } catch (Exception E) {
                            Log.d("Exception ", E.toString());
                        }
                    }


                    Log.d("External", ip + org);

                } catch (Exception e) {
                    Log.d("EXCEPTION", e.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // No view is updated; the overlay goes and the failure is shown.
                Log.d("error", error.toString());
                hud.dismiss();
                Toast.makeText(getActivity(), "External IP Not Available", Toast.LENGTH_SHORT).show();
            }
        });


        // Each attempt times out after 3000 ms. The retry count and backoff keep Volley's
        // defaults.
        request.setRetryPolicy(new DefaultRetryPolicy(
                3000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));

        // The fragment itself is the tag, which is what cancelAll(this) in onDestroyView matches.
        request.setTag(this);
        requestQueue.add(request);

    }
}
