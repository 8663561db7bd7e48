/*
 * Robolectric tests of the update flow; the manifest and files written under servidas are what the
 * update addresses in these tests fetch. Updater is driven through the UI, through AppViewModel
 * and directly. The tests check that a newer version is offered and downloaded and that no newer
 * version reports being current. They also check that truncated, non-zip and foreign-package
 * downloads are rejected with their messages and leave no file behind.
 */
package cr.reycom.tvapp

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActualizacionTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val servidas = File("target/stubs/actualizaciones")
    private val descarga get() = File(app.getExternalFilesDir(null), "update/update.apk")

    /**
     * Restores the sample manifest after each test, so a version published by one test does not
     * reach the next.
     */
    @After
    fun manifiestoDeMuestra() {
        File("stubs/beta.json").copyTo(File(servidas, "beta.json"), true)
    }

    /**
     * publicar(77) writes versionCode 77 and versionName 0.7.77-beta, the text the banner then
     * shows.
     */
    private fun publicar(versionCode: Int) =
        File(servidas, "beta.json").writeText("""{"versionCode": $versionCode, "versionName": "0.7.$versionCode-beta"}""")

    private fun rechazo(url: String): String {
        // Expects downloadAndInstall to throw; if it returns normally, e!! fails the test.
        val e = runCatching { Updater.downloadAndInstall(app, Updater.Info(77, "0.7.77-beta", url, "")) }.exceptionOrNull()
        assertFalse(descarga.exists())
        return e!!.message!!
    }

    @Test
    fun laListaOfreceLaVersionNuevaEInstalarLaBajaYLaVerifica() {
        publicar(77)
        // Un APK de este mismo paquete: el apk de recursos de la app.
        File("target/android/resources.ap_").copyTo(File(servidas, "beta.apk"), true)
        // A saved login lets the app go straight to the channel list, where the update banner
        // appears.
        prefs("reycomtv_login").edit().putString("user", "demo").putString("pass", "demo123").commit()

        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(20_000) { compose.onAllNodesWithText("Instalar").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Hay una versión nueva: v0.7.77-beta").assertExists()
            compose.onNodeWithText("Instalar").performClick()
            // Bajó entero y abre como zip; el gestor de paquetes de Robolectric no lee las firmas de un
            // archivo (ni implementa hasSigningCertificate), así que el camino termina en la verificación de firma.
            compose.waitUntil(20_000) {
                compose.onAllNodesWithText("Error al actualizar: el archivo descargado no corresponde a esta app; probá de nuevo")
                    .fetchSemanticsNodes().isNotEmpty()
            }
        }
        // After the signature check fails, the download is gone and no installer activity was
        // started.
        assertFalse(descarga.exists())
        assertNull(shadowOf(app as android.app.Application).nextStartedActivity)
        // El paso siguiente, el instalador, recibe la descarga por el FileProvider del manifiesto.
        assertEquals("content://cr.reycom.tvapp.beta.fileprovider/update/update.apk",
            FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", descarga).toString())
    }

    @Test
    fun sinVersionNuevaActualizarDiceQueEsLaUltima() {
        publicar(76)
        val vm = AppViewModel(app as android.app.Application)
        vm.updateNow()
        // Waits by idling the main looper, since no compose rule drives this view model.
        esperar { vm.updateStatus == "Ya estás en la última versión ✓" }
        assertNull(vm.updateAvailable)
    }

    @Test
    fun rechazaLaDescargaTruncadaLaQueNoEsZipYLaDeOtroPaquete() {
        MockWebServer().use { srv ->
            // Un proxy que anuncia más bytes de los que manda.
            srv.enqueue(MockResponse().setChunkedBody(Buffer().write(ByteArray(1000)), 100).setHeader("Content-Length", "5000"))
            srv.start()
            assertTrue(rechazo(srv.url("/beta.apk").toString()).startsWith("descarga incompleta (0 de 0 MB)"))
        }
        File(servidas, "basura.apk").writeText("esto no es un apk")
        assertTrue(rechazo("https://updates.example/basura.apk").startsWith("el archivo descargado llegó dañado"))
        // A real APK of another package is a valid zip, so its rejection has to come from the
        // package check.
        File("/usr/share/android-framework-res/framework-res.apk").copyTo(File(servidas, "ajeno.apk"), true)
        assertTrue(rechazo("https://updates.example/ajeno.apk").startsWith("el archivo descargado no corresponde"))
    }
}
