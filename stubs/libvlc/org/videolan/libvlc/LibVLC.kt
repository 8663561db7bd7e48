// Stand-in de LibVLC (org.videolan.libvlc) para correr bajo Robolectric: el video nativo no corre
// en una JVM. No decodifica nada: guarda lo que se le pide y manda los eventos que siguen de cada llamada.
package org.videolan.libvlc

import android.content.Context

class LibVLC(context: Context, val options: List<String>) {
    fun release() {}
}
