// Stand-in for Flutter's FlutterApplication (Flutter's engine is not rebuilt here): a plain
// Android Application.
package io.flutter.app;

public class FlutterApplication extends android.app.Application {
}
