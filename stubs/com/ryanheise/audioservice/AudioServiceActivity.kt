/*
 * Stand-in for the audio_service plugin's AudioServiceActivity, which no registry here serves: a
 * plain FlutterActivity.
 */
package com.ryanheise.audioservice

import io.flutter.embedding.android.FlutterActivity

open class AudioServiceActivity : FlutterActivity()
