/*
 * Shows the download and upload rates that MyService measured. A click, while Wi-Fi is on, hides
 * the button, shows a spinner and posts a runnable that fires after ten seconds. The runnable
 * parses MyService's static rate strings, converts bits per second to kilobytes per second and
 * shows them. If either value is missing or cannot be parsed, the button comes back so the user
 * can try again. onDestroyView drops any pending runnable and closes the spinner.
 */
package info.prilevan.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.kaopiz.kprogresshud.KProgressHUD;

import java.text.DecimalFormat;

public class Speed_Fragment extends Fragment {

    WifiManager wifi;
    Button speedtest;
    KProgressHUD hud;
    Handler handler;
    public TextView download,upload;

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public static Speed_Fragment newInstance(){
        return new Speed_Fragment();
    }

    @SuppressLint("HardwareIds")
    public void onActivityCreated(@Nullable Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
    }

    @SuppressLint("WifiManagerLeak")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.speed_fragment, container, false);

        // Uses the activity's context; the lint warning for that is suppressed above.
        wifi = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);

        download = view.findViewById(R.id.download);
        upload = view.findViewById(R.id.upload);
        speedtest = view.findViewById(R.id.speed);


        speedtest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (wifi.isWifiEnabled()){

                    // Hiding the button stops a second click while a wait is pending, since each
                    // click would replace handler and hud.
                    speedtest.setVisibility(View.GONE);

                    hud = KProgressHUD.create(getContext())
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel("Please wait")
                            .setDetailsLabel("Fetching speed");
                    hud.show();

                    handler = new Handler();
                    // The service is never asked for a result. After 10000 ms this reads whatever
                    // the static fields hold at that moment.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // This method will be executed once the timer is over
                            hud.dismiss();

                            try {
                                // Divides by 8 for bytes, then by 1024 for kilobytes: 8,192,000
                                // bit/s becomes 1,024,000 B/s, then 1000.0, shown as "1000kb/s". A
                                // null d_value makes Double.valueOf throw, which the catch below
                                // handles.
                                double downloadRate = Double.valueOf(MyService.d_value) / 8 / 1024;
                                download.setText(new DecimalFormat("##.##").format(downloadRate)+"kb/s");

                                // If the upload fails here, the download text already set stays on
                                // screen while the button comes back.
                                double uploadRate = Double.valueOf(MyService.u_value) / 8 / 1024;
                                upload.setText(new DecimalFormat("##.##").format(uploadRate)+"kb/s");

                            }catch (Exception e){
                                speedtest.setVisibility(View.VISIBLE);
                                Log.v("Error",e.toString());
                            }
                        }
                    }, 10000);
                }else {
                    Toast.makeText(getContext(),"WiFi Connection Not Available", Toast.LENGTH_SHORT).show();
                }
            }
        });

        return  view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A wait still running ends with the screen, and so does its overlay.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            hud.dismiss();
        }
    }
}
