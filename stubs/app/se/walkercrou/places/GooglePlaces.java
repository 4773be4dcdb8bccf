// Stand-in for the google-places-api-java client (the served 2.1.x lacks GooglePlaces.Param and its
// HttpClient cannot start in this host): autocomplete against the service named by places.api.
package se.walkercrou.places;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class GooglePlaces {
    private static final String TAG = "GooglePlaces";

    private final String apiKey;
    private boolean debug;

    public GooglePlaces(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setDebugModeEnabled(boolean debug) {
        this.debug = debug;
    }

    /**
     * Asks the autocomplete service for predictions of the input. An answer whose status is not
     * OK or ZERO_RESULTS, or a failed request, throws a RuntimeException.
     */
    public List<Prediction> getPlacePredictions(String input, Param... extraParams) {
        try {
            StringBuilder url = new StringBuilder(System.getProperty("places.api",
                    "https://maps.googleapis.com/maps/api/place"))
                    .append("/autocomplete/json?input=").append(URLEncoder.encode(input, "UTF-8"))
                    .append("&key=").append(URLEncoder.encode(apiKey, "UTF-8"));
            for (Param param : extraParams) {
                url.append('&').append(URLEncoder.encode(param.name, "UTF-8"))
                        .append('=').append(URLEncoder.encode(String.valueOf(param.value), "UTF-8"));
            }
            if (debug) Log.d(TAG, "GET " + url);
            String answer = get(url.toString());
            if (debug) Log.d(TAG, "Answer: " + answer);
            JSONObject json = new JSONObject(answer);
            String status = json.getString("status");
            if (!"OK".equals(status) && !"ZERO_RESULTS".equals(status)) {
                // A bad status throws a plain RuntimeException, where the library throws its own
                // GooglePlacesException types.
                throw new RuntimeException("Places status " + status + ": " + json.optString("error_message"));
            }
            List<Prediction> predictions = new ArrayList<Prediction>();
            JSONArray array = json.optJSONArray("predictions");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject p = array.getJSONObject(i);
                List<Prediction.DescriptionTerm> terms = new ArrayList<Prediction.DescriptionTerm>();
                JSONArray termArray = p.getJSONArray("terms");
                for (int j = 0; j < termArray.length(); j++) {
                    terms.add(new Prediction.DescriptionTerm(termArray.getJSONObject(j).getString("value")));
                }
                // Only place_id and the term values are kept; the description and term offsets in
                // the answer are dropped, though the library's Prediction carries them.
                predictions.add(new Prediction(p.getString("place_id"), terms));
            }
            return predictions;
        } catch (IOException | JSONException e) {
            throw new RuntimeException("Places autocomplete failed", e);
        }
    }

    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    public static class Param {
        final String name;
        Object value;

        private Param(String name) {
            this.name = name;
        }

        public static Param name(String name) {
            return new Param(name);
        }

        public Param value(Object value) {
            this.value = value;
            return this;
        }
    }
}
