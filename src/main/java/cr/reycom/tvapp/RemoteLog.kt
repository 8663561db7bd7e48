package cr.reycom.tvapp

import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Logger remoto: cada línea va a Logcat y al colector, en orden, desde un solo
 * hilo de fondo. Una línea que no se pudo mandar se pierde.
 */
object RemoteLog {

    private const val BASE = "https://logs.example"

    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    private val hilo = Executors.newSingleThreadExecutor { Thread(it, "remote-log").apply { isDaemon = true } }

    fun log(line: String) {
        Log.i("ReycomTV", line)
        hilo.execute {
            runCatching {
                val body = line.toRequestBody("text/plain; charset=utf-8".toMediaType())
                client.newCall(Request.Builder().url("$BASE/log").post(body).build()).execute().close()
            }
        }
    }
}
