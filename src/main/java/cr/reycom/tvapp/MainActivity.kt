/*
 * Single activity that runs start-up checks and logging, builds the AppViewModel, and renders
 * whichever screen vm.screen names inside a dark Material theme. Deep links from any ACTION_VIEW
 * intent, whether at launch or arriving later, become vm.requestOpen calls. Remote-control keys
 * become view-model actions before Compose sees them.
 */
package cr.reycom.tvapp

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.lifecycle.ViewModelProvider

/** true en un televisor: modo de UI televisión o la característica leanback. */
fun isTelevision(ctx: Context): Boolean =
    (ctx.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION ||
        ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)

class MainActivity : ComponentActivity() {

    private lateinit var vm: AppViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These calls come before the view model exists, so none of them can depend on it.
        CajaNegra.revisarMuertePrevia(this)
        DeviceInfo.logFicha(this)
        CajaNegra.logDecodificadores()
        Updater.limpiarDescargaVieja(this)
        vm = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(application))[AppViewModel::class.java]
        // Must follow the vm assignment, because abrirDeepLink reads vm and reading a lateinit
        // before it is set throws.
        abrirDeepLink(intent)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                Surface {
                    when (vm.screen) {
                        Screen.Login -> LoginScreen(vm)
                        Screen.Channels -> ChannelsScreen(vm)
                        Screen.Player -> PlayerScreen(vm)
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        abrirDeepLink(intent)
    }

    // Deep-link: reycomtv://canal?id=1002 o reycomtv://canal?nombre=Noticias
    private fun abrirDeepLink(intent: Intent?) {
        // Only ACTION_VIEW intents that carry data count, so a plain launcher intent returns here.
        // An id that is not a number, as in id=abc, becomes null and leaves the name to choose the
        // channel.
        val uri = intent?.takeIf { it.action == Intent.ACTION_VIEW }?.data ?: return
        vm.requestOpen(uri.getQueryParameter("id")?.toIntOrNull(), uri.getQueryParameter("nombre"))
    }

    // Control remoto: dígitos → número de canal; canal +/- (y arriba/abajo en el player) → zap.
    // Atrás en el player lo atiende PlayerScreen.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val enPlayer = vm.screen == Screen.Player
        // Only key presses are translated. Releases, and every key on the Login screen, go to the
        // default handling, so digits still reach the text fields there.
        if (event.action != KeyEvent.ACTION_DOWN || vm.screen == Screen.Login) return super.dispatchKeyEvent(event)
        // Digit key codes are consecutive, so KEYCODE_7 minus KEYCODE_0 gives 7.
        when (val k = event.keyCode) {
            in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> vm.pushDigit(k - KeyEvent.KEYCODE_0)
            KeyEvent.KEYCODE_CHANNEL_UP -> vm.next()
            KeyEvent.KEYCODE_CHANNEL_DOWN -> vm.prev()
            // Outside the player, up and down keep moving focus through the channel list.
            KeyEvent.KEYCODE_DPAD_UP -> if (enPlayer) vm.next() else return super.dispatchKeyEvent(event)
            KeyEvent.KEYCODE_DPAD_DOWN -> if (enPlayer) vm.prev() else return super.dispatchKeyEvent(event)
            else -> return super.dispatchKeyEvent(event)
        }
        // Returning true consumes the key so that nothing else acts on it.
        return true
    }
}
