/*
 * Stand-in for the Flutter engine: it runs no Dart, and only holds the executor whose messenger
 * joins the app's channels to a Dart-side caller.
 */
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine {
    val dartExecutor = DartExecutor()
}
