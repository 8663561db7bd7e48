/*
 * Checks rules that need no UI: the EPG "now" lookup, channel index resolution, per-channel marks
 * kept in preferences, the automatic smoothing cap and the death report in CajaNegra. Several
 * tests build a fresh AppViewModel after a change, proving the value was written to preferences
 * and not only held in memory.
 */
package cr.reycom.tvapp

import android.app.Application
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReglasTest {
    /**
     * Encodes the title in Base64; the expected EpgAhora values hold the plain title, so
     * EpgPlan.desde decodes it.
     */
    private fun prog(titulo: String, desde: Long, hasta: Long) =
        EpgListing(Base64.getEncoder().encodeToString(titulo.toByteArray()), desde, hasta)

    @Test
    fun epgAlAireNadaYSinDatos() {
        val grilla = listOf(prog("Noticiero", 1000, 2000), prog("Película", 2500, 4000))
        // At 1000 the first show is on air until 2000; at 2000 the end is exclusive, so nothing
        // airs and the next change is 2500; after the last show, or with no data, the next check
        // is 300 later (4000 gives 4300, 0 gives 300).
        assertEquals(EpgAhora("Noticiero", 2000), EpgPlan.desde(grilla, 1000))
        assertEquals(EpgAhora(null, 2500), EpgPlan.desde(grilla, 2000))
        assertEquals(EpgAhora(null, 4300), EpgPlan.desde(grilla, 4000))
        assertEquals(EpgAhora(null, 300), EpgPlan.desde(emptyList(), 0))
    }

    @Test
    fun canalPorIdPorNombreONinguno() {
        val lista = listOf(LiveStream(7, "Noticias 24"), LiveStream(9, "Deportes Uno"))
        // The id wins over the name: id 9 gives index 1 though the name points to index 0.
        assertEquals(1, resolveChannelIndex(lista, 9, "Noticias 24"))
        // An unknown id falls back to the name, matched after trimming and ignoring case.
        assertEquals(0, resolveChannelIndex(lista, 99, "  noticias 24 "))
        assertEquals(-1, resolveChannelIndex(lista, 99, "Cine"))
        assertEquals(-1, resolveChannelIndex(lista, null, null))
    }

    @Test
    fun marcasDeCanal() {
        val vm = AppViewModel(app as Application)
        // Three software marks are the limit: with two, channel 3 is not flagged; after the third,
        // even unmarked channel 4 is, in a new view model too.
        vm.markSw(1); vm.markSw(2)
        assertFalse(vm.needsSw(3))
        vm.markSw(3)
        assertTrue(AppViewModel(app as Application).needsSw(4))

        vm.markVlc(5)
        vm.markDead(6)
        assertTrue(AppViewModel(app as Application).run { needsVlc(5) && isDead(6) })
        // Las marcas VLC vencen a los 7 días.
        prefs("reycomtv_login").edit().putLong("vlc_marks_ts", System.currentTimeMillis() - 8L * 24 * 3600 * 1000).commit()
        assertFalse(AppViewModel(app as Application).needsVlc(5))
    }

    @Test
    fun techoAutomaticoDelSuavizado() {
        val vm = AppViewModel(app as Application)
        // Automatic lowering succeeds twice, then refuses at "blend"; a manual cycle from there
        // goes to "yadif2x".
        assertTrue(vm.bajarSuavizadoAuto())
        assertTrue(vm.bajarSuavizadoAuto())
        assertFalse(vm.bajarSuavizadoAuto())
        assertEquals("blend", AppViewModel(app as Application).deinterlaceVlcMode())
        vm.cycleDeinterlace()
        assertEquals("yadif2x", AppViewModel(app as Application).deinterlaceVlcMode())
    }

    @Test
    fun cajaNegraReportaLaMuerteReproduciendo() {
        // A playback record left without a clean close is reported once as a native death naming
        // the channel; a second check adds no new entry.
        CajaNegra.reproduciendo(app, "streamId=1 'Uno'")
        CajaNegra.revisarMuertePrevia(app)
        assertTrue(lineasLog().any { it.startsWith("app-MUERTE-NATIVA") && it.contains("'Uno'") })
        CajaNegra.revisarMuertePrevia(app)
        assertEquals(1, lineasLog().count { it.startsWith("app-MUERTE") })
    }
}
