package cr.reycom.tvapp

import android.content.Context
import java.util.concurrent.TimeUnit
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

@Serializable
data class LiveStream(
    @SerialName("stream_id") val streamId: Int,
    val name: String = "",
)

/** Respuesta del login: los datos de la cuenta. */
@Serializable
data class LoginResponse(@SerialName("user_info") val userInfo: UserInfo? = null)

/** Un programa de la EPG corta; el título viene en base64, como manda el protocolo. */
@Serializable
data class EpgListing(
    val title: String = "",
    @SerialName("start_timestamp") val startSec: Long = 0,
    @SerialName("stop_timestamp") val stopSec: Long = 0,
)

@Serializable
data class ShortEpg(@SerialName("epg_listings") val listings: List<EpgListing> = emptyList())

/** API Xtream (`player_api.php`). */
interface XtreamApi {
    @GET("player_api.php")
    suspend fun login(@Query("username") user: String, @Query("password") pass: String): LoginResponse

    @GET("player_api.php?action=get_live_streams")
    suspend fun liveStreams(@Query("username") user: String, @Query("password") pass: String): List<LiveStream>

    @GET("player_api.php?action=get_short_epg")
    suspend fun shortEpg(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("stream_id") streamId: Int,
    ): ShortEpg
}

object Xtream {
    internal val json = Json { ignoreUnknownKeys = true }

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** Direcciones de los canales del lab: streamId → (multicast, unicast). Las deja loadLabStreams. */
    @Volatile var lab: Map<Int, Pair<String?, String?>> = emptyMap()

    fun api(baseUrl: String): XtreamApi = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(XtreamApi::class.java)

    /** Dirección en vivo del canal. Un canal del lab da la del transporte pedido, o null si no la tiene. */
    fun streamUrl(baseUrl: String, user: String, pass: String, streamId: Int, multicast: Boolean): String? {
        val rutas = lab[streamId] ?: return "${baseUrl}live/$user/$pass/$streamId.ts"
        return if (multicast) rutas.first else rutas.second
    }
}

@Serializable
private class CanalLab(
    @SerialName("stream_id") val streamId: Int,
    val name: String,
    val multicast: String? = null,
    val unicast: String? = null,
)

/** Lee la lista del lab (assets/lab.json) y deja sus direcciones donde Xtream.streamUrl las busca. */
fun loadLabStreams(ctx: Context): List<LiveStream> {
    val texto = ctx.assets.open("lab.json").use { it.readBytes().decodeToString() }
    val canales = Xtream.json.decodeFromString<List<CanalLab>>(texto)
    Xtream.lab = canales.associate { it.streamId to (it.multicast to it.unicast) }
    return canales.map { LiveStream(it.streamId, it.name) }
}

/** Índice del canal con ese streamId; si no, el del nombre (sin mayúsculas ni espacios de más); si no, -1. */
fun resolveChannelIndex(streams: List<LiveStream>, id: Int?, name: String?): Int {
    val porId = if (id != null) streams.indexOfFirst { it.streamId == id } else -1
    if (porId >= 0 || name.isNullOrBlank()) return porId
    return streams.indexOfFirst { it.name.trim().equals(name.trim(), ignoreCase = true) }
}
