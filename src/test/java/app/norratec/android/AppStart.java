/*
 * Replays scripted calls against a fully set-up MainActivity and prints the traffic in both
 * directions. The Dart listener is attached before the first call is sent, so calls the activity
 * makes back to Dart while handling a line are printed beneath that line.
 */
package app.norratec.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app under Robolectric (Application, then MainActivity through its
 * lifecycle) and plays the Dart side. It reads method calls, one a line ("method" and its JSON
 * arguments), from the file named by -Dcalls (default calls.txt), sends each through the channel
 * "norratec.channel.common", and prints each reply and each call made back to Dart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        String source = System.getProperty("calls", "calls.txt");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        messenger.setDartListener((channel, method, arguments) ->
                System.out.println("  dart <- " + method + "(" + arguments + ")"));
        try (BufferedReader reader = new BufferedReader(new FileReader(source))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Blank lines and lines starting with # are skipped.
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // Splits at the first run of whitespace. A line such as initUser {"userId":7}
                // gives the method name "initUser" and a JSON object of arguments, and a bare
                // method name is sent with null arguments.
                String[] parts = line.split("\\s+", 2);
                Object arguments = parts.length > 1 ? toJava(new JSONTokener(parts[1]).nextValue()) : null;
                System.out.println("> " + line);
                messenger.send("norratec.channel.common", new MethodCall(parts[0], arguments), new MethodChannel.Result() {
                    public void success(Object result) { System.out.println("< success: " + result); }
                    public void error(String code, String message, Object details) {
                        System.out.println("< error: code '" + code + "', message " + message);
                    }
                    public void notImplemented() { System.out.println("< not implemented"); }
                });
                // Runs the work posted to the main looper, so replies and Dart calls for this line
                // are printed before the next line is read.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    /**
     * Turns a JSONObject into a HashMap, converting its nested values recursively, and turns
     * JSONObject.NULL into null. Strings, numbers, booleans and arrays are returned as they are.
     */
    private static Object toJava(Object json) throws Exception {
        if (!(json instanceof JSONObject)) {
            return json == JSONObject.NULL ? null : json;
        }
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, toJava(((JSONObject) json).get(key)));
        }
        return map;
    }
}
