/*
 * Tests of ChannelAdapter built directly without an activity, in three roles chosen by its
 * constructor argument. As a key event reply it passes the handled flag to a KeyEventHandler. As a
 * window insets listener it feeds an InsetsTracker and its targets. Over a view it commits input
 * content.
 */
package app.device

import android.content.ClipDescription
import android.net.Uri
import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.OnReceiveContentListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.inputmethod.InputContentInfoCompat
import app.insets.InsetsTarget
import app.insets.InsetsTracker
import app.keyboard.KeyEventHandler
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChannelAdapterCallbacksTest {
    @Test
    fun keyEventReplyIsHandledOnlyWhenItSaysSo() {
        // Only a reply whose handled is true counts as handled, and a null reply or one without
        // the key counts as false.
        for ((reply, expected) in listOf(
            JSONObject("{\"handled\":true}") to true,
            JSONObject("{\"handled\":false}") to false,
            null to false,
            JSONObject("{\"other\":1}") to false,
        )) {
            val results = mutableListOf<Boolean>()
            // The handler sits inside two adapters, and each reply must reach it exactly once.
            ChannelAdapter(ChannelAdapter(KeyEventHandler { results.add(it) })).reply(reply)
            assertEquals(listOf(expected), results)
        }
    }

    @Test
    fun insetsTellEachTargetOnlyOnChange() {
        val tracker = InsetsTracker()
        val told = mutableListOf<String>()
        // Each target checks that its own insets already equal the tracker's when it is told.
        // Target b removes itself while being told, so the test shows that the others are still
        // told.
        fun target(name: String, removeSelf: Boolean = false) = object : InsetsTarget() {
            override fun notifyChanged() {
                assertEquals(tracker.mSystemInsets, systemInsets)
                assertEquals(tracker.mImeInsets, imeInsets)
                told.add(name)
                if (removeSelf) tracker.mListeners.remove(this)
            }
        }
        tracker.mListeners.addAll(listOf(target("a"), target("b", removeSelf = true), target("c")))
        val adapter = ChannelAdapter(tracker)
        val view = View(RuntimeEnvironment.getApplication())
        // The expected result is the status bar's top 24 as mSystemInsets and the navigation bars'
        // bottom 48, set ignoring visibility, as mImeInsets.
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 24, 0, 0))
            .setInsetsIgnoringVisibility(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 48))
            .build()

        // The listener returns the insets unchanged.
        assertEquals(insets, adapter.onApplyWindowInsets(view, insets))
        assertEquals(Insets.of(0, 24, 0, 0), tracker.mSystemInsets)
        assertEquals(Insets.of(0, 0, 0, 48), tracker.mImeInsets)
        assertEquals(setOf("a", "b", "c"), told.toSet())
        assertEquals(3, told.size)

        // Unchanged insets tell no target, so the count stays at 3.
        adapter.onApplyWindowInsets(view, insets)
        assertEquals(3, told.size)
    }

    @Test
    fun committedContentIsTrueOnlyWhenTheViewConsumesIt() {
        val content = InputContentInfoCompat(
            Uri.parse("content://images/1"), ClipDescription("receipt", arrayOf("image/png")), null
        )
        fun commitTo(listener: OnReceiveContentListener): Boolean {
            val view = View(RuntimeEnvironment.getApplication())
            ViewCompat.setOnReceiveContentListener(view, arrayOf("image/*"), listener)
            return ChannelAdapter(view).commitInputContent(content, 0, null)
        }
        // A listener that returns null has consumed everything, so the commit answers true. One
        // that returns the payload consumed nothing, so the commit answers false.
        assertTrue(commitTo { _, _ -> null })
        assertFalse(commitTo { _, payload -> payload })
    }
}
