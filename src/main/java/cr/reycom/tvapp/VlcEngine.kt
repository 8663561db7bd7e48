package cr.reycom.tvapp

import android.content.Context
import org.videolan.libvlc.LibVLC

/**
 * Singleton de LibVLC: se reutiliza mientras no cambien las opciones
 * pedidas; si cambian, se libera el anterior y se crea uno nuevo.
 */
object VlcEngine {
    @Volatile private var lib: LibVLC? = null

    @Volatile private var modo: String = ""

    @Synchronized
    fun get(
        ctx: Context,
        deinterlaceMode: String = "yadif2x",
        hilos: Int = 0,
    ): LibVLC {
        // Hilos en la firma: si no, volver a "Auto" deja el viejo en vivo.
        val firma = "$deinterlaceMode/$hilos"
        // A different signature releases the old instance first; a failing release is ignored so a
        // new one is still built.
        lib?.let { vigente ->
            if (modo == firma) return vigente
            runCatching { vigente.release() }
        }
        val opciones = arrayListOf(
            "--deinterlace=1",
            "--deinterlace-mode=$deinterlaceMode",
            "--avcodec-hw=none",
            "--no-snapshot-preview",
        )
        // Sólo se fija el número de hilos del decodificador si se pidió uno
        if (hilos > 0) opciones.add("--avcodec-threads=$hilos")
        // Defaults give signature "yadif2x/0" and no --avcodec-threads option; applicationContext
        // keeps the engine from holding an Activity.
        return LibVLC(ctx.applicationContext, opciones).also {
            RemoteLog.log("vlc-libvlc-creado (singleton, $deinterlaceMode, hilos=${if (hilos == 0) "auto" else hilos})")
            lib = it
            modo = firma
        }
    }
}
