/*
 * Draggable floating panel that shows a status text and colored indicator for a ConnectionState
 * and forwards end-button taps to onEndChatListener. The init block binds the inflated child
 * views, then wires the button and the container's touch handling. Touches over the end button are
 * passed through; the rest feed handleDragTouch, which only moves the view once the finger travels
 * past a threshold. show and hide fade and slide the whole view, and hide sets it GONE before
 * running its callback.
 */
package ai.telvarel.mobile

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.rtc.ConnectionState
import kotlin.math.abs

/**
 * Floating voice chat view that shows connection status
 */
class VoiceChatView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val container: ConstraintLayout
    private val statusText: TextView
    private val endButton: ImageButton
    private val voiceIndicator: View

    // Drag handling
    private var dX = 0f
    /**
     * dX and dY hold the offset from the finger's raw screen position to the view's x and y at
     * ACTION_DOWN, so the view keeps that grip point while dragged.
     */
    private var dY = 0f
    private var initialX = 0f
    private var initialY = 0f
    private var isDragging = false
    /**
     * Checked per axis; a 6 px move on both axes does not start a drag.
     */
    private val dragThreshold = 10f // pixels to move before considering it a drag

    // Callbacks
    var onEndChatListener: (() -> Unit)? = null

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.telvarel_voice_chat_view, this, true)

        container = view.findViewById(R.id.telvarel_voice_chat_container)
        statusText = view.findViewById(R.id.telvarel_voice_status_text)
        endButton = view.findViewById(R.id.telvarel_voice_end_button)
        voiceIndicator = view.findViewById(R.id.telvarel_voice_indicator)

        setupEndButton()
        setupDragging()
    }

    private fun setupDragging() {
        container.setOnTouchListener { _, event ->
            // Check if touching the end button first
            val endButtonLocation = IntArray(2)
            // Screen coordinates, so they compare directly with the raw event coordinates below.
            endButton.getLocationOnScreen(endButtonLocation)
            val isOverButton = event.rawX >= endButtonLocation[0] &&
                    event.rawX <= endButtonLocation[0] + endButton.width &&
                    event.rawY >= endButtonLocation[1] &&
                    event.rawY <= endButtonLocation[1] + endButton.height

            // Returning false leaves the event unhandled here, so the end button can still receive
            // its click.
            if (isOverButton) {
                // Don't handle if over button - let button handle its own clicks
                return@setOnTouchListener false
            }

            handleDragTouch(event)
        }
    }

    private fun handleDragTouch(event: MotionEvent): Boolean {
        return when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Example: view x 200 and rawX 250 give dX -50, so a later move to rawX 400 places
                // the view at x 350.
                dX = x - event.rawX
                dY = y - event.rawY
                initialX = event.rawX
                initialY = event.rawY
                // Reset so a plain tap is not treated as a drag.
                isDragging = false
                true // Consume the event
            }
            MotionEvent.ACTION_MOVE -> {
                val deltaX = abs(event.rawX - initialX)
                val deltaY = abs(event.rawY - initialY)

                // Measured from the DOWN position, not the previous move, so a slow drag starts
                // once the total distance passes the threshold.
                if (deltaX > dragThreshold || deltaY > dragThreshold) {
                    // The scale-up runs only on the change into dragging, not on every move.
                    if (!isDragging) {
                        isDragging = true
                        // Visual feedback when drag starts
                        animate()
                            .scaleX(1.05f)
                            .scaleY(1.05f)
                            .setDuration(100)
                            .start()
                    }
                }

                if (isDragging) {
                    // A zero-duration animation sets the absolute x and y at once.
                    animate()
                        .x(event.rawX + dX)
                        .y(event.rawY + dY)
                        .setDuration(0)
                        .start()
                }
                true // Consume the event
            }
            // CANCEL is handled like UP so an interrupted drag still scales back and clears the
            // flag.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (isDragging) {
                    // Visual feedback when drag ends
                    animate()
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .setDuration(100)
                        .start()
                }
                isDragging = false
                true // Consume the event
            }
            else -> false
        }
    }

    /**
     * The listener reads onEndChatListener at tap time, so setting it after construction still
     * takes effect.
     */
    private fun setupEndButton() {
        endButton.setOnClickListener {
            onEndChatListener?.invoke()
        }

        // Ensure button is interactive
        endButton.isEnabled = true
        endButton.isClickable = true
    }

    /**
     * Update the connection status text
     */
    fun updateStatus(status: String) {
        statusText.text = status
    }

    /**
     * Change the status text and indicator color based on connection state
     */
    fun setState(state: ConnectionState) {
        // Each state maps to a fixed label and indicator color; only ERROR also re-enables the end
        // button.
        when (state) {
            ConnectionState.CONNECTING -> {
                updateStatus("Connecting...")
                setIndicatorColor("#555555")
            }
            ConnectionState.CONNECTED -> {
                updateStatus("Connected")
                setIndicatorColor("#4ADE80")
            }
            ConnectionState.LISTENING -> {
                updateStatus("Listening...")
                setIndicatorColor("#4ADE80")
            }
            ConnectionState.SPEAKING -> {
                updateStatus("Speaking...")
                setIndicatorColor("#FFFFFF")
            }
            ConnectionState.ERROR -> {
                updateStatus("Connection error")
                setIndicatorColor("#FF3B30")
                endButton.isEnabled = true
                endButton.isClickable = true
            }
            ConnectionState.DISCONNECTED -> {
                updateStatus("Disconnected")
                setIndicatorColor("#555555")
            }
        }
    }

    /**
     * Set the indicator circle color programmatically.
     */
    private fun setIndicatorColor(hex: String) {
        // A new oval drawable is built on each call; Color.parseColor throws
        // IllegalArgumentException for a string it cannot parse.
        val circle = GradientDrawable()
        circle.shape = GradientDrawable.OVAL
        circle.setColor(Color.parseColor(hex))
        voiceIndicator.background = circle
    }

    /**
     * Show the view with animation
     */
    fun show() {
        // Starts transparent and 100 px lower so the animation below fades and slides it up into
        // place.
        visibility = VISIBLE
        alpha = 0f
        translationY = 100f

        // Ensure UI elements are ready for interaction
        endButton.isEnabled = true
        endButton.isClickable = true

        animate()
            .alpha(1f)
            .translationY(0f)
            .setDuration(300)
            .setInterpolator(DecelerateInterpolator())
            .start()
    }

    /**
     * Hide the view with animation
     */
    fun hide(onComplete: (() -> Unit)? = null) {
        animate()
            .alpha(0f)
            .translationY(100f)
            .setDuration(300)
            .setInterpolator(DecelerateInterpolator())
            .withEndAction {
                // Runs when the animation finishes, so the view leaves the layout before the
                // caller's callback.
                visibility = GONE
                onComplete?.invoke()
            }
            .start()
    }
}
