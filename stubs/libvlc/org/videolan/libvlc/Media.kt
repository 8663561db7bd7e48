// Stand-in de LibVLC (org.videolan.libvlc): el medio es sólo su dirección.
package org.videolan.libvlc

import android.net.Uri

class Media(val libVLC: LibVLC, val uri: Uri) {
    fun release() {}
}
