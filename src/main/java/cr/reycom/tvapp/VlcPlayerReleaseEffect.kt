package cr.reycom.tvapp

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.ExecutorService
import org.videolan.libvlc.MediaPlayer

/**
 * Al desmontar: se desconectan el oyente y las vistas en el hilo actual,
 * y la parada y liberación del reproductor se hacen en el hilo de vlcOps.
 */
internal class VlcPlayerReleaseEffect(
    private val vlcPlayer: MediaPlayer,
    private val quiesce: (Long) -> Boolean,
    private val vlcOps: ExecutorService,
    private val ctx: Context,
) : DisposableEffectResult {
    override fun dispose() {
        // The listener goes first so no events arrive while the player is torn down.
        vlcPlayer.setEventListener(null)
        VideoQuiesce.olvidar(quiesce)
        quiesceVout(vlcPlayer, vlcOps, VideoQuiesce.PLAZO_MS)
        runCatching { vlcPlayer.detachViews() }
        runCatching {
            // Each call is caught separately, so a failing stop still lets release, the log
            // and desmontajeListo run.
            vlcOps.execute {
                runCatching { vlcPlayer.stop() }
                runCatching { vlcPlayer.release() }
                RemoteLog.log("vlc-soltado")
                CajaNegra.desmontajeListo(ctx)
            }
        }
        // Already queued tasks, including the release, still run; later submissions are rejected.
        vlcOps.shutdown()
    }
}
