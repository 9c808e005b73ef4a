/*
 * Robolectric tests of the printer channel methods that touch no printer: an unknown method, the
 * device display name setting, and the request started for a result by doPineLabsTransaction and
 * printData. The test code answers that request from the result intent.
 */
package com.zaldeTra.billtez

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = launch()

    @Test
    fun unknownMethodIsNotImplemented() {
        // Reply records notImplemented as the NOT_IMPLEMENTED code.
        assertEquals("NOT_IMPLEMENTED", activity.call("noSuchMethod").code)
    }

    @Test
    fun deviceDisplayNameIsTheSettingOrNull() {
        // Without a device_name global setting, the value is null.
        assertNull(activity.call("getDeviceDisplayName").value)
        Settings.Global.putString(activity.contentResolver, "device_name", "Counter 1")
        assertEquals("Counter 1", activity.call("getDeviceDisplayName").value)
    }

    @Test
    fun pineLabsResponseIsTheReply() {
        // The text becomes REQUEST_DATA on an intent for com.pinelabs.masterapp, started with
        // pineLabsRequestCode.
        val reply = activity.send("doPineLabsTransaction", "{\"Header\":1}")
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals("com.pinelabs.masterapp", started.intent.`package`)
        assertEquals("{\"Header\":1}", started.intent.getStringExtra("REQUEST_DATA"))
        assertEquals(activity.pineLabsRequestCode, started.requestCode)

        // printData shares one pending slot with the earlier request, so while that request waits
        // it answers BUSY.
        assertEquals("BUSY", activity.call("printData", "second").code)

        // The RESPONSE_DATA int 42 arrives as the string "42", answered once.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("RESPONSE_DATA", 42))
        assertEquals("42", reply.value)
        assertEquals(1, reply.answers)
    }

    @Test
    fun pineLabsAnswersWithoutResponseData() {
        val first = activity.send("printData", "a")
        // A result without RESPONSE_DATA, or without an intent, answers success with an error text
        // that carries the result code. RESULT_CANCELED is 0.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, 3, Intent())
        assertEquals("Error: No RESPONSE_DATA key found. ResultCode: 3", first.value)

        val second = activity.send("printData", "b")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("Error: Intent data is null. ResultCode: 0", second.value)
    }

    @Test
    fun pineLabsRequestWithoutTextAnswersAndFreesTheNextRequest() {
        // Null text answers the error code "error" without starting anything, and the slot is
        // freed for the next request.
        assertEquals("error", activity.call("printData", null).code)
        activity.send("printData", "a")
        assertEquals("a", shadowOf(activity).nextStartedActivityForResult.intent.getStringExtra("REQUEST_DATA"))
    }

    @Test
    fun pineLabsLaunchFailureAnswersAndFreesTheNextRequest() {
        // With checkActivities on, an intent with no matching activity fails to start, so the call
        // answers ACTIVITY_ERROR. The second call getting ACTIVITY_ERROR instead of BUSY shows the
        // slot was freed.
        shadowOf(activity.application).checkActivities(true)
        assertEquals("ACTIVITY_ERROR", activity.call("printData", "a").code)
        assertEquals("ACTIVITY_ERROR", activity.call("printData", "b").code)
    }
}
