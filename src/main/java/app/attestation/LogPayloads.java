/*
 * Builds the identifier set sent with log events, and turns a message, those parameters and an
 * optional exception into the JSON bodies that ApiClient posts to its info and error log
 * endpoints.
 */
package app.attestation;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to create log payloads and log parameters
 */
public class LogPayloads {
    public static Params buildUserParams(Context context, UserIdentity identity) {
        // The raw advertising id is added only once TOS acceptance is stored in the protection
        // preferences; the hashed id is always included.
        boolean tosAccepted = context.getSharedPreferences("adjoe-protection", Context.MODE_PRIVATE).getBoolean("tos-accepted", false);
        Params p = new Params()
                .put("user_uuid", identity.getUuid())
                .put("advertising_id_hashed", identity.getAdvertisingIdHashed())
                .put("external_user_id", identity.getExternalUserId())
                .put("client_user_id", identity.getClientUserId());
        if (tosAccepted) {
            p.put("advertising_id", identity.getAdvertisingId());
        }
        return p;
    }

    public static JSONObject buildLogInfo(String message, HashMap<String, Object> params) throws JSONException {
        return buildLogPayload(message, params, null);
    }

    public static JSONObject buildLogError(String message, HashMap<String, Object> params, Throwable exception) throws JSONException {
        return buildLogPayload(message, params, exception);
    }

    /**
     * Result shape: {"message": m, "fields": {params}}, plus "stacktrace" when an exception is
     * given; the exception's message goes into fields as "exception_message".
     */
    public static JSONObject buildLogPayload(String message, HashMap<String, Object> params, Throwable exception) throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("message", message);
        JSONObject paramsJson = new JSONObject();
        // Each param is copied as is; JSONObject.put removes a key whose value is null, so
        // identity values that are absent are left out of fields.
        for (String key : params.keySet()) {
            paramsJson.put(key, params.get(key));
        }
        if (exception != null) {
            // Sent unchanged if printing the stack trace throws, so an error log still goes out
            // with a placeholder trace.
            String trace = "stacktrace error";
            paramsJson.put("exception_message", exception.getMessage());
            StringWriter stringWriter = new StringWriter(256);
            PrintWriter printWriter = new PrintWriter(stringWriter, false);

            try {
                exception.printStackTrace(printWriter);
                printWriter.flush();
                trace = stringWriter.toString();
            } catch (Exception exception1) {
                // keep the fallback trace text
            } finally {
                printWriter.close();
            }
            payload.put("stacktrace", trace);
        }
        payload.put("fields", paramsJson);
        return payload;
    }
}
