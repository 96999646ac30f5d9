/*
 * Decides whether the device counts as being in the given country and tells a Listener. The mobile
 * network's country code is tried first: a match or a different non-empty code answers at once, on
 * the calling thread. When no network code is known and the device is online, an AsyncTask
 * requests coordinates from the Google Geolocation API, reverse-geocodes them with Geocoder and
 * compares the resulting country code. Being offline, a failed request or a failed parse all
 * report false. Both codes are lowercased before comparing, so countryCode must be lowercase, such
 * as "us", to match.
 */
package com.ixredex.parentalgate;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;

public class ParentalGateLocationCheck {
    private Context context;
    private String googleApiKey;
    /**
     * Null when the three-argument constructor is used, and passed to the listener as is.
     */
    private Bundle optionalArguments;
    private String countryCode;

    /**
     * Outcomes of the network country check, which decide between an immediate answer and the
     * online lookup.
     */
    private static final int PHONE_PROVIDER_US = 1;
    private static final int PHONE_PROVIDER_NOT_US = 2;
    private static final int NO_PROVIDER_FOUND = -1;

    public ParentalGateLocationCheck(Context context, String googleApiKey, String countryCode) {
        this.context = context;
        this.googleApiKey = googleApiKey;
        this.countryCode = countryCode;
    }

    public ParentalGateLocationCheck(Context context, String googleApiKey, Bundle optionalArguments, String countryCode) {
        this.context = context;
        this.googleApiKey = googleApiKey;
        this.optionalArguments = optionalArguments;
        this.countryCode = countryCode;
    }

    /**
     * @param listener => Receives the result of the check
     */
    public void startParentalGateCheck(final Listener listener) {
        startParentalGateCheck(listener, false);
    }

    /**
     * @param listener => Receives the result of the check
     * @param skipLocationCheckAndForceOpenParentalGate => If true, skips the location check and forces opening the parental gate
     */
    public void startParentalGateCheck(final Listener listener, boolean skipLocationCheckAndForceOpenParentalGate) {
        // Forcing reports true without checking anything.
        if (skipLocationCheckAndForceOpenParentalGate) {
            listener.showParentalGate(true, optionalArguments);
        } else {
            int status = checkIfPhoneProviderIsUS(context);

            if (status == PHONE_PROVIDER_US) {
                listener.showParentalGate(true, optionalArguments);
            } else if (status == PHONE_PROVIDER_NOT_US) {
                listener.showParentalGate(false, optionalArguments);
            } else {
                // Only this path answers later, from the AsyncTask, instead of before this method
                // returns.
                checkIfDeviceIsConnected(context, listener); // status == NO_PROVIDER_FOUND;
            }
        }
    }

    private int checkIfPhoneProviderIsUS(Context context) {
        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkCountryIso = telephonyManager.getNetworkCountryIso().toLowerCase();
        if (networkCountryIso != null && networkCountryIso.equals(countryCode)) {
            return PHONE_PROVIDER_US;

        } else if (networkCountryIso != null && !networkCountryIso.equals("")) {
            return PHONE_PROVIDER_NOT_US;
        }
        return NO_PROVIDER_FOUND;
    }

    private void checkIfDeviceIsConnected(Context context, Listener listener) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = connectivityManager.getActiveNetworkInfo();
        if (networkinfo != null && networkinfo.isConnected()) {
            checkGeoLocationAPIForLocation(listener);
        } else {
            // Without an active connection no request is made and the answer is false.
            listener.showParentalGate(false, optionalArguments);
        }
    }

    private void checkGeoLocationAPIForLocation(Listener listener) {
        String url = "https://www.googleapis.com/geolocation/v1/geolocate?key=" + googleApiKey;
        // execute runs doInBackground on a worker thread and onPostExecute back on the main
        // thread.
        new DownloadWebpageTask(listener, countryCode).execute(url);
    }

    /**
     * Runs the request and the reverse geocoding off the main thread; onPostExecute then calls the
     * listener on the main thread with the country code.
     */
    private class DownloadWebpageTask extends AsyncTask<String, Void, String> {
        /**
         * Holds the same value as the outer countryCode, passed in by the constructor.
         */
        private String countryCode;
        private Listener listener;

        /**
         * A task built this way has no listener, so onPostExecute returns without any callback.
         */
        public DownloadWebpageTask() {
        }

        public DownloadWebpageTask(Listener listener, String countryCode) {
            this.listener = listener;
            this.countryCode = countryCode;
        }

        @Override
        protected String doInBackground(String... urls) {
            String result = downloadUrl(urls[0]);
            // A null or empty download skips geocoding and is passed on, which onPostExecute
            // reports as false.
            return result != null && !result.equals("") ? reverseGeoCodeResult(result) : result;
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            if (listener == null) return;

            if (result != null && !result.equals("")) {
                // Exact comparison with the lowercased geocoder code.
                if (this.countryCode.equals(result)) {
                    listener.showParentalGate(true, optionalArguments);
                } else {
                    listener.showParentalGate(false, optionalArguments);
                }
            } else {
                //default for failure is false
                listener.showParentalGate(false, optionalArguments);
            }
        }
    }

    /**
     * Decodes as UTF-8 and returns at most len chars, so a longer response is cut off.
     */
    private String readIt(InputStream stream, int len) throws IOException, UnsupportedEncodingException {
        Reader reader = new InputStreamReader(stream, "UTF-8");
        char[] buffer = new char[len];
        // A read may return only part of the text, so it goes on until len chars or the end.
        int n = 0;
        for (int read; n < len && (read = reader.read(buffer, n, len - n)) > 0; n += read);
        return new String(buffer, 0, n);
    }

    private String reverseGeoCodeResult(String result) {
        String isoCountryCode = "";
        Geocoder geocoder = new Geocoder(context);
        try {
            double[] coordinates = getLocationCoordinates(result);
            // Parse errors, a Geocoder IOException, an empty address list or an address without a
            // country code all leave the code as "".
            List<Address> addresses = geocoder.getFromLocation(coordinates[0], coordinates[1], 1);
            Address returnedAddress = addresses.get(0);
            isoCountryCode = returnedAddress.getCountryCode().toLowerCase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isoCountryCode;
    }

    /**
     * Takes the text after the first occurrence of "lat" and of "lng"; if either is missing or the
     * number does not parse, the exception reaches the catch in reverseGeoCodeResult.
     */
    private double[] getLocationCoordinates(String result) {
        double[] coordinates = new double[2];
        // Skips 3 chars after "lat" and keeps the number up to a comma, brace or space, e.g.
        // "lat": 52.52, gives "52.52".
        String lat = result.split("lat", 10)[1].substring(3).split("[,}\\s]", 2)[0];
        double latitude = Double.parseDouble(lat);
        // Same rule for "lng": "lng": 13.404954\n gives "13.404954".
        String lng = result.split("lng", 10)[1].substring(3).split("[,}\\s]", 2)[0];
        double longitude = Double.parseDouble(lng);
        coordinates[0] = latitude;
        coordinates[1] = longitude;
        return coordinates;
    }

    /**
     * Waits up to 15 seconds to connect and 10 to read, logs the status line, and returns the
     * first 150 chars of the body, or null after any exception, closing the stream either way.
     */
    private String downloadUrl(String myurl) {
        InputStream is = null;
        try {
            URL url = new URL(myurl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setDoOutput(true);
            conn.connect();
            Log.d("1818RES", conn.getResponseCode() + "&&&" + conn.getResponseMessage());
            is = conn.getInputStream();
            // The coordinates must appear within these 150 chars to be found.
            return readIt(is, 150);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * isUserFromUS is true when the detected code equals countryCode or when the check was forced.
     */
    public interface Listener {
        public abstract void showParentalGate(boolean isUserFromUS, Bundle optionalBundle);
    }
}
