package cr.reycom.tvapp

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Debug

/**
 * Observación para diagnosticar crashes: ficha del aparato y fotos de
 * memoria enviadas por el logger remoto. Cualquier error al consultarlas se
 * ignora.
 */
object DeviceInfo {

    private fun am(ctx: Context) =
        ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

    /** Ficha del aparato: para interpretar los patrones. */
    fun logFicha(ctx: Context) {
        // Any failure, including one from the log call, is swallowed.
        runCatching {
            val am = am(ctx)
            val mi = ActivityManager.MemoryInfo()
            am.getMemoryInfo(mi)
            // shr 20 turns bytes into MB, rounding down. For example, 3221225472 bytes gives
            // 3072MB.
            RemoteLog.log(
                "aparato ${Build.MANUFACTURER}/${Build.MODEL} device=${Build.DEVICE} " +
                "board=${Build.BOARD} android=${Build.VERSION.RELEASE}/sdk${Build.VERSION.SDK_INT} " +
                "abis=${Build.SUPPORTED_ABIS.joinToString("|")} " +
                "ram=${mi.totalMem shr 20}MB heapApp=${am.memoryClass}MB " +
                "heapGrande=${am.largeMemoryClass}MB lowRam=${am.isLowRamDevice} " +
                "tv=${isTelevision(ctx)}"
            )
        }
    }

    /** Foto de memoria con el motivo dado. */
    fun logMemoria(ctx: Context, motivo: String) {
        runCatching {
            val mi = ActivityManager.MemoryInfo()
            am(ctx).getMemoryInfo(mi)
            val rt = Runtime.getRuntime()
            // Debug.getPss() is in KB, hence shr 10. The java figure is heap in use (total minus
            // free) over the maximum.
            RemoteLog.log(
                "mem $motivo libre=${mi.availMem shr 20}MB umbral=${mi.threshold shr 20}MB " +
                "baja=${mi.lowMemory} " +
                "java=${(rt.totalMemory() - rt.freeMemory()) shr 20}/${rt.maxMemory() shr 20}MB " +
                "nativo=${Debug.getNativeHeapAllocatedSize() shr 20}MB " +
                "pss=${Debug.getPss() shr 10}MB"
            )
        }
    }
}
