package cr.reycom.tvapp

import android.content.Context

/** Check-in del aparato (stub): anota en el aparato el usuario y la hora, y lo loguea. No rechaza nada. */
object Binding {
    fun checkInStub(ctx: Context, user: String) {
        ctx.getSharedPreferences("reycomtv_binding", Context.MODE_PRIVATE).edit()
            .putString("user", user)
            .putLong("checkin_ts", System.currentTimeMillis())
            .apply()
        RemoteLog.log("binding check-in (stub) user=$user")
    }
}
