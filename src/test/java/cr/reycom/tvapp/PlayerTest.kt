/*
 * Drives MainActivity under Robolectric through its player flows. Each test commits stored
 * credentials, launches the activity, takes the AppViewModel the screen uses and waits for four
 * streams before clicking channels by their visible text. Assertions read the view model's current
 * URL and name, and the "reycomtv_caja_negra" preferences, which hold an open-session flag and a
 * context string describing the engine in use. The MediaPlayer under test posts its Playing and
 * Stopped events to the main looper, so checks wait for compose or advance the looper by hand with
 * avanzar before reading results.
 */
package cr.reycom.tvapp

import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @get:Rule val compose = createEmptyComposeRule()

    private lateinit var escena: ActivityScenario<MainActivity>
    private lateinit var vm: AppViewModel
    /**
     * A getter, not a stored field, so prefs is called again on every access instead of keeping
     * one object from construction.
     */
    private val cajaNegra get() = prefs("reycomtv_caja_negra")

    @Before
    fun entrar() {
        // commit, not apply, so the credentials are written before the activity is launched on the
        // next line.
        prefs("reycomtv_login").edit().putString("user", "demo").putString("pass", "demo123").commit()
        escena = ActivityScenario.launch(MainActivity::class.java)
        // onActivity runs the block on the main thread with the live activity, and a
        // ViewModelProvider on that activity returns the same AppViewModel instance its UI holds.
        escena.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
        // Each test starts only once the list holds four streams, so text lookups such as
        // "Noticias 24" find their nodes.
        esperar(compose) { vm.streams.size == 4 }
    }

    @After fun cerrar() = escena.close()

    /**
     * Sends only an ACTION_DOWN event; no matching key-up is dispatched.
     */
    private fun tecla(codigo: Int) = escena.onActivity { it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, codigo)) }

    /**
     * Runs every main-looper task that falls due within ms milliseconds of paused Robolectric
     * time, which is how the zap delays below are measured.
     */
    private fun avanzar(ms: Long) = shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun abrirUnCanalLoReproduceYVolverLoSueltaYCierraLaCajaNegra() {
        compose.onNodeWithText("Deportes Uno").performClick()
        // El stand-in avisa Playing y el player lo anota en la caja negra.
        esperar(compose) { cajaNegra.getString("contexto", "")!!.endsWith("vlc=yadif2x/hilos=Auto vlcUsado=si") }
        assertEquals("http://iptv.example:25461/live/demo/demo123/1002.ts", vm.currentUrl)
        assertTrue(vm.zapConsumed && cajaNegra.getBoolean("sesion_abierta", false))
        // Playing channel 1002 leaves it marked as needing VLC.
        assertTrue(vm.needsVlc(1002))

        // Back returns to the channel list; the session flag must turn false and the log must gain
        // a "vlc-soltado" line once the player is released.
        escena.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        esperar(compose) { vm.screen == Screen.Channels && !cajaNegra.getBoolean("sesion_abierta", true) }
        assertTrue(lineasLog().contains("vlc-soltado"))
    }

    @Test
    fun suavizadoEHilosRehacenElMotorConLoElegido() {
        compose.onNodeWithText("Noticias 24").performClick()
        // Each click cycles a setting: smoothing goes from Máximo to Medio, and threads leave Auto
        // for the value that gives two decode threads.
        compose.onNodeWithText("Suavizado: Máximo").performClick()
        compose.onNodeWithText("Hilos: Auto").performClick()
        compose.onNodeWithText("Suavizado: Medio").assertExists()
        // Rebuilds the engine from the view model's current choices and checks that its option
        // list carries them.
        val motor = VlcEngine.get(app, vm.deinterlaceVlcMode(), vm.hilosDecode)
        assertTrue(motor.options.containsAll(listOf("--deinterlace-mode=yadif", "--avcodec-threads=2")))
        // Lo elegido queda guardado para el próximo arranque.
        assertEquals(1, prefs("reycomtv_login").getInt("deinterlace_mode", 0))
        assertEquals(2, prefs("reycomtv_login").getInt("vlc_hilos", 0))
    }

    @Test
    fun aFondoMientrasReproduceCierraComoFondo() {
        compose.onNodeWithText("Noticias 24").performClick()
        esperar(compose) { cajaNegra.getBoolean("sesion_abierta", false) }
        // Moving to CREATED sends the activity through onStop while a channel is playing.
        escena.moveToState(Lifecycle.State.CREATED)
        esperar(compose) { !cajaNegra.getBoolean("sesion_abierta", true) }
        assertTrue(lineasLog().contains("app-cierre-limpio motivo=fondo (soltando video)"))
        assertTrue(lineasLog().any { it.startsWith("mem fondo ") })
    }

    @Test
    fun zapConFrenoYNumeroDeCanal() {
        compose.onNodeWithText("Noticias 24").performClick()
        // Two up-presses move the pending choice from Noticias 24 to channel 3 and show it at
        // once; the switch is delayed, so after 300 ms the old channel still plays and by 500 ms
        // it has changed.
        tecla(KeyEvent.KEYCODE_CHANNEL_UP)
        tecla(KeyEvent.KEYCODE_DPAD_UP)
        compose.onNodeWithText("3 · Cine Clásico").assertExists()
        avanzar(300)
        assertEquals("Noticias 24", vm.currentName)
        avanzar(200)
        assertEquals("Cine Clásico", vm.currentName)

        // A digit key chooses a channel by its number; after 2100 ms without further keys, channel
        // 4 is playing.
        tecla(KeyEvent.KEYCODE_4)
        avanzar(2100)
        assertEquals("Música Latina", vm.currentName)
        esperar(compose) { vm.zapConsumed }
    }

    @Test
    fun labMulticastYUnicast() {
        // Switches the list to the lab source, whose channels are shown with a reload button.
        escena.onActivity { vm.cargarLab() }
        esperar(compose) { vm.streams.firstOrNull()?.name == "Lab Uno" }
        compose.onNodeWithText("↻ Recargar").assertExists()
        compose.onNodeWithText("Lab Uno").performClick()
        // A lab channel opens on its multicast udp address.
        assertEquals("udp://@239.10.0.1:1234", vm.currentUrl)
        // The button shows the current mode; clicking it swaps the playing URL for the channel's
        // http address.
        compose.onNodeWithText("Multicast").performClick()
        assertEquals("http://iptv.example:25461/lab/9001.ts", vm.currentUrl)

        // Switches back to multicast before opening the third lab channel.
        compose.onNodeWithText("Unicast").performClick()
        escena.onActivity { vm.openAt(2) }
        assertEquals("udp://@239.10.0.3:1234", vm.currentUrl)
        // Lab Tres has no unicast address, so the toggle only shows a message and the udp URL
        // keeps playing.
        compose.onNodeWithText("Multicast").performClick()
        compose.onNodeWithText("El canal 'Lab Tres' no tiene dirección unicast", substring = true).assertExists()
        assertEquals("udp://@239.10.0.3:1234", vm.currentUrl)
    }
}
