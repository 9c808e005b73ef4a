// Stand-in for Flutter's Android embedding (the host engine, served by no registry here).
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);
}
