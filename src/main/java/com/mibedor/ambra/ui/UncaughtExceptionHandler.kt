/*
 * Turns an uncaught exception into a restart: it schedules LoginActivity with crash extras, then
 * finishes the activity and ends the process.
 */
package com.mibedor.ambra.ui

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.mibedor.ambra.AmbraApplication
import kotlin.system.exitProcess

class UncaughtExceptionHandler(private var activity: Activity) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(
        t: Thread?,
        e: Throwable?
    ) {
        // Find the final throwable object that caused the exception
        var throwable = e
        // Walks to the innermost cause; the self-check stops at a throwable that reports itself as
        // its own cause.
        while (throwable?.cause != null && throwable != throwable.cause) {
            throwable = throwable.cause
        }

        // Create a pseudo crash console that will restart the app
        val intent = Intent(activity, LoginActivity::class.java)
        // With no throwable the message extra is just "Error".
        intent.putExtra("crash", true)
        throwable?.let {
            it.printStackTrace()
            intent.putExtra("crashMessage", "Error: " + it.message)
        } ?: run {
            intent.putExtra("crashMessage", "Error")
        }

        // Required flags
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        // Build a pending intent
        val pendingIntent = PendingIntent.getActivity(
            AmbraApplication.instance!!.baseContext,
            0,
            intent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )
        val mgr = AmbraApplication.instance!!.baseContext
            .getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The alarm fires 100 ms from now in wall-clock time; the one-shot pending intent then
        // opens the login screen in a new, cleared task after this process is gone.
        mgr[AlarmManager.RTC, System.currentTimeMillis() + 100] = pendingIntent

        // Finish current activity and kill process
        activity.finish()
        // Ends the process with status 2 right after scheduling, so the restart depends on the
        // alarm.
        exitProcess(2)
    }
}
