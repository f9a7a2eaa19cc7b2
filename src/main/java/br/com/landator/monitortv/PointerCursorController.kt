/*
 * Draws a software pointer over a root view and moves it with mouse or touchpad events or with
 * D-pad keys, and can send a tap at the pointer to a target view. attach must run first to store
 * the root and target and hook the root's hover and generic-motion listeners; until then key moves
 * and clicks return early. Both input paths write the shared position currentX/currentY, in root
 * coordinates, through showCursorAt, which also restarts a hide timer on the main looper. When a
 * D-pad move reaches the edge margin, the target scrolls and the cursor stays pinned at the
 * margin.
 */
package br.com.landator.monitortv

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView

class PointerCursorController(
    private val cursorView: ImageView
) {

    /**
     * Bound to the main looper, so the hide runnable runs on the UI thread and may touch
     * cursorView.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var rootView: View? = null
    private var targetView: View? = null

    /**
     * Top-left of the cursor image in root coordinates; the first initialization sets it to the
     * target's centre.
     */
    private var currentX = 0f
    private var currentY = 0f
    /**
     * Set once ensureInitialized has measured both views, and never cleared afterwards.
     */
    private var initialized = false

    private val hideCursorRunnable = Runnable {
        cursorView.visibility = View.GONE
    }

    fun attach(root: View, target: View) {
        rootView = root
        targetView = target

        // Both listeners return false, so the events still reach the views beneath.
        root.setOnGenericMotionListener { _, event ->
            handleMotionEvent(event)
            false
        }

        root.setOnHoverListener { _, event ->
            handleMotionEvent(event)
            false
        }
    }

    /**
     * Returns true for the four D-pad codes even when attach has not stored views and nothing
     * moves; any other key returns false so the caller can handle it.
     */
    fun onDirectionalKeyDown(keyCode: Int): Boolean {
        ensureInitialized()

        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                moveBy(-MOVE_STEP_PX, 0f)
                true
            }

            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                moveBy(MOVE_STEP_PX, 0f)
                true
            }

            KeyEvent.KEYCODE_DPAD_UP -> {
                moveBy(0f, -MOVE_STEP_PX)
                true
            }

            KeyEvent.KEYCODE_DPAD_DOWN -> {
                moveBy(0f, MOVE_STEP_PX)
                true
            }

            else -> false
        }
    }

    fun click() {
        performClick()
    }

    /**
     * Forwards from the host's own event callbacks; returns false so the event is not consumed.
     */
    fun onGenericMotionEvent(event: MotionEvent): Boolean {
        handleMotionEvent(event)
        return false
    }

    fun onTouchEvent(event: MotionEvent): Boolean {
        handleMotionEvent(event)
        return false
    }

    private fun handleMotionEvent(event: MotionEvent?) {
        if (event == null) return

        // Only mouse or touchpad sources drive the cursor, so touchscreen events are ignored here.
        val isMouseSource = event.isFromSource(InputDevice.SOURCE_MOUSE) ||
            event.isFromSource(InputDevice.SOURCE_TOUCHPAD)
        if (!isMouseSource) return

        // The event's x and y are used directly as root coordinates. Up, cancel and hover-exit do
        // not hide the cursor at once; they only restart the hide timer.
        when (event.actionMasked) {
            MotionEvent.ACTION_HOVER_MOVE,
            MotionEvent.ACTION_HOVER_ENTER,
            MotionEvent.ACTION_MOVE,
            MotionEvent.ACTION_SCROLL -> showCursorAt(event.x, event.y)

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_HOVER_EXIT -> scheduleHide()
        }
    }

    private fun ensureInitialized() {
        if (initialized) return

        val root = rootView ?: return
        val target = targetView ?: return

        // Before layout the sizes are zero, so this retries from the root's message queue instead
        // of centring on a 0x0 view.
        if (root.width == 0 || root.height == 0 || target.width == 0 || target.height == 0) {
            root.post {
                ensureInitialized()
            }
            return
        }

        val targetLocation = IntArray(2)
        val rootLocation = IntArray(2)
        target.getLocationOnScreen(targetLocation)
        root.getLocationOnScreen(rootLocation)

        // Example: target on screen at (100,50), root at (0,0), target 800x600, so the cursor
        // starts at (500,350).
        currentX = (targetLocation[0] - rootLocation[0]) + (target.width / 2f)
        currentY = (targetLocation[1] - rootLocation[1]) + (target.height / 2f)
        initialized = true
        showCursorAt(currentX, currentY)
    }

    private fun moveBy(deltaX: Float, deltaY: Float) {
        val root = rootView ?: return
        val target = targetView ?: return

        ensureInitialized()

        // The limits keep the whole cursor image inside the root. Example: root 1920 wide, cursor
        // 32, so maxX is 1888 and edgeRight is 1816.
        val maxX = (root.width - cursorView.width).toFloat()
        val maxY = (root.height - cursorView.height).toFloat()
        val edgeLeft = EDGE_SCROLL_MARGIN_PX
        val edgeTop = EDGE_SCROLL_MARGIN_PX
        // coerceAtLeast stops the far edge from falling before the near edge when the root is
        // small.
        val edgeRight = (maxX - EDGE_SCROLL_MARGIN_PX).coerceAtLeast(edgeLeft)
        val edgeBottom = (maxY - EDGE_SCROLL_MARGIN_PX).coerceAtLeast(edgeTop)

        var nextX = currentX + deltaX
        var nextY = currentY + deltaY

        // Example: root 1080 high, cursor 32, so maxY is 1048 and edgeBottom is 976. From y 1000,
        // down gives 1042; if the target can scroll down it scrolls 96 px and the cursor stays at
        // 976, otherwise it moves to 1042.
        if (deltaY > 0f && nextY >= edgeBottom && target.canScrollVertically(1)) {
            target.scrollBy(0, SCROLL_STEP_PX)
            nextY = edgeBottom
        } else if (deltaY < 0f && nextY <= edgeTop && target.canScrollVertically(-1)) {
            target.scrollBy(0, -SCROLL_STEP_PX)
            nextY = edgeTop
        }

        if (deltaX > 0f && nextX >= edgeRight && target.canScrollHorizontally(1)) {
            target.scrollBy(SCROLL_STEP_PX, 0)
            nextX = edgeRight
        } else if (deltaX < 0f && nextX <= edgeLeft && target.canScrollHorizontally(-1)) {
            target.scrollBy(-SCROLL_STEP_PX, 0)
            nextX = edgeLeft
        }

        // This final clamp covers the moves that did not scroll.
        currentX = nextX.coerceIn(0f, maxX)
        currentY = nextY.coerceIn(0f, maxY)
        showCursorAt(currentX, currentY)
    }

    /**
     * Each display restarts the hide timer, so the cursor vanishes 4 s after the last move, click
     * or mouse event.
     */
    private fun showCursorAt(x: Float, y: Float) {
        currentX = x
        currentY = y
        cursorView.x = x
        cursorView.y = y
        cursorView.visibility = View.VISIBLE
        scheduleHide()
    }

    private fun performClick() {
        val root = rootView ?: return
        val target = targetView ?: return

        ensureInitialized()

        val targetLocation = IntArray(2)
        val rootLocation = IntArray(2)
        target.getLocationOnScreen(targetLocation)
        root.getLocationOnScreen(rootLocation)

        // Cursor hotspot translated into the target's local coordinates
        val localX = currentX + CURSOR_HOTSPOT_X - (targetLocation[0] - rootLocation[0])
        val localY = currentY + CURSOR_HOTSPOT_Y - (targetLocation[1] - rootLocation[1])
        // A hotspot outside the target's bounds sends no tap. Example: cursor (500,350), target
        // offset (100,50), so local is (406,304).
        if (localX < 0f || localY < 0f || localX > target.width || localY > target.height) {
            return
        }

        // The down and up events share downTime, and the up event is stamped 60 ms later, so the
        // target sees one short press at a single point.
        val downTime = SystemClock.uptimeMillis()
        val down = MotionEvent.obtain(
            downTime,
            downTime,
            MotionEvent.ACTION_DOWN,
            localX,
            localY,
            0
        ).apply { source = InputDevice.SOURCE_TOUCHSCREEN }

        val up = MotionEvent.obtain(
            downTime,
            downTime + CLICK_UP_DELAY_MS,
            MotionEvent.ACTION_UP,
            localX,
            localY,
            0
        ).apply { source = InputDevice.SOURCE_TOUCHSCREEN }

        // The events go straight to the target and skip the root's listeners; both are recycled
        // afterwards because obtain takes them from a pool.
        target.dispatchTouchEvent(down)
        target.dispatchTouchEvent(up)
        down.recycle()
        up.recycle()

        showCursorAt(currentX, currentY)
    }

    /**
     * Removing first leaves at most one hide pending, so each call pushes the deadline back.
     */
    private fun scheduleHide() {
        handler.removeCallbacks(hideCursorRunnable)
        handler.postDelayed(hideCursorRunnable, CURSOR_HIDE_DELAY_MS)
    }

    /**
     * All distances here are raw pixels, not dp.
     */
    companion object {
        private const val CURSOR_HIDE_DELAY_MS = 4_000L
        private const val CLICK_UP_DELAY_MS = 60L
        private const val MOVE_STEP_PX = 42f
        private const val SCROLL_STEP_PX = 96
        private const val EDGE_SCROLL_MARGIN_PX = 72f
        private const val CURSOR_HOTSPOT_X = 6f
        private const val CURSOR_HOTSPOT_Y = 4f
    }
}
