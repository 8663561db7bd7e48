package cr.reycom.tvapp

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Updater ligero: consulta un manifiesto `beta.json` y, si la versión
 * publicada es mayor a la instalada, baja el APK y abre el instalador de Android.
 */
object Updater {

    private const val BASE = "https://updates.example"
    private const val MANIFEST = "beta.json"
    private const val APK = "beta.apk"

    data class Info(val versionCode: Long, val versionName: String, val url: String, val notes: String)

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Borra el APK de una actualización anterior que haya quedado en disco.
     * Cualquier error se ignora.
     */
    fun limpiarDescargaVieja(ctx: Context) {
        runCatching {
            // Same path that downloadAndInstall writes to, so a leftover from an earlier attempt
            // is found and removed here.
            val apk = File(File(ctx.getExternalFilesDir(null), "update"), "update.apk")
            if (apk.exists()) {
                val bytes = apk.length()
                if (apk.delete()) RemoteLog.log("update-limpieza liberó ${bytes}B")
            }
        }
    }

    private fun firmaCoincide(ctx: Context, apk: File): Boolean {
        val pm = ctx.packageManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From P on, every signer of the downloaded archive must be a certificate the
            // installed package already holds. An archive with no signers fails.
            val archivo = pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNING_CERTIFICATES) ?: return false
            if (archivo.packageName != ctx.packageName) return false
            val firmas = archivo.signingInfo?.apkContentsSigners ?: return false
            return firmas.isNotEmpty() && firmas.all {
                pm.hasSigningCertificate(ctx.packageName, it.toByteArray(), PackageManager.CERT_INPUT_RAW_X509)
            }
        }
        @Suppress("DEPRECATION")
        val archivo = pm.getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNATURES) ?: return false
        if (archivo.packageName != ctx.packageName) return false
        @Suppress("DEPRECATION")
        val instalado = pm.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNATURES)
        @Suppress("DEPRECATION")
        val nuevas = archivo.signatures?.toSet().orEmpty()
        @Suppress("DEPRECATION")
        val actuales = instalado.signatures?.toSet().orEmpty()
        return nuevas.isNotEmpty() && nuevas == actuales
    }

    fun currentVersionCode(ctx: Context): Long {
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        // Before P only the 32-bit versionCode exists. It is widened so check compares Long
        // against Long.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else pi.versionCode.toLong()
    }

    /** Devuelve el Info si hay una versión más nueva; si no, null. Bloqueante → usar en IO. */
    fun check(ctx: Context): Info? {
        val req = Request.Builder().url("$BASE/$MANIFEST").build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string() ?: error("respuesta vacía")
            val j = JSONObject(text)
            val info = Info(
                versionCode = j.getLong("versionCode"),
                versionName = j.getString("versionName"),
                url = j.optString("url", "$BASE/$APK"),
                notes = j.optString("notes", "")
            )
            // Strictly greater, so an equal or lower published versionCode returns null and
            // nothing is offered.
            return if (info.versionCode > currentVersionCode(ctx)) info else null
        }
    }

    /**
     * Descarga el APK y abre el instalador del sistema.
     * Bloqueante → llamar desde Dispatchers.IO. La instalación la confirma el usuario.
     */
    fun downloadAndInstall(ctx: Context, info: Info) {
        val dir = File(ctx.getExternalFilesDir(null), "update").apply { mkdirs() }
        val apk = File(dir, "update.apk")
        apk.delete()

        client.newCall(Request.Builder().url(info.url).build()).execute().use { resp ->
            if (!resp.isSuccessful) error("el servidor respondió ${resp.code}")
            val body = resp.body?.byteStream() ?: error("descarga vacía")
            // The value is -1 when the header is missing or not numeric. The size check below is
            // then skipped.
            val esperado = resp.header("Content-Length")?.toLongOrNull() ?: -1L
            val libre = dir.usableSpace
            RemoteLog.log("update-descarga v${info.versionName} esperado=${esperado}B libre=${libre}B")
            val escrito = apk.outputStream().use { out -> body.copyTo(out) }
            // Si el servidor anunció un tamaño y no llegó completo, la descarga quedó truncada.
            if (esperado > 0 && escrito != esperado) {
                apk.delete()
                RemoteLog.log("update-TRUNCADA escrito=${escrito}B de ${esperado}B libre=${dir.usableSpace}B")
                // Integer division truncates: 12_900_000 bytes shows as 12 MB.
                error("descarga incompleta (${escrito / 1_000_000} de ${esperado / 1_000_000} MB). " +
                    "Revisá la conexión y probá de nuevo.")
            }
            // Un APK válido debe abrir como zip y contener AndroidManifest.xml.
            val zipOk = runCatching {
                java.util.zip.ZipFile(apk).use { it.getEntry("AndroidManifest.xml") != null }
            }.getOrDefault(false)
            if (!zipOk) {
                apk.delete()
                RemoteLog.log("update-CORRUPTA escrito=${escrito}B (el zip no abre)")
                error("el archivo descargado llegó dañado; probá de nuevo")
            }
            // El APK debe ser de este mismo paquete y estar firmado con el mismo certificado.
            val firmaOk = runCatching { firmaCoincide(ctx, apk) }.getOrDefault(false)
            if (!firmaOk) {
                apk.delete()
                RemoteLog.log("update-FIRMA escrito=${escrito}B (paquete o firma no coinciden)")
                error("el archivo descargado no corresponde a esta app; probá de nuevo")
            }
            RemoteLog.log("update-lista ${escrito}B → instalador")
        }

        // The authority is the package name plus ".fileprovider". getUriForFile throws if no
        // provider with that authority covers this directory.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", apk)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK lets a non-Activity context start the installer. The read grant lets the
            // installer open the content URI.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        ctx.startActivity(intent)
    }
}
