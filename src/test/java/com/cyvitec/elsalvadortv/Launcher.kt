package com.cyvitec.elsalvadortv

import android.app.Activity
import android.os.Looper
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as its host would (run it with the stream stand-in of stubs/ serving, see README):
 * waits for the scan, prints the screen, re-scans, then closes and opens the app again.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        var app = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitScan(app.get())
        println(screen(app.get()))
        app.get().findViewById<Button>(R.id.rescan).performClick()
        waitScan(app.get())
        println(screen(app.get()))
        app.pause().stop().destroy()
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitScan(app.get())
        println(screen(app.get()))
    }
}

/** Each row as "title: number name, ...", then the status text. */
fun screen(a: Activity): String {
    val rows = a.findViewById<LinearLayout>(R.id.rows)
    val out = StringBuilder()
    for (i in 0 until rows.childCount) {
        val row = rows.getChildAt(i) as LinearLayout
        val list = (row.getChildAt(1) as HorizontalScrollView).getChildAt(0) as LinearLayout
        out.append((row.getChildAt(0) as TextView).text).append(": ")
        (0 until list.childCount).joinTo(out, ", ") { (list.getChildAt(it) as TextView).text }
        out.append("\n")
    }
    return out.append(a.findViewById<TextView>(R.id.status).text).toString()
}

/** Runs the main looper until the status no longer shows scan progress (d/total). */
fun waitScan(a: Activity) {
    repeat(600) {
        shadowOf(Looper.getMainLooper()).idle()
        if ('/' !in a.findViewById<TextView>(R.id.status).text) return
        Thread.sleep(100)
    }
}
