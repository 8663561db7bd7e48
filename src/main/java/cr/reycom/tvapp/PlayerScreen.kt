/*
 * Full-screen LibVLC playback under an overlay of channel name, zap preview, typed number, error
 * and setting buttons. VideoVlc keys its engine, player and single-thread executor on the decoding
 * settings, so changing one setting replaces all three and restarts the effects keyed on the
 * player. A polling loop plays each new zap's address on that executor. Player events mark the
 * current channel as playing or dead, and an activity stop calls CajaNegra.cerrar.
 */
package cr.reycom.tvapp

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

/** Para la salida de video en el hilo del reproductor y espera como mucho ms. Devuelve si terminó a tiempo. */
fun quiesceVout(player: MediaPlayer, vlcOps: ExecutorService, ms: Long): Boolean =
    runCatching { vlcOps.submit { player.stop() }.get(ms, TimeUnit.MILLISECONDS) }.isSuccess

@Composable
fun PlayerScreen(vm: AppViewModel) {
    // Back from the player returns to the channel list instead of leaving the activity.
    BackHandler { vm.toChannels() }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        VideoVlc(vm)
        Column(Modifier.align(Alignment.TopStart).padding(24.dp)) {
            Text(vm.currentName, color = Color.White, style = MaterialTheme.typography.headlineSmall)
            if (vm.zapPreview.isNotEmpty()) Text(vm.zapPreview, color = Color.White)
            if (vm.numberEntry.isNotEmpty()) Text(vm.numberEntry, color = Color.White)
            vm.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
        val id = vm.getCurrentStreamId()
        Row(Modifier.align(Alignment.BottomCenter).padding(24.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = vm::cycleScaleMode) { Text("Escala: ${vm.scaleModeName()}") }
            OutlinedButton(onClick = vm::cycleDeinterlace) { Text("Suavizado: ${vm.deinterlaceName()}") }
            OutlinedButton(onClick = vm::cycleHilos) { Text("Hilos: ${vm.hilosNombre()}") }
            OutlinedButton(onClick = vm::toggleTunneling) { Text("Tunneling: " + if (vm.tunneling) "sí" else "no") }
            // The transport switch appears only for lab channels, since only they carry separate
            // multicast and unicast addresses.
            if (id in Xtream.lab) {
                OutlinedButton(onClick = vm::toggleLabTransporte) { Text(if (vm.labMulticast) "Multicast" else "Unicast") }
            }
            OutlinedButton(onClick = { vm.toggleFavorite(id) }) { Text(if (vm.isFavorite(id)) "★ Favorito" else "☆ Favorito") }
        }
    }
}

/** El video: LibVLC con el suavizado y los hilos elegidos; un MediaPlayer que sigue cada zap. */
@Composable
private fun VideoVlc(vm: AppViewModel) {
    val ctx = LocalContext.current
    // A new deinterlace mode or thread count yields a new engine, and through the keys below, a
    // new player and a new executor.
    val lib = remember(vm.deinterlaceMode, vm.hilosDecode) { VlcEngine.get(ctx, vm.deinterlaceVlcMode(), vm.hilosDecode) }
    val player = remember(lib) { MediaPlayer(lib) }
    val vlcOps = remember(player) { Executors.newSingleThreadExecutor() }
    // Remembered without keys, so the same view is reattached to each new player.
    val layout = remember { VLCVideoLayout(ctx) }
    var sinSenal by remember { mutableStateOf(false) }

    // Setup for one player: register the stop hook, attach the layout and listen for events. The
    // block's last expression, VlcPlayerReleaseEffect, is the cleanup Compose runs when the player
    // changes or the screen leaves.
    DisposableEffect(player) {
        val quiesce: (Long) -> Boolean = { ms -> quiesceVout(player, vlcOps, ms) }
        VideoQuiesce.registrar(quiesce)
        player.attachViews(layout, null, false, false)
        player.setEventListener { ev ->
            when (ev.type) {
                MediaPlayer.Event.Playing -> {
                    sinSenal = false
                    CajaNegra.marcarVlcUsado(ctx)
                    CajaNegra.anotar(ctx, "vlc", "${vm.deinterlaceVlcMode()}/hilos=${vm.hilosNombre()}")
                    // The stream id is read when the event fires, so after a quick zap the mark
                    // goes to whichever channel is current then.
                    vm.markVlc(vm.getCurrentStreamId())
                }
                MediaPlayer.Event.EncounteredError -> {
                    sinSenal = true
                    CajaNegra.anotar(ctx, "vlc", "error")
                    vm.markDead(vm.getCurrentStreamId())
                }
            }
        }
        VlcPlayerReleaseEffect(player, quiesce, vlcOps, ctx)
    }
    SideEffect {
        // Runs after every recomposition: scaleMode 1 fits the screen, 2 fills it, and any other
        // value keeps best fit.
        player.videoScale = when (vm.scaleMode) {
            1 -> MediaPlayer.ScaleType.SURFACE_FIT_SCREEN
            2 -> MediaPlayer.ScaleType.SURFACE_FILL
            else -> MediaPlayer.ScaleType.SURFACE_BEST_FIT
        }
    }
    // Cada zap sube vm.zapSeq (que no es estado de Compose): el player lo vigila y toma el nuevo canal.
    LaunchedEffect(player) {
        // Starting at -1 means the first pass plays the current address right away, including
        // after the player is replaced.
        var tomado = -1
        while (true) {
            val url = vm.currentUrl
            // With no address yet, the zap is left unconsumed and retried on the next pass.
            if (tomado != vm.zapSeq && url != null) {
                tomado = vm.zapSeq
                runCatching {
                    // Setting the media and playing run on the player's executor, in order with
                    // any stop queued by quiesceVout. If the executor refuses the task, execute
                    // throws and runCatching drops this zap.
                    vlcOps.execute {
                        player.media = Media(lib, Uri.parse(url)).also { it.release() }
                        player.play()
                    }
                }
                // Marked consumed even when the task could not be queued.
                vm.markZapConsumed()
            }
            // Polls every 50 ms; delay also ends the loop when the effect is cancelled.
            delay(50)
        }
    }
    val dueno = LocalLifecycleOwner.current
    DisposableEffect(dueno) {
        val obs = LifecycleEventObserver { _, ev ->
            if (ev == Lifecycle.Event.ON_STOP) {
                CajaNegra.cerrar(ctx, CajaNegra.MOTIVO_FONDO)
                DeviceInfo.logMemoria(ctx, CajaNegra.MOTIVO_FONDO)
            }
        }
        dueno.lifecycle.addObserver(obs)
        // The observer is added above, and this call's result is the cleanup for this effect.
        LifecycleObserverEffect(dueno, obs)
    }
    AndroidView(factory = { layout }, modifier = Modifier.fillMaxSize())
    if (sinSenal) Text("Sin señal: el canal quedó marcado", color = Color.White, modifier = Modifier.padding(24.dp))
}
