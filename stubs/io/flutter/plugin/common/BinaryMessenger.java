// Stand-in for Flutter's BinaryMessenger (no Dart runs here): joins the host's method channels
// to whatever plays the Dart side. send() delivers a Dart call to the channel's handler;
// invokeMethod calls on the host reach the Dart listener.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    /** Hears the calls the host makes to Dart. */
    public interface DartListener {
        void onCall(String channel, String method, Object arguments);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private DartListener dartListener;

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    void toDart(String channel, String method, Object arguments) {
        if (dartListener != null) {
            dartListener.onCall(channel, method, arguments);
        }
    }

    public void setDartListener(DartListener listener) {
        dartListener = listener;
    }

    /** A call from the Dart side; a channel without a handler answers not implemented. */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}
