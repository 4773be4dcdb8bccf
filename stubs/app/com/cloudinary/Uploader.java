// Stand-in for cloudinary-core's Uploader (see Cloudinary.java): POSTs the raw image bytes with the
// given (already signed) options as query parameters to the image service.
package com.cloudinary;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Uploader {
    private final Cloudinary cloudinary;

    Uploader(Cloudinary cloudinary) {
        this.cloudinary = cloudinary;
    }

    /**
     * Uploads an InputStream, byte[] or File. Returns the service's JSON answer as a Map; a non-2xx
     * answer throws an IOException with the service's message.
     */
    public Map upload(Object file, Map options) throws IOException {
        byte[] body;
        if (file instanceof byte[]) {
            body = (byte[]) file;
        } else if (file instanceof File) {
            body = readAll(new FileInputStream((File) file));
        } else {
            // Any other argument is cast to InputStream, so a String path or URL, which
            // cloudinary-core's uploader accepts, fails here with a ClassCastException.
            body = readAll((InputStream) file);
        }
        StringBuilder url = new StringBuilder(System.getProperty("cloudinary.api", "https://api.cloudinary.com"))
                .append("/v1_1/").append(cloudinary.cloudName).append("/image/upload");
        char separator = '?';
        for (Object o : options.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            url.append(separator)
                    .append(URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            separator = '&';
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The bytes go as a raw octet-stream body with the options in the query string, where
            // cloudinary-core sends a multipart form.
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            int status = connection.getResponseCode();
            boolean ok = status >= 200 && status < 300;
            InputStream in = ok ? connection.getInputStream() : connection.getErrorStream();
            String answer = in == null ? "" : new String(readAll(in), "UTF-8");
            try {
                JSONObject json = new JSONObject(answer);
                if (!ok) {
                    JSONObject error = json.optJSONObject("error");
                    throw new IOException(error != null ? error.optString("message") : answer);
                }
                Map<String, Object> result = new HashMap<String, Object>();
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    result.put(key, json.get(key));
                }
                return result;
            } catch (JSONException e) {
                throw new IOException("HTTP " + status + ": " + answer, e);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
