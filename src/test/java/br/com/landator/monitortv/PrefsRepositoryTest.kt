/*
 * Checks that PrefsRepository settings are read back by a new instance, that the last monitor URL
 * takes precedence over the configured one with a fallback when it is null, and that zoom defaults
 * to 100 and is clamped to 70..130 on write.
 */
package br.com.landator.monitortv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrefsRepositoryTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun settingsAreKeptAndNullLastMonitorUrlFallsBackToMonitorUrl() {
        val prefs = PrefsRepository(app)
        prefs.baseUrl = "https://painel.example"
        prefs.monitorUrl = "https://painel.example/monitor/a"
        prefs.lastMonitorUrl = "https://painel.example/monitor/b"
        prefs.tvLabel = "Recepção"
        prefs.setupCompleted = true

        // A second instance shows that values are persisted, not just held in the first object.
        val reread = PrefsRepository(app)
        assertEquals("https://painel.example", reread.baseUrl)
        assertEquals("Recepção", reread.tvLabel)
        assertTrue(reread.setupCompleted)
        assertEquals("https://painel.example/monitor/b", reread.resolvedMonitorUrl())

        // Cleared through one instance and checked through the other.
        prefs.lastMonitorUrl = null
        assertNull(reread.lastMonitorUrl)
        assertEquals("https://painel.example/monitor/a", reread.resolvedMonitorUrl())
    }

    @Test
    fun zoomDefaultsTo100AndIsStoredClamped() {
        val prefs = PrefsRepository(app)
        assertEquals(100, prefs.monitorZoomPercent)
        // Out-of-range values are clamped to the nearest bound when stored, not rejected.
        prefs.monitorZoomPercent = 150
        assertEquals(130, prefs.monitorZoomPercent)
        prefs.monitorZoomPercent = 50
        assertEquals(70, prefs.monitorZoomPercent)
    }
}
