// Stand-in de LibVLC (org.videolan.libvlc): un medio que no abre ni guarda nada.
package org.videolan.libvlc

import android.net.Uri

class Media(libVLC: LibVLC, uri: Uri) {
    fun release() {}
}
