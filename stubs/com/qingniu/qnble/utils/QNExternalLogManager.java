package com.qingniu.qnble.utils;

/**
 * Stand-in for the maker's BLE library (not available): holds the one external log listener and
 * hands it every log line.
 */
public final class QNExternalLogManager {
    public interface QNExternalLogListener {
        void onLog(String log);
    }

    private static final QNExternalLogManager INSTANCE = new QNExternalLogManager();
    private volatile QNExternalLogListener listener;

    private QNExternalLogManager() {
    }

    public static QNExternalLogManager getInstance() {
        return INSTANCE;
    }

    public void setQnExternalLogListener(QNExternalLogListener listener) {
        this.listener = listener;
    }

    public void log(String line) {
        QNExternalLogListener current = listener;
        if (current != null) {
            current.onLog(line);
        }
    }
}
