// Stand-in for Flutter's FlutterEngine (the engine is not rebuilt here): no Dart runs; it only
// carries the messenger that channels use.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
