package cr.reycom.tvapp

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

val app: Context get() = ApplicationProvider.getApplicationContext()

/** Corre el hilo principal y Compose (y deja trabajar a la red y a los hilos de fondo) hasta que se cumpla cond. */
fun esperar(compose: ComposeTestRule? = null, ms: Long = 20_000, cond: () -> Boolean) {
    val fin = System.currentTimeMillis() + ms
    while (true) {
        if (compose != null) compose.mainClock.advanceTimeBy(50).also { compose.waitForIdle() } else shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        if (System.currentTimeMillis() > fin) fail("no se cumplió a tiempo")
        Thread.sleep(20)
    }
}

/** Líneas que la app mandó por RemoteLog (también van a Logcat). */
fun lineasLog(): List<String> = ShadowLog.getLogsForTag("ReycomTV").map { it.msg }

fun prefs(nombre: String) = app.getSharedPreferences(nombre, Context.MODE_PRIVATE)
