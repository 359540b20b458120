/*
 * Holds the launch and wait helpers that the tests share, plus a runnable entry that prints what
 * the app shows. startFromLauncher resolves the activity through the package manager from a MAIN
 * intent with the leanback launcher category, so the manifest must declare that entry, and it runs
 * the activity up to resumed. awaitScan polls because scan results reach the main looper from
 * another thread. StartApp uses both and prints the status and each listed server.
 */
package com.quavimex.tv

import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Opens MainActivity the way the TV launcher does, through the manifest's LEANBACK_LAUNCHER entry. */
fun startFromLauncher(): ActivityController<MainActivity> {
    val context = RuntimeEnvironment.getApplication()
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER).setPackage(context.packageName)
    // The !! throws when no activity in this package answers the leanback launcher intent.
    val target = context.packageManager.resolveActivity(intent, 0)!!.activityInfo
    // setClassName targets the resolved activity, which then receives the same intent the launcher
    // would send.
    return Robolectric.buildActivity(MainActivity::class.java, intent.setClassName(target.packageName, target.name)).setup()
}

/** Waits until the running scan reports, which replaces the status text. */
fun awaitScan(activity: MainActivity) {
    val status = activity.findViewById<TextView>(R.id.statusText)
    val before = status.text.toString()
    // After five seconds it gives up without failing, and callers then see the unchanged text in
    // their own checks.
    val end = System.currentTimeMillis() + 5000
    do {
        // Sleeping lets the background scan work; idle then runs what it posted to the main
        // looper, which is where the status text changes.
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
    } while (status.text.toString() == before && System.currentTimeMillis() < end)
}

/**
 * The start, not a test of the default run: opens the app as the TV launcher does and prints the
 * screen once the first scan has ended. mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = startFromLauncher().get()
        awaitScan(activity)
        println(activity.findViewById<TextView>(R.id.statusText).text)
        val list = activity.findViewById<LinearLayout>(R.id.discoveredContainer)
        for (i in 0 until list.childCount) println("[ ${(list.getChildAt(i) as Button).text} ]")
    }
}
