// Stand-in for Flutter's BinaryMessenger, the engine's link to the Dart side. It keeps the handlers
// that the channels set, by channel name, and takes the Dart side's calls: invokeMethod, listen and
// cancel. No codecs and no threads: objects pass as they are, on the caller's thread.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, Object> handlers = new HashMap<>();
    private final Map<String, ListenerSink> sinks = new HashMap<>();

    void setHandler(String channel, Object handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    /** A Dart call of a method on a MethodChannel. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = (MethodChannel.MethodCallHandler) handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        } catch (RuntimeException e) {
            result.error("error", e.toString(), null);
        }
    }

    /** The Dart side starts listening on an EventChannel; its events go to sink. */
    public void listen(String channel, Object arguments, EventChannel.EventSink sink) {
        EventChannel.StreamHandler handler = (EventChannel.StreamHandler) handlers.get(channel);
        if (handler == null) return;
        cancel(channel, null);
        ListenerSink listenerSink = new ListenerSink(sink);
        sinks.put(channel, listenerSink);
        handler.onListen(arguments, listenerSink);
    }

    /** The Dart side stops listening; the sink handed to onListen forwards nothing more. */
    public void cancel(String channel, Object arguments) {
        ListenerSink listenerSink = sinks.remove(channel);
        if (listenerSink == null) return;
        listenerSink.target = null;
        EventChannel.StreamHandler handler = (EventChannel.StreamHandler) handlers.get(channel);
        if (handler != null) handler.onCancel(arguments);
    }

    private static final class ListenerSink implements EventChannel.EventSink {
        EventChannel.EventSink target;

        ListenerSink(EventChannel.EventSink target) {
            this.target = target;
        }

        @Override
        public void success(Object event) {
            if (target != null) target.success(event);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            if (target != null) target.error(errorCode, errorMessage, errorDetails);
        }

        @Override
        public void endOfStream() {
            if (target != null) target.endOfStream();
            target = null;
        }
    }
}
