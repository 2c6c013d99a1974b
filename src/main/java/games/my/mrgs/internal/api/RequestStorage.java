/*
 * Persists a list of HTTP requests in one file under the writable app path. write turns each
 * request into JSON, collects them in an array, encodes the bytes with a key built from
 * ENCRIPT_BUFFER and overwrites the file; read undoes those steps in reverse. Both methods are
 * synchronized on the instance, so read and write on one object never interleave.
 */
package games.my.mrgs.internal.api;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.utils.MRGSFileManager;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class RequestStorage {
    private static final String FILE_NAME = "request_buf.buf";

    @NonNull
    private String encryptString(int[] s) {
        return MRGSDefine.show_encript_string(s);
    }

    @NonNull
    public synchronized List<HttpRequest> read() {
        List<HttpRequest> list = new ArrayList<>();
        // A missing or unreadable file gives null here, and read then returns an empty list rather
        // than an error.
        byte[] data = MRGSFileManager.readFile(MRGSFileManager.getWritableAppPath() + FILE_NAME);
        if (data != null) {
            // The key must be built exactly as in write. A null result from decoding also ends in
            // an empty list.
            byte[] dataDecoded = MRGS.decode(data, encryptString(ENCRIPT_BUFFER).getBytes());
            if (dataDecoded != null) {
                try {
                    String requestsStr = new String(dataDecoded, Charset.forName("utf-8"));
                    JSONArray requestsJson = new JSONArray(requestsStr);
                    for (int i = 0; i < requestsJson.length(); i++) {
                        // This catch is per item, so one malformed entry is logged and skipped
                        // while the rest still load.
                        try {
                            list.add(ApiUtils.fromJson(requestsJson.getJSONObject(i)));
                        } catch (Exception onJsonException) {
                            Log.e("MRGService", onJsonException.getMessage(), onJsonException);
                        }
                    }
                } catch (Exception e) {
                    Log.e("MRGService", e.getMessage(), e);
                }
            }
        }
        return list;
    }

    public synchronized void write(@NonNull List<HttpRequest> restRequests) throws IOException {
        JSONArray requestsJson = new JSONArray();
        for (HttpRequest request : restRequests) {
            // A request that cannot become JSON is logged and left out, so it is gone after the
            // next read.
            try {
                JSONObject requestJson = ApiUtils.toJson(request);
                requestsJson.put(requestJson);
            } catch (JSONException e) {
                Log.e("MRGService", e.getMessage(), e);
            }
        }
        String requestJsonStr = requestsJson.toString();
        byte[] data = MRGS.encode(requestJsonStr.getBytes(), encryptString(ENCRIPT_BUFFER).getBytes());
        // The whole file is replaced with the current list, and an IOException from writing
        // reaches the caller.
        MRGSFileManager.writeFile(data, MRGSFileManager.getWritableAppPath() + FILE_NAME);
    }

    // Placeholder key material; supply the real key values here.
    public static final int[] ENCRIPT_BUFFER = new int[]{
            0, 0, 0, 0, 0, 0, 0, 0
    };
}
