package cr.reycom.tvapp

import java.util.Base64

/** Lo que está al aire en un canal (null: nada) y el segundo en que esta respuesta queda vieja. */
data class EpgAhora(val titulo: String?, val revisarSec: Long)

object EpgPlan {
    // Sin programas por delante se vuelve a preguntar en unos minutos.
    private const val SIN_DATOS_SEC = 5 * 60L

    fun desde(listings: List<EpgListing>, nowSec: Long): EpgAhora {
        val ahora = listings.firstOrNull { nowSec >= it.startSec && nowSec < it.stopSec }
        if (ahora != null) return EpgAhora(titulo(ahora.title), ahora.stopSec)
        val proximo = listings.filter { it.startSec > nowSec }.minOfOrNull { it.startSec }
        return EpgAhora(null, proximo ?: (nowSec + SIN_DATOS_SEC))
    }

    private fun titulo(base64: String): String =
        runCatching { String(Base64.getDecoder().decode(base64.trim()), Charsets.UTF_8) }.getOrDefault(base64)
}
