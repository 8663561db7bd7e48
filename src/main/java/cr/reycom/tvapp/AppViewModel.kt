/*
 * Holds the TV app's screen and playback state as Compose-observable properties and changes it in
 * response to UI calls: login through Xtream.api, loading the channel list, opening a channel,
 * checking for updates, and storing per-device playback preferences. Credentials, channel marks,
 * favorites and options all live in one SharedPreferences file. Property initializers read that
 * file at construction, and each setter writes back to it, so a relaunch resumes with the same
 * login and settings. Every path that starts playback (direct, relative zap, typed number, deep
 * link, transport toggle) ends in openAt, which sets currentUrl and moves to the Player screen.
 * Network and disk work runs in viewModelScope on Dispatchers.IO.
 */
package cr.reycom.tvapp

import android.app.Application
import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Declared first because the initializers below read from it; Kotlin runs property
     * initializers and init blocks in textual order.
     */
    private val prefs = app.getSharedPreferences("reycomtv_login", Context.MODE_PRIVATE)

    /**
     * Starts on Login; connect, cargarLab, openAt, toChannels and logout are the only places that
     * change it.
     */
    var screen by mutableStateOf(Screen.Login)
        private set

    // Server fijo: el usuario no lo escribe.
    val host = "iptv.example"
    val port = "25461"
    /**
     * Restored from the saved login, or empty when nothing is stored; they are written back only
     * by saveLogin after a successful connect.
     */
    var user by mutableStateOf(prefs.getString("user", "") ?: "")
    var pass by mutableStateOf(prefs.getString("pass", "") ?: "")

    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    var streams by mutableStateOf<List<LiveStream>>(emptyList())
        private set
    var query by mutableStateOf("")

    /**
     * Digits typed so far, at most four; cleared when pushDigit's timer fires.
     */
    var numberEntry by mutableStateOf("")
        private set
    /**
     * Index into streams of the playing channel; -1 until a channel is opened. openAt sets
     * currentUrl and currentName together with it.
     */
    var currentIndex by mutableStateOf(-1)
        private set
    var currentUrl by mutableStateOf<String?>(null)
        private set
    var currentName by mutableStateOf("")
        private set

    /**
     * This block runs before vlcChannels is initialized further down, so an expired set cleared
     * here is what vlcChannels later loads as empty.
     */
    init {
        // Las marcas de canales que van por VLC caducan al cambiar de versión
        // o pasados 7 días.
        caducarMarcasVlc()
        // El login es persistente: con credenciales guardadas se entra directo
        // a la lista.
        if (user.isNotBlank() && pass.isNotBlank()) connect()
        // Al abrir busca actualización en segundo plano; si hay, queda en
        // updateAvailable.
        checkForUpdatesSilently()
    }

    /**
     * Example: stored vc is 12, the build is 13, and 5 channels are marked, so the set is emptied
     * and restamped. With no marks saved but a new version, only the version and time are stamped,
     * which restarts the 7-day window from this launch. When no timestamp was ever saved, cuando
     * is 0 and vencidas is true, but clearing still needs saved marks.
     */
    private fun caducarMarcasVlc() {
        val vc = prefs.getInt("vlc_marks_vc", -1)
        val cuando = prefs.getLong("vlc_marks_ts", 0L)
        // 7 days is 604,800,000 ms.
        val dias7 = 7L * 24 * 60 * 60 * 1000
        val vencidas = System.currentTimeMillis() - cuando > dias7
        val guardadas = prefs.getStringSet("vlc_channels", emptySet())?.size ?: 0
        if (guardadas > 0 && (vc != BuildConfig.VERSION_CODE || vencidas)) {
            RemoteLog.log("vlc-marcas caducadas ($guardadas canales; vc=$vc, vencidas=$vencidas)")
            prefs.edit()
                .putStringSet("vlc_channels", emptySet())
                .putInt("vlc_marks_vc", BuildConfig.VERSION_CODE)
                .putLong("vlc_marks_ts", System.currentTimeMillis())
                .apply()
        } else if (vc != BuildConfig.VERSION_CODE) {
            prefs.edit()
                .putInt("vlc_marks_vc", BuildConfig.VERSION_CODE)
                .putLong("vlc_marks_ts", System.currentTimeMillis())
                .apply()
        }
    }

    // LAB de transporte: arranca en multicast; se puede alternar con unicast
    // para comparar.
    var labMulticast by mutableStateOf(true)
        private set

    fun toggleLabTransporte() {
        labMulticast = !labMulticast
        RemoteLog.log("LAB transporte=" + if (labMulticast) "multicast" else "unicast")
        // Reabrir el mismo canal con el transporte nuevo.
        if (currentIndex >= 0) openAt(currentIndex)
    }

    /** Carga la lista del lab y la muestra en la grilla de canales. */
    fun cargarLab() {
        error = null
        loading = true
        // loading is cleared on both success and failure, but the screen only switches after the
        // list loads.
        viewModelScope.launch {
            try {
                val lista = withContext(Dispatchers.IO) { loadLabStreams(getApplication<Application>()) }
                streams = lista
                screen = Screen.Channels
            } catch (e: Exception) {
                error = "No se pudo leer la lista del lab: ${e.message ?: e}"
            }
            loading = false
        }
    }

    /**
     * Scheme, trimmed host and port, and a trailing slash; every Xtream call and stream URL is
     * built from this.
     */
    private fun baseUrl(): String = "http://${host.trim()}:${port.trim()}/"

    private fun saveLogin() {
        prefs.edit()
            .putString("user", user.trim())
            .putString("pass", pass.trim())
            .apply()
    }

    /**
     * Logs in, fetches the live streams, and only then saves the credentials, so a failed attempt
     * never overwrites the stored login.
     */
    fun connect() {
        error = null
        loading = true
        viewModelScope.launch {
            try {
                val api = Xtream.api(baseUrl())
                val info = api.login(user.trim(), pass.trim())
                // Any auth value other than 1, including a missing userInfo, counts as rejected.
                if (info.userInfo?.auth != 1) {
                    error = "Login rechazado (auth=${info.userInfo?.auth}, status=${info.userInfo?.status})"
                    // return@launch skips the loading = false at the end, so it is cleared here.
                    loading = false
                    return@launch
                }
                streams = api.liveStreams(user.trim(), pass.trim())
                saveLogin()
                Binding.checkInStub(getApplication<Application>(), user.trim())
                screen = Screen.Channels
                // Un deep-link que llegó ANTES del login arranca ahora.
                consumePendingOpen()
            } catch (e: Exception) {
                error = e.message ?: e.toString()
            }
            loading = false
        }
    }

    /**
     * A deep-link target stored by requestOpen until streams is non-empty; both fields are null
     * when nothing is pending.
     */
    private var pendingOpenId: Int? = null
    private var pendingOpenName: String? = null

    /** Sello del último zap (elapsedRealtime). */
    var zapStartMs = 0L
        private set
    var zapSeq = 0
        private set

    // false mientras el zap recién abierto no fue atendido por el player.
    @Volatile
    var zapConsumed = true
        private set

    fun markZapConsumed() {
        zapConsumed = true
    }

    private var zapJob: Job? = null
    // Espera tras el último salto relativo antes de abrir el canal elegido.
    private val zapFrenoMs = 450L
    /**
     * Channel index a pending relative zap will open; -1 means no zap is pending.
     */
    private var zapDestino = -1

    /**
     * Text in the form "number · name" shown while a relative zap waits; empty otherwise.
     */
    var zapPreview by mutableStateOf("")
        private set

    fun openAt(i: Int) {
        // Out-of-range indexes, including -1 from a failed indexOf, are ignored without an error.
        if (i < 0 || i >= streams.size) return
        val s = streams[i]
        val url = Xtream.streamUrl(baseUrl(), user.trim(), pass.trim(), s.streamId, labMulticast)
        // Without a URL for the current transport, the error is shown and the channel already
        // playing is left untouched.
        if (url.isNullOrBlank()) {
            error = "El canal '${s.name}' no tiene dirección " +
                (if (labMulticast) "multicast" else "unicast") +
                " en la lista del lab. Probá ↻ Recargar."
            RemoteLog.log("LAB sin ruta para streamId=${s.streamId} multicast=$labMulticast")
            return
        }
        VideoQuiesce.parar()
        // Cancels any pending relative zap so its timer cannot open a different channel after this
        // one.
        zapJob?.cancel()
        zapJob = null
        zapDestino = -1
        zapPreview = ""
        zapStartMs = SystemClock.elapsedRealtime()
        zapSeq++
        zapConsumed = false
        currentIndex = i
        currentUrl = url
        currentName = s.name
        RemoteLog.log("zap#$zapSeq streamId=${s.streamId} '${s.name}'")
        CajaNegra.reproduciendo(getApplication<Application>(), "streamId=${s.streamId} '${s.name}'")
        screen = Screen.Player
    }

    /**
     * indexOf uses equality; a stream not in the list gives -1, which openAt ignores.
     */
    fun open(stream: LiveStream) {
        openAt(streams.indexOf(stream))
    }

    /** Deep-link: si la lista todavía no llegó, queda pendiente hasta el login. */
    fun requestOpen(byId: Int?, byName: String?) {
        pendingOpenId = byId
        pendingOpenName = byName
        if (streams.isNotEmpty()) consumePendingOpen()
    }

    private fun consumePendingOpen() {
        val id = pendingOpenId
        val name = pendingOpenName
        // Cleared before opening so each request is used at most once.
        pendingOpenId = null
        pendingOpenName = null
        if (id == null && name.isNullOrBlank()) return
        val idx = resolveChannelIndex(streams, id, name)
        if (idx >= 0) {
            openAt(idx)
        } else {
            RemoteLog.log("deep-link SIN match id=$id name=$name (streams=${streams.size})")
        }
    }

    // Los saltos relativos se acumulan en zapDestino y solo se abre el canal
    // cuando pasan zapFrenoMs sin otro salto.
    private fun zapRelativo(delta: Int) {
        if (streams.isEmpty()) return
        val base = if (zapDestino >= 0) zapDestino else currentIndex
        val destino = (base + delta).coerceIn(0, streams.size - 1)
        zapDestino = destino
        zapPreview = "${destino + 1} · ${streams[destino].name}"
        zapJob?.cancel()
        zapJob = viewModelScope.launch {
            delay(zapFrenoMs)
            val elegido = zapDestino
            zapDestino = -1
            zapPreview = ""
            zapJob = null
            // A next() followed by prev() returns to the current index, so nothing is reopened.
            if (elegido >= 0 && elegido != currentIndex) openAt(elegido)
        }
    }

    fun cancelarZapPendiente() {
        zapJob?.cancel()
        zapJob = null
        zapDestino = -1
        zapPreview = ""
    }

    fun next() {
        zapRelativo(1)
    }

    fun prev() {
        zapRelativo(-1)
    }

    private var numberJob: Job? = null

    // Número de canal por dígitos: se abre 2 s después del último dígito.
    fun pushDigit(d: Int) {
        numberEntry = (numberEntry + d).take(4)
        numberJob?.cancel()
        numberJob = viewModelScope.launch {
            delay(2000L)
            val n = numberEntry.toIntOrNull()
            numberEntry = ""
            if (n != null && n in 1..streams.size) openAt(n - 1)
        }
    }

    /**
     * Stops any pending zap and closes playback before showing the list, with the search cleared.
     */
    fun toChannels() {
        cancelarZapPendiente()
        VideoQuiesce.parar()
        CajaNegra.cerrar(getApplication<Application>(), CajaNegra.MOTIVO_LISTA)
        query = ""
        screen = Screen.Channels
    }

    fun logout() {
        // Sin credenciales guardadas, el próximo arranque no vuelve a entrar solo.
        prefs.edit().remove("user").remove("pass").apply()
        screen = Screen.Login
    }

    var updateStatus by mutableStateOf("")
        private set
    var updateAvailable by mutableStateOf<Updater.Info?>(null)
        private set

    /**
     * Failures are swallowed, and a null result leaves updateAvailable as it was.
     */
    fun checkForUpdatesSilently() {
        viewModelScope.launch {
            val info = try {
                withContext(Dispatchers.IO) { Updater.check(getApplication<Application>()) }
            } catch (e: Exception) {
                null
            }
            if (info != null) updateAvailable = info
        }
    }

    fun installAvailableUpdate() {
        val info = updateAvailable ?: return
        val ctx = getApplication<Application>()
        // Cleared before launching, so a second call during the download returns early.
        updateAvailable = null
        viewModelScope.launch {
            updateStatus = "Descargando v${info.versionName}…"
            try {
                withContext(Dispatchers.IO) { Updater.downloadAndInstall(ctx, info) }
                updateStatus = "Instalando v${info.versionName} — confirmá en pantalla"
            } catch (e: Exception) {
                updateStatus = "Error al actualizar: ${e.message}"
            }
        }
    }

    fun dismissAvailableUpdate() {
        updateAvailable = null
    }

    /**
     * Unlike the silent check, this always reports progress or the outcome through updateStatus.
     */
    fun updateNow() {
        val ctx = getApplication<Application>()
        viewModelScope.launch {
            updateStatus = "Buscando actualización…"
            try {
                val info = withContext(Dispatchers.IO) { Updater.check(ctx) }
                if (info == null) {
                    updateStatus = "Ya estás en la última versión ✓"
                    return@launch
                }
                updateStatus = "Descargando v${info.versionName}…"
                withContext(Dispatchers.IO) { Updater.downloadAndInstall(ctx, info) }
                updateStatus = "Instalando v${info.versionName} — confirmá en pantalla"
            } catch (e: Exception) {
                updateStatus = "Error al actualizar: ${e.message}"
            }
        }
    }

    // Canales que necesitan decodificación por software.
    private val swChannels: MutableSet<Int> =
        prefs.getStringSet("sw_channels", emptySet())!!.mapNotNull { it.toIntOrNull() }.toMutableSet()
    var deviceDefaultSw = prefs.getBoolean("device_default_sw", false)
        private set
    // Con tantos canales marcados, el aparato pasa a SW por defecto.
    private val deviceSwThreshold = 3

    fun needsSw(streamId: Int): Boolean = deviceDefaultSw || swChannels.contains(streamId)

    /**
     * A duplicate id returns early. Example: the third distinct channel reaches deviceSwThreshold,
     * which sets deviceDefaultSw for good, since nothing here ever clears it.
     */
    fun markSw(streamId: Int) {
        if (!swChannels.add(streamId)) return
        prefs.edit().putStringSet("sw_channels", swChannels.map { it.toString() }.toSet()).apply()
        if (!deviceDefaultSw && swChannels.size >= deviceSwThreshold) {
            deviceDefaultSw = true
            prefs.edit().putBoolean("device_default_sw", true).apply()
            RemoteLog.log("DEVICE-DEFAULT-SW: ${swChannels.size} canales trabaron el HW → este aparato arranca en SW por defecto")
        }
    }

    /**
     * Replaced with a new set on each change rather than mutated, so Compose sees the new value.
     */
    var favorites by mutableStateOf(
        prefs.getStringSet("favorites", emptySet())!!.mapNotNull { it.toIntOrNull() }.toSet()
    )
        private set
    /**
     * Restored only if the filter was on and the saved favorites are non-empty.
     */
    var showFavoritesOnly by mutableStateOf(
        prefs.getBoolean("solo_favoritos", false) &&
            prefs.getStringSet("favorites", emptySet())?.isNotEmpty() == true
    )
        private set

    /** Devuelve false si no hay favoritos para filtrar. */
    fun toggleFavoritesFilter(): Boolean {
        if (!showFavoritesOnly) {
            if (favorites.isEmpty()) return false
            val q = query.trim()
            val hayAlguno = streams.any {
                favorites.contains(it.streamId) && (q.isEmpty() || it.name.contains(q, ignoreCase = true))
            }
            // Si la búsqueda actual dejaría la lista vacía, se limpia.
            if (!hayAlguno) query = ""
        }
        showFavoritesOnly = !showFavoritesOnly
        prefs.edit().putBoolean("solo_favoritos", showFavoritesOnly).apply()
        return true
    }

    fun isFavorite(streamId: Int): Boolean = favorites.contains(streamId)

    fun toggleFavorite(streamId: Int) {
        // Negative ids are ignored. Removing the last favorite also turns the filter off, so the
        // list cannot end up empty because of the filter.
        if (streamId < 0) return
        favorites = if (favorites.contains(streamId)) favorites - streamId else favorites + streamId
        prefs.edit().putStringSet("favorites", favorites.map { it.toString() }.toSet()).apply()
        if (favorites.isEmpty() && showFavoritesOnly) {
            showFavoritesOnly = false
            prefs.edit().putBoolean("solo_favoritos", false).apply()
        }
    }

    /**
     * Loaded once; markDead only adds, and no method here removes entries.
     */
    private val deadChannels: MutableSet<Int> =
        prefs.getStringSet("dead_channels", emptySet())!!.mapNotNull { it.toIntOrNull() }.toMutableSet()

    fun isDead(streamId: Int): Boolean = deadChannels.contains(streamId)

    fun markDead(streamId: Int) {
        if (streamId >= 0 && deadChannels.add(streamId)) {
            prefs.edit().putStringSet("dead_channels", deadChannels.map { it.toString() }.toSet()).apply()
        }
    }

    private val vlcChannels: MutableSet<Int> =
        prefs.getStringSet("vlc_channels", emptySet())!!.mapNotNull { it.toIntOrNull() }.toMutableSet()

    fun needsVlc(streamId: Int): Boolean = vlcChannels.contains(streamId)

    /**
     * commit writes synchronously. Each new mark also restamps vlc_marks_ts, so the 7-day expiry
     * counts from the latest mark.
     */
    fun markVlc(streamId: Int) {
        if (streamId >= 0 && vlcChannels.add(streamId)) {
            prefs.edit().putStringSet("vlc_channels", vlcChannels.map { it.toString() }.toSet())
                .putLong("vlc_marks_ts", System.currentTimeMillis()).commit()
        }
    }

    /**
     * Leaves the timestamp untouched.
     */
    fun unmarkVlc(streamId: Int) {
        if (vlcChannels.remove(streamId)) {
            prefs.edit().putStringSet("vlc_channels", vlcChannels.map { it.toString() }.toSet()).commit()
        }
    }

    /**
     * 0, 1 and 2 map to Ajustar, Llenar and Estirar; any other stored value displays as Ajustar.
     */
    var scaleMode by mutableStateOf(prefs.getInt("scale_mode", 0))
        private set

    fun cycleScaleMode() {
        scaleMode = (scaleMode + 1) % 3
        prefs.edit().putInt("scale_mode", scaleMode).apply()
        RemoteLog.log("scale-mode=${scaleModeName()}")
    }

    fun scaleModeName(mode: Int = scaleMode): String = when (mode) {
        1 -> "Llenar"
        2 -> "Estirar"
        else -> "Ajustar"
    }

    // El modo efectivo es el mayor entre el elegido y el techo automático.
    var deinterlaceMode by mutableStateOf(
        maxOf(prefs.getInt("deinterlace_mode", 0), prefs.getInt("vlc_techo_auto", 0))
    )
        private set

    /**
     * Removes the automatic ceiling so the manual choice alone applies from then on; stepping from
     * 2 wraps back to 0 (Máximo).
     */
    fun cycleDeinterlace() {
        VideoQuiesce.parar()
        deinterlaceMode = (deinterlaceMode + 1) % 3
        prefs.edit().putInt("deinterlace_mode", deinterlaceMode).remove("vlc_techo_auto").apply()
        RemoteLog.log("suavizado=${deinterlaceName()} (${deinterlaceVlcMode()}) · techo borrado")
    }

    /** Baja un escalón el suavizado y lo recuerda como techo del aparato.
     *  Devuelve false si ya estaba en el mínimo. */
    fun bajarSuavizadoAuto(): Boolean {
        if (deinterlaceMode >= 2) return false
        VideoQuiesce.parar()
        deinterlaceMode = deinterlaceMode + 1
        prefs.edit().putInt("vlc_techo_auto", deinterlaceMode).apply()
        RemoteLog.log("suavizado-AUTO -> ${deinterlaceName()} (${deinterlaceVlcMode()}) · techo del aparato, recordado")
        return true
    }

    fun deinterlaceName(mode: Int = deinterlaceMode): String = when (mode) {
        1 -> "Medio"
        2 -> "Mínimo"
        else -> "Máximo"
    }

    fun deinterlaceVlcMode(mode: Int = deinterlaceMode): String = when (mode) {
        1 -> "yadif"
        2 -> "blend"
        else -> "yadif2x"
    }

    /**
     * 0 means Auto; other values are a fixed thread count.
     */
    var hilosDecode by mutableStateOf(prefs.getInt("vlc_hilos", 0))
        private set

    // Ciclo Auto → 2 → 1 → Auto.
    fun cycleHilos() {
        VideoQuiesce.parar()
        // Any value other than 0 or 2, such as 1, wraps back to Auto.
        hilosDecode = when (hilosDecode) {
            0 -> 2
            2 -> 1
            else -> 0
        }
        prefs.edit().putInt("vlc_hilos", hilosDecode).apply()
        RemoteLog.log("hilos-decode=${hilosNombre()}")
    }

    fun hilosNombre(v: Int = hilosDecode): String = if (v == 0) "Auto" else v.toString()

    var tunneling by mutableStateOf(prefs.getBoolean("exo_tunneling2", false))
        private set

    fun toggleTunneling() {
        tunneling = !tunneling
        prefs.edit().putBoolean("exo_tunneling2", tunneling).apply()
        RemoteLog.log("tunneling=$tunneling")
    }

    /**
     * Replaced as a whole map on each result so Compose notices the change.
     */
    var epg by mutableStateOf<Map<Int, EpgAhora>>(emptyMap())
        private set
    // Canales con un pedido de EPG en curso.
    private val epgPidiendo = mutableSetOf<Int>()

    fun pedirEpg(streamId: Int) {
        if (streamId < 0) return
        val nowSec = System.currentTimeMillis() / 1000
        val cached = epg[streamId]
        // A cached entry is reused until revisarSec, in epoch seconds, has passed.
        if (cached != null && nowSec < cached.revisarSec) return
        if (!epgPidiendo.add(streamId)) return
        viewModelScope.launch {
            try {
                val r = withContext(Dispatchers.IO) {
                    Xtream.api(baseUrl()).shortEpg(user.trim(), pass.trim(), streamId)
                }
                epg = epg + (streamId to EpgPlan.desde(r.listings, System.currentTimeMillis() / 1000))
            } catch (e: Exception) {
                // Sin EPG por ahora; se vuelve a pedir en el próximo intento.
            } finally {
                // Removed in finally so a failed request can be retried on the next call.
                epgPidiendo.remove(streamId)
            }
        }
    }

    /** streamId del canal que se está viendo; -1 si no hay ninguno. */
    fun getCurrentStreamId(): Int =
        if (currentIndex >= 0 && currentIndex < streams.size)
            streams[currentIndex].streamId else -1
}
