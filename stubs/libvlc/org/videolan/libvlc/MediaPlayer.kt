// Stand-in de LibVLC (org.videolan.libvlc): un reproductor que no decodifica. Guarda medio,
// escala y estado, y avisa en el hilo principal Playing tras play (EncounteredError sin medio) y Stopped tras stop.
package org.videolan.libvlc

import android.os.Handler
import android.os.Looper
import org.videolan.libvlc.util.VLCVideoLayout

class MediaPlayer(libVLC: LibVLC) {

    class Event(val type: Int) {
        companion object {
            const val Playing = 0x104
            const val Stopped = 0x106
            const val EncounteredError = 0x10a
        }
    }

    fun interface EventListener {
        fun onEvent(event: Event)
    }

    enum class ScaleType { SURFACE_BEST_FIT, SURFACE_FIT_SCREEN, SURFACE_FILL }

    var media: Media? = null
    var videoScale = ScaleType.SURFACE_BEST_FIT
    private var isPlaying = false
    private var listener: EventListener? = null

    fun setEventListener(l: EventListener?) {
        listener = l
    }

    fun attachViews(layout: VLCVideoLayout, dm: Any?, subtitles: Boolean, textureView: Boolean) {}

    fun detachViews() {}

    fun play() {
        isPlaying = media != null
        avisar(if (isPlaying) Event.Playing else Event.EncounteredError)
    }

    fun stop() {
        if (!isPlaying) return
        isPlaying = false
        avisar(Event.Stopped)
    }

    fun release() = stop()

    private fun avisar(tipo: Int) {
        Handler(Looper.getMainLooper()).post { listener?.onEvent(Event(tipo)) }
    }
}
