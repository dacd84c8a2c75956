/*
 * The start: runs MainActivity under Robolectric and plays the Dart side, one command a line, from
 * the file named first on the command line or from standard input ("-" or nothing); the rest of
 * the command line is an optional launch intent ("view <uri> [mime]" or "send <mime> text=...").
 * Prints one line for each thing that comes back. Commands: call <channel> <method> [json],
 * listen|cancel <channel>, view ..., send ..., key down|up <KEY> [repeat], install <status>
 * [message], rotate <0-3>, window, share <file>, restart. {filesDir} and {cacheDir} expand to the
 * app's folders.
 */
package ru.jalralia.app.example

import android.content.Intent
import android.content.pm.PackageInstaller
import android.view.KeyEvent
import android.view.WindowInsets
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.SendingAppProvider

@RunWith(RobolectricTestRunner::class)
class StartExample {
    /**
     * Reads and runs the commands until the input ends.
     */
    @Test
    fun run() {
        val args = System.getProperty(ARGS).orEmpty().split('\n').filter { it.isNotEmpty() }
        val input = args.firstOrNull()?.takeIf { it != "-" }?.let { File(it).bufferedReader() }
            ?: System.`in`.bufferedReader()
        val launch = if (args.size > 1) Host.intent(args.drop(1)) else Intent(Intent.ACTION_MAIN)
        val host = Host(launch) { println(it) }
        input.lineSequence().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { raw ->
            val line = raw
                .replace("{filesDir}", host.activity.filesDir.path)
                .replace("{cacheDir}", host.activity.cacheDir.path)
            println("> $line")
            try {
                run(host, line, line.split(' '))
            } catch (error: Exception) {
                println("failed ${error.javaClass.simpleName}: ${error.message}")
            }
        }
    }

    private fun run(host: Host, line: String, words: List<String>) {
        when (words[0]) {
            "call" -> println(host.call(words[1], words[2], words.getOrNull(3)?.let {
                Host.fromJson(line.substringAfter(" ${words[2]} "))
            }))
            "listen" -> if (!host.listen(words[1])) println("no stream handler on ${words[1]}")
            "cancel" -> host.cancel(words[1])
            "view", "send" -> host.newIntent(Host.intent(words))
            "key" -> {
                val action = if (words[1] == "down") KeyEvent.ACTION_DOWN else KeyEvent.ACTION_UP
                val code = KeyEvent.keyCodeFromString("KEYCODE_${words[2]}")
                println("consumed ${host.key(action, code, words.getOrNull(3)?.toInt() ?: 0)}")
            }
            "install" -> host.completeInstall(
                PackageInstaller::class.java.getField(words[1]).getInt(null),
                words.drop(2).joinToString(" ").ifEmpty { null },
            )
            "rotate" -> host.rotate(words[1].toInt())
            "window" -> {
                val window = host.activity.window
                val visible = window.insetsController!!.requestedVisibleTypes
                println(
                    "brightness ${window.attributes.screenBrightness} " +
                        "statusBars ${visible and WindowInsets.Type.statusBars() != 0} " +
                        "navigationBars ${visible and WindowInsets.Type.navigationBars() != 0}",
                )
            }
            "share" -> println(SendingAppProvider.share(File(words[1])))
            "restart" -> host.restart()
            else -> println("unknown command ${words[0]}")
        }
    }

    companion object {
        private const val ARGS = "jalralia.start.args"

        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty(ARGS, args.joinToString("\n"))
            val result = JUnitCore.runClasses(StartExample::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
