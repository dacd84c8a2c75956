/*
 * Stand-in for the Flutter embedding's FlutterActivity, which no registry here serves: an Activity
 * that creates a FlutterEngine in onCreate and hands it to configureFlutterEngine. The Dart side
 * of the start example and the tests reach the engine through flutterEngine.
 */
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    /**
     * The engine made in onCreate; null before it.
     */
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine().also(::configureFlutterEngine)
    }

    /**
     * Subclasses register their channels on the engine here.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    }
}
