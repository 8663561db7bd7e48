// Stand-in de LibVLC (org.videolan.libvlc.util): la vista donde VLC dibujaría el video; aquí queda negra.
package org.videolan.libvlc.util

import android.content.Context
import android.graphics.Color
import android.widget.FrameLayout

class VLCVideoLayout(context: Context) : FrameLayout(context) {
    init {
        setBackgroundColor(Color.BLACK)
    }
}
