package io.adjoe.sdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's store log, which crash reports attach.
 */
public final class DatabaseContentProvider {

    public static final List<String> logEntries = new CopyOnWriteArrayList<>();

    private DatabaseContentProvider() {
    }
}
