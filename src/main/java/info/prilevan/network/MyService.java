/*
 * Runs one download and one upload speed test when the service is created and publishes each
 * measured rate, in bits per second as text, through static fields that Speed_Fragment reads.
 * onCreate starts two AsyncTasks, and each owns its own SpeedTestSocket and registers a listener
 * before starting the transfer. Only the completion callback writes a rate. Errors and progress
 * are ignored, so a failed test leaves its field as it was, null if it never completed. Binding is
 * not supported, so the service can only be started.
 */
package info.prilevan.network;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import fr.bmartel.speedtest.SpeedTestReport;
import fr.bmartel.speedtest.SpeedTestSocket;
import fr.bmartel.speedtest.inter.ISpeedTestListener;
import fr.bmartel.speedtest.model.SpeedTestError;

public class MyService extends Service {

    /**
     * Null until the download completes, then written from the socket's completion callback.
     * Speed_Fragment reads it after a fixed delay and parses it with Double.valueOf.
     */
    static String d_value;
    static String u_value;

    /** The speed-test addresses: settings that tests and the start point at the stub in stubs/. */
    static String d_url = "http://ipv4.ikoula.testdebit.info/1M.iso";
    static String u_url = "http://ipv4.ikoula.testdebit.info/";


    public MyService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // With AsyncTask's default serial executor, the upload task begins only after the download
        // task's doInBackground has returned.
        new DownloadTask().execute();
        new UploadTask().execute();
    }

    public class DownloadTask extends AsyncTask<String, Void, String> {

        SpeedTestSocket speedTestSocket = new SpeedTestSocket();


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            speedTestSocket.addSpeedTestListener(new ISpeedTestListener() {
                @Override
                public void onCompletion(final SpeedTestReport report) {
                    // called when download/upload is complete
                    Log.v("speedtest Download", "[COMPLETED] rate in bit/s   : " + report.getTransferRateBit());
                    // The rate is stored as text so that any reader gets the report's value in
                    // bits per second.
                    d_value = report.getTransferRateBit().toString();

                }

                @Override
                public void onError(SpeedTestError speedTestError, String errorMessage) {
                    // called when a download/upload error occur
                }

                @Override
                public void onProgress(final float percent, final SpeedTestReport report) {
                    // called to notify download/upload progress
                }
            });

            // The listener is registered first, so completion is reported to it.
            speedTestSocket.startDownload(d_url);

            // d_value may still be null here, and String.valueOf then returns the text "null".
            // onPostExecute does not use the result.
            return  String.valueOf(d_value);

        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

        }
    }

    public class UploadTask extends AsyncTask<Void, Void, String> {

        SpeedTestSocket speedTestSocket = new SpeedTestSocket();

        @Override
        protected String doInBackground(Void... params) {

            speedTestSocket.addSpeedTestListener(new ISpeedTestListener() {
                @Override
                public void onCompletion(final SpeedTestReport report) {
                    // called when download/upload is complete
                    Log.v("speedtest Upload", "[COMPLETED] rate in bit/s   : " + report.getTransferRateBit());
                    u_value = report.getTransferRateBit().toString();
                }

                @Override
                public void onError(SpeedTestError speedTestError, String errorMessage) {
                    // called when a download/upload error occur
                }

                @Override
                public void onProgress(final float percent, final SpeedTestReport report) {
                    // called to notify download/upload progress
                }
            });

            // The second argument sets the size of the upload. Its completion writes u_value the
            // same way the download writes d_value.
            speedTestSocket.startUpload(u_url, 1000000);
            return null;
        }
    }

}
