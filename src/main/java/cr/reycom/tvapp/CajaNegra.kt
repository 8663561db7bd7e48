package cr.reycom.tvapp

import android.content.Context
import android.content.SharedPreferences
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.os.Build

/**
 * Caja negra: guarda el contexto del video en curso para que el próximo
 * arranque sepa si la sesión anterior quedó abierta (el proceso murió solo).
 *
 * Usa commit() (síncrono) para que el dato quede escrito aunque el proceso
 * muera enseguida.
 *
 * Fase: mientras el video ESTÁ ACTIVO la fase es "reproduciendo"; mientras se
 * suelta el video es "desmontaje". Así, si el proceso muere, el próximo
 * arranque sabe DÓNDE murió.
 */
object CajaNegra {

    private const val PREFS = "reycomtv_caja_negra"
    private const val K_ABIERTA = "sesion_abierta"
    private const val K_CONTEXTO = "contexto"
    private const val K_FASE = "fase"

    private const val FASE_VIVA = "reproduciendo"
    private const val FASE_DESMONTAJE = "desmontaje"

    const val MOTIVO_FONDO = "fondo"
    const val MOTIVO_LISTA = "lista"

    private val contexto = LinkedHashMap<String, String>()
    private var fase = FASE_VIVA

    /**
     * Marca la sesión como "usó VLC". Si hay una sesión en curso, guarda de
     * una vez.
     */
    fun marcarVlcUsado(ctx: Context) {
        // Nothing here resets vlcUsado, so once set it stays "si" in every later save of this
        // process.
        if (vlcUsado) return
        vlcUsado = true
        // Only rewrites while a video is running; otherwise the flag is written on the next save.
        if (contexto.isNotEmpty()) guardar(ctx) // actualiza el texto grabado
    }

    private var vlcUsado = false

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Arranque: si la sesión anterior quedó abierta, el proceso murió solo. */
    fun revisarMuertePrevia(ctx: Context) {
        val p = prefs(ctx)
        if (!p.getBoolean(K_ABIERTA, false)) return
        val previo = p.getString(K_CONTEXTO, "") ?: ""
        val fase = p.getString(K_FASE, FASE_VIVA) ?: FASE_VIVA
        // The open flag is cleared before logging, so a crash while reporting does not make the
        // next start report the same death again.
        p.edit().putBoolean(K_ABIERTA, false).commit()
        if (fase == FASE_DESMONTAJE) {
            // Murió SOLTANDO el video, no reproduciendo.
            RemoteLog.log("app-MUERTE-DESMONTAJE la sesion anterior murio SOLTANDO el video → $previo")
        } else {
            RemoteLog.log("app-MUERTE-NATIVA la sesion anterior murio reproduciendo → $previo")
        }
    }

    /** El lector ARRANCÓ un video. */
    fun reproduciendo(ctx: Context, canal: String) {
        contexto.clear()
        fase = FASE_VIVA
        contexto["canal"] = canal
        guardar(ctx)
    }

    /** Anota un dato sobre la sesión viva. Ignora si no hay video. */
    fun anotar(ctx: Context, clave: String, valor: String) {
        // An empty context means no video was started, because reproduciendo always writes
        // "canal".
        if (contexto.isEmpty()) return
        contexto[clave] = valor
        guardar(ctx)
    }

    /**
     * Cierre limpio. Si hay video y el motivo no es pasar a fondo, deja
     * escrita la fase DESMONTAJE: si el proceso muere mientras suelta el
     * video, el próximo arranque detecta "murió soltando el video".
     */
    fun cerrar(ctx: Context, motivo: String) {
        val habiaVideo = contexto.isNotEmpty()
        RemoteLog.log(
            "app-cierre-limpio motivo=$motivo" +
                if (habiaVideo) " (soltando video)" else ""
        )
        // App a fondo o sin video que soltar → cerrar limpio de una vez.
        if (motivo == MOTIVO_FONDO || !habiaVideo) {
            contexto.clear()
            fase = FASE_VIVA
            prefs(ctx).edit().putBoolean(K_ABIERTA, false).commit()
            return
        }
        // K_ABIERTA stays true. If the process dies before desmontajeListo, the next start sees
        // phase desmontaje.
        fase = FASE_DESMONTAJE
        guardar(ctx)
    }

    /**
     * El video ya se soltó con éxito: la sesión cerró de verdad.
     * Si el proceso MURIÓ durante la liberación, esta línea nunca se ejecuta
     * y el siguiente arranque reporta la muerte en desmontaje.
     */
    fun desmontajeListo(ctx: Context) {
        val p = prefs(ctx)
        if (!p.getBoolean(K_ABIERTA, false)) return
        // Only acts after cerrar wrote desmontaje. If a new video started meanwhile, the phase is
        // back to reproduciendo and the new session stays open.
        if (p.getString(K_FASE, FASE_VIVA) != FASE_DESMONTAJE) return
        // Sesión cerrada de verdad → cerrar la sesión guardada.
        contexto.clear()
        fase = FASE_VIVA
        p.edit().putBoolean(K_ABIERTA, false).commit()
    }

    private fun guardar(ctx: Context) {
        // Entries keep insertion order. For example, canal=5 with VLC used is saved as "canal=5
        // vlcUsado=si".
        val texto = contexto.entries.joinToString(" ") { "${it.key}=${it.value}" }
        val v = if (vlcUsado) "si" else "no"
        prefs(ctx).edit()
            .putBoolean(K_ABIERTA, true)
            .putString(K_CONTEXTO, "$texto vlcUsado=$v")
            .putString(K_FASE, fase)
            .commit()
    }

    /**
     * Loguea los decodificadores AVC del aparato, con su tipo (hw/sw) y la
     * resolución máxima que soportan.
     */
    fun logDecodificadores() {
        // Any failure while listing ends up in the logged text instead of being thrown.
        val lista = runCatching {
            MediaCodecList(MediaCodecList.REGULAR_CODECS)
                .codecInfos
                .filter { !it.isEncoder && it.supportedTypes.any { t -> t.equals("video/avc", true) } }
                .joinToString(" | ") { ci ->
                    val vc: MediaCodecInfo.VideoCapabilities? =
                        runCatching { ci.getCapabilitiesForType("video/avc").videoCapabilities }
                            .getOrNull()
                    // If one codec's capabilities fail, it shows "?" and the rest are still
                    // listed.
                    val max = if (vc != null) {
                        "${vc.supportedWidths.upper}x${vc.supportedHeights.upper}"
                    } else "?"
                    val hw = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (ci.isHardwareAccelerated) "hw" else "sw"
                    } else {
                        // Pre-Q: por prefijo del nombre del códec (heurística).
                        val n = ci.name.lowercase()
                        // The trailing "?" marks a type guessed from the name rather than reported
                        // by the system.
                        if (n.startsWith("omx.google.") || n.startsWith("c2.android.")) "sw?"
                        else "hw?"
                    }
                    "${ci.name}($hw,max=${max})"
                }
        }.getOrElse { "no se pudo consultar: $it" }
        RemoteLog.log("decodificadores-avc $lista")
    }
}
