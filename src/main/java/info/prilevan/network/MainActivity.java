/*
 * Builds a three-tab screen that swaps fragments into one container, starts the speed-test
 * service, and opens the discovery screen from a button only while Wi-Fi is on. All wiring happens
 * in onCreate. The first tab's fragment is placed directly before the tab listener is attached.
 * After that, each tab selection begins a new transaction in ft and replaces whatever fragment the
 * container holds.
 */
package info.prilevan.network;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import info.prilevan.network.Discovery.ActivityMain;

public class MainActivity extends AppCompatActivity {

    BottomNavigationView bnve;
    Button connectivty;
    WifiManager wifi;

    private TabLayout tabLayout;
    private FragmentManager fm;
    FragmentTransaction ft;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        connectivty = findViewById(R.id.connect);

        // Taken from the application context. The click handler below reads it each time the
        // button is pressed.
        wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        connectivty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checked at click time rather than at creation, so turning Wi-Fi on or off later
                // changes what the button does.
                if (wifi.isWifiEnabled()){
                    Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
                    startActivity(intent);
                }else {
                    Toast.makeText(MainActivity.this,"WiFi Connection Not Available", Toast.LENGTH_SHORT).show();
                }

            }
        });

        //Speed Service Start

        Intent myservice=new Intent(getApplicationContext(), MyService.class);
        // Runs on every onCreate, such as after a rotation. MyService starts its tests in its own
        // onCreate, so they run only when the service is not already running.
        startService(myservice);

        // Tabs Start

        tabLayout = findViewById(R.id.tabLayout);
        // The order of these tabs sets positions 0, 1 and 2, which onTabSelected maps to the scan,
        // IP and speed fragments.
        tabLayout.addTab(tabLayout.newTab().setText("Scan").setIcon(R.drawable.scan));
        tabLayout.addTab(tabLayout.newTab().setText("My IP").setIcon(R.drawable.ip));
        tabLayout.addTab(tabLayout.newTab().setText("Speed").setIcon(R.drawable.speed));

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        fm = getSupportFragmentManager();
        // The first fragment is placed by hand because the tab selected automatically when tabs
        // are added reaches no listener; the listener is attached only afterwards.
        ft = fm.beginTransaction();

        WifiFragment wi = WifiFragment.newInstance();
        ft.replace(R.id.main_container,wi);
        ft.commit();


        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if(tabLayout.getSelectedTabPosition() == 0){
                    // A new transaction is needed each time, because a FragmentTransaction can be
                    // committed only once.
                    ft=fm.beginTransaction();
                    WifiFragment wf = WifiFragment.newInstance();
                    ft.replace(R.id.main_container,wf);
                    ft.commit();
                }
                else if (tabLayout.getSelectedTabPosition() == 1){
                    ft=fm.beginTransaction();
                    My_IP_Fragment fg = My_IP_Fragment.newInstance();
                    ft.replace(R.id.main_container, fg);
                    ft.commit();
                }
                else if (tabLayout.getSelectedTabPosition() == 2){
                    ft=fm.beginTransaction();
                    Speed_Fragment sp = Speed_Fragment.newInstance();
                    ft.replace(R.id.main_container, sp);
                    ft.commit();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            // Reselecting the current tab does nothing, so its fragment is not rebuilt.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    }
