/*
 * Cold-start test. With a CajaNegra session left open and a stale update file, launching
 * MainActivity must show Login, clear the open flag and delete the file. It must also log the
 * previous death, the device line and the decoder line, and deliver those lines to the collector
 * file.
 */
package cr.reycom.tvapp

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArranqueTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun arrancaEnLoginYReportaLaCajaNegraAbiertaDeAntes() {
        // Seeds an open session in phase desmontaje whose context names Noticias 24, which the
        // death line must echo.
        prefs("reycomtv_caja_negra").edit().putBoolean("sesion_abierta", true)
            .putString("contexto", "canal=streamId=1001 'Noticias 24' vlcUsado=si").putString("fase", "desmontaje").commit()

        val sobrante = File(app.getExternalFilesDir(null), "update/update.apk").apply { parentFile!!.mkdirs(); writeText("apk viejo") }
        val colector = File("target/stubs/colector.log")
        // Only bytes past this length count, so lines from earlier tests cannot satisfy the check.
        val antes = colector.length()

        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Entrar").assertExists()
            println("== pantalla ==\n" + compose.onRoot(useUnmergedTree = true).printToString())
        }

        // The default is true, so a missing key also fails.
        assertFalse(prefs("reycomtv_caja_negra").getBoolean("sesion_abierta", true))
        assertFalse(sobrante.exists())
        val log = lineasLog()
        assertTrue(log.any { it.startsWith("app-MUERTE-DESMONTAJE") && it.contains("Noticias 24") })
        assertTrue(log.any { it.startsWith("aparato ") && it.endsWith("tv=true") })
        assertTrue(log.any { it.startsWith("decodificadores-avc ") })
        // RemoteLog las manda al colector.
        esperar {
            val nuevo = colector.readBytes().let { String(it, antes.toInt(), it.size - antes.toInt()) }.lines()
            nuevo.any { it.startsWith("aparato ") } && nuevo.any { it.startsWith("decodificadores-avc ") }
        }
    }
}
