/*
 * Checks that the cursor stays inside a 400 × 300 root and, at the bottom edge, scrolls the target
 * only when the target reports that it can scroll. A 20 × 20 cursor is laid out with the target,
 * and scrollability is switched through a captured variable.
 */
package br.com.landator.monitortv

import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PointerCursorControllerTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun cursorStaysInsideRootAndScrollsTargetAtEdgeWhereItCan() {
        var scrollable = false
        val target = object : View(context) {
            override fun canScrollVertically(direction: Int) = scrollable
        }
        val cursor = ImageView(context)
        val root = FrameLayout(context).apply {
            addView(target)
            addView(cursor, FrameLayout.LayoutParams(20, 20))
            measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
            layout(0, 0, 400, 300)
        }
        val controller = PointerCursorController(cursor).apply { attach(root, target) }

        // Far more steps than needed pin the cursor at x 0 and at y 280, which is the root height
        // 300 minus the cursor height 20.
        repeat(10) { controller.onDirectionalKeyDown(KeyEvent.KEYCODE_DPAD_LEFT) }
        repeat(10) { controller.onDirectionalKeyDown(KeyEvent.KEYCODE_DPAD_DOWN) }
        assertEquals(0f, cursor.x)
        assertEquals(280f, cursor.y)
        // With the target not scrollable, reaching the edge moves nothing.
        assertEquals(0, target.scrollY)

        scrollable = true
        // Steps are 42 px: 280 minus three steps gives 154, and one step down gives 196.
        repeat(3) { controller.onDirectionalKeyDown(KeyEvent.KEYCODE_DPAD_UP) }
        controller.onDirectionalKeyDown(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(196f, cursor.y)
        controller.onDirectionalKeyDown(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals("pinned at the bottom margin", 208f, cursor.y)
        // Once scrolling is possible, the next step down stops the cursor at 208 instead of 238,
        // and the target scrolls 96 px.
        assertEquals(96, target.scrollY)
    }
}
