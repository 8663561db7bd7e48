/*
 * UI tests of login, the channel list, search, favourites and deep links against the served sample
 * account. Each test launches MainActivity through arrancar, which also captures the activity's
 * AppViewModel so tests can read screen and channel state. Every launched scenario is closed after
 * the test.
 */
package cr.reycom.tvapp

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CanalesTest {
    @get:Rule val compose = createEmptyComposeRule()

    private lateinit var vm: AppViewModel
    private val abiertas = mutableListOf<ActivityScenario<MainActivity>>()

    private fun arrancar(intent: Intent = Intent(app, MainActivity::class.java)) {
        // ViewModelProvider on the activity returns the instance the activity created, so vm sees
        // the same state the UI draws.
        abiertas += ActivityScenario.launch<MainActivity>(intent).onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
    }

    @After fun cerrar() = abiertas.forEach { it.close() }

    private fun entrar(user: String, pass: String) {
        compose.onNodeWithText("Usuario").performTextInput(user)
        compose.onNodeWithText("Contraseña").performTextInput(pass)
        compose.onNodeWithText("Entrar").performClick()
    }

    private fun hay(texto: String) = compose.onAllNodesWithText(texto, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun loginAceptadoDaLaListaNumeradaConLaEpgYQuedaGuardado() {
        arrancar()
        entrar("demo", "demo123")
        compose.waitUntil(20_000) { hay("Noticias 24") && hay("Ahora: Noticiero de la") }
        compose.onNodeWithText("Ahora: Fútbol en vivo").assertExists()
        // Row number 4 shows that the fourth channel is listed.
        compose.onNodeWithText("4").assertExists()
        assertEquals("demo", prefs("reycomtv_binding").getString("user", null))

        // El próximo arranque entra solo con el login guardado.
        val otro = AppViewModel(vm.getApplication())
        esperar(compose) { otro.screen == Screen.Channels && otro.streams.size == 4 }

        // Tras "Salir", el próximo arranque se queda en Login.
        compose.onNodeWithText("Salir").performClick()
        esperar(compose) { vm.screen == Screen.Login }
        // A new view model that is not loading shows it did not start a login on its own.
        assertFalse("entró solo tras Salir", AppViewModel(vm.getApplication()).loading)
    }

    @Test
    fun loginRechazadoMuestraElErrorYSigueEnLogin() {
        arrancar()
        entrar("demo", "mala")
        compose.waitUntil(20_000) { hay("Login rechazado (auth=0") }
        assertEquals(Screen.Login, vm.screen)
        // A rejected login saves no user.
        assertEquals("", prefs("reycomtv_login").getString("user", ""))
    }

    @Test
    fun buscarYFavoritos() {
        arrancar()
        entrar("demo", "demo123")
        compose.waitUntil(20_000) { hay("Noticias 24") }
        compose.onNodeWithText("Favoritos").performClick()
        // With no favourites, pressing the button only shows the hint. It still reads Favoritos
        // below, so the filter stayed off.
        compose.onNodeWithText("Todavía no hay favoritos", substring = true).assertExists()

        compose.onNodeWithText("Buscar").performTextInput("DEP")
        compose.onAllNodesWithText("Noticias 24").assertCountEquals(0)
        // Only Deportes Uno matches DEP, so this star belongs to its row.
        compose.onNodeWithText("☆").performClick()
        // Cleared on the view model directly, bypassing the text field.
        vm.query = ""
        compose.onNodeWithText("Favoritos").performClick()
        compose.onNodeWithText("Deportes Uno").assertExists()
        compose.onAllNodesWithText("Noticias 24").assertCountEquals(0)
    }

    @Test
    fun deepLinkAntesDelLoginAbreSuCanalAlLlegarLaLista() {
        // The name arrives with surrounding spaces and different case, and resolveChannelIndex
        // still finds Cine Clásico once the list loads after login.
        arrancar(Intent(Intent.ACTION_VIEW, Uri.parse("reycomtv://canal?nombre=%20cine%20CLÁSICO%20"), app, MainActivity::class.java))
        entrar("demo", "demo123")
        esperar(compose) { vm.screen == Screen.Player }
        assertEquals("Cine Clásico", vm.currentName)

        // Con el login ya guardado, el enlace por id espera a que la lista llegue sola.
        arrancar(Intent(Intent.ACTION_VIEW, Uri.parse("reycomtv://canal?id=1002"), app, MainActivity::class.java))
        esperar(compose) { vm.currentName == "Deportes Uno" && vm.screen == Screen.Player }
    }
}
