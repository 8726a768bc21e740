/*
 * Exercises VoiceChatView directly for its states, its show and hide animations and its drag. The
 * end button and the overlay's move between activities are tested through a started chat. Time
 * passes only through idle, which runs the main looper for the given milliseconds, so an animation
 * completes only when a test idles long enough. runCatching in tearDown covers tests where
 * getInstance throws because Telvarel was never initialized.
 */
package ai.telvarel.mobile

import android.Manifest
import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.rtc.ConnectionState
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OverlayTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh activity and view.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val view = VoiceChatView(activity)

    private fun idle(ms: Long) = shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun attach() {
        // -2 is WRAP_CONTENT for both width and height.
        activity.findViewById<FrameLayout>(android.R.id.content).addView(view, FrameLayout.LayoutParams(-2, -2))
        idle(50)
    }

    private fun touch(target: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        // Coordinates are relative to target, and the meta state is 0.
        target.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    @After
    fun tearDown() {
        if (runCatching { Telvarel.getInstance() }.isSuccess) Telvarel.endVoiceChat()
    }

    @Test
    fun eachStateHasItsTextAndIndicatorColour() {
        val text = view.findViewById<TextView>(R.id.telvarel_voice_status_text)
        val indicator = view.findViewById<View>(R.id.telvarel_voice_indicator)
        val expected = mapOf(
            ConnectionState.CONNECTING to ("Connecting..." to "#555555"),
            ConnectionState.CONNECTED to ("Connected" to "#4ADE80"),
            ConnectionState.LISTENING to ("Listening..." to "#4ADE80"),
            ConnectionState.SPEAKING to ("Speaking..." to "#FFFFFF"),
            ConnectionState.ERROR to ("Connection error" to "#FF3B30"),
            ConnectionState.DISCONNECTED to ("Disconnected" to "#555555"))
        // Each state sets both the status text and the indicator's background colour.
        for ((state, textAndColour) in expected) {
            view.setState(state)
            assertEquals(textAndColour.first, text.text.toString())
            assertEquals(Color.parseColor(textAndColour.second), (indicator.background as GradientDrawable).color!!.defaultColor)
        }
        // updateStatus replaces the text without changing the state.
        view.updateStatus("Screen updated")
        assertEquals("Screen updated", text.text.toString())
    }

    @Test
    fun showFadesInAndHideEndsGoneThenCallsBack() {
        attach()
        view.show()
        // show starts from alpha 0; after 400 ms the view is fully visible and its translationY
        // back at 0.
        assertEquals(0f, view.alpha)
        idle(400)
        assertEquals(1f, view.alpha)
        assertEquals(0f, view.translationY)

        var completed = false
        // The completion callback runs only after the hide animation, which leaves the view GONE.
        view.hide { completed = true }
        idle(400)
        assertEquals(View.GONE, view.visibility)
        assertTrue(completed)
    }

    @Test
    fun aDragMovesTheViewOnlyPastTenPixels() {
        attach()
        val container = view.findViewById<View>(R.id.telvarel_voice_chat_container)
        val startX = view.x
        val startY = view.y
        touch(container, MotionEvent.ACTION_DOWN, 1f, 1f)
        // An offset of (8, 10) from the down point is not past ten pixels, so the view stays.
        touch(container, MotionEvent.ACTION_MOVE, 9f, 11f)
        idle(20)
        assertEquals(startX, view.x)
        assertEquals(startY, view.y)

        // The offset is now (40, 30), and the view moves by that full offset, not by the part
        // beyond the threshold.
        touch(container, MotionEvent.ACTION_MOVE, 41f, 31f)
        touch(container, MotionEvent.ACTION_UP, 41f, 31f)
        idle(200)
        assertEquals(startX + 40f, view.x)
        assertEquals(startY + 30f, view.y)
    }

    @Test
    fun theEndButtonEndsTheChat() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // initialize returns the instance, so voiceChatManager is cleared in the same line.
        Telvarel.initialize("test-key", app).voiceChatManager = null
        Telvarel.startVoiceChat(activity, ChatServers.config())
        waitUntil("the overlay") { activity.overlay() != null }
        val button = activity.overlay()!!.findViewById<View>(R.id.telvarel_voice_end_button)
        val overlay = activity.overlay()!!
        val location = IntArray(2).also { button.getLocationInWindow(it) }
        val origin = IntArray(2).also { overlay.getLocationInWindow(it) }
        // Gives the button's centre in overlay coordinates: its window location minus the
        // overlay's, plus half its size; the overlay then routes the touch to the button.
        val x = location[0] - origin[0] + button.width / 2f
        val y = location[1] - origin[1] + button.height / 2f
        // A laid-out button is needed, or the centre would fall outside it.
        assertTrue(button.width > 0)
        touch(overlay, MotionEvent.ACTION_DOWN, x, y)
        touch(overlay, MotionEvent.ACTION_UP, x, y)
        waitUntil("the chat to end") { !Telvarel.isVoiceChatActive() && activity.overlay() == null }
    }

    @Test
    fun theOverlayFollowsTheResumedActivity() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        Telvarel.initialize("test-key", app).voiceChatManager = null
        val first = Robolectric.buildActivity(Activity::class.java).setup()
        Telvarel.startVoiceChat(first.get(), ChatServers.config())
        waitUntil("connected") { first.get().overlayText() == "Connected" }
        val overlay = first.get().overlay()

        // Pausing removes the overlay from the first activity; resuming the second moves that same
        // view over, text included.
        first.pause()
        assertNull(first.get().overlay())
        val second = Robolectric.buildActivity(Activity::class.java).setup()
        waitUntil("the overlay on the second activity") { second.get().overlay() != null }
        assertSame(overlay, second.get().overlay())
        assertEquals("Connected", second.get().overlayText())

        // Another onActivityResumed and a pause and resume must not add a second copy: exactly one
        // tagged child, still attached.
        Telvarel.getInstance().voiceChatManager!!.controller!!.onActivityResumed(second.get())
        second.pause().resume()
        idle(50)
        val content = second.get().findViewById<FrameLayout>(android.R.id.content)
        assertEquals(1, (0 until content.childCount).count { content.getChildAt(it).tag == "telvarel_voice_chat_overlay" })
        assertFalse(overlay!!.parent == null)
    }
}
