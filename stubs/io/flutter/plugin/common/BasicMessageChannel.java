// Stand-in for Flutter's Android embedding (the host engine, served by no registry here).
package io.flutter.plugin.common;

public final class BasicMessageChannel {
    public interface Reply<T> {
        void reply(T reply);
    }
}
