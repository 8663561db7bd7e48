package cr.reycom.tvapp

/**
 * VideoQuiesce — permite pedir al reproductor registrado que detenga el video.
 *
 * Los reproductores se registran con [registrar] y se quitan con [olvidar].
 */
object VideoQuiesce {

    /** Plazo por defecto, en ms, que se le da al reproductor para parar. */
    const val PLAZO_MS = 400L

    /** Acción del reproductor registrado: recibe el plazo en ms y devuelve
     *  si logró parar. */
    @Volatile private var accion: ((Long) -> Boolean)? = null

    /** Registra la acción del reproductor. Reemplaza a la anterior. */
    fun registrar(action: (Long) -> Boolean) { accion = action }

    /** Quita la acción solo si sigue siendo la registrada. */
    fun olvidar(action: (Long) -> Boolean) {
        // The identity check means a player already replaced by a newer registration cannot clear
        // that newer action when it forgets its own.
        if (accion === action) accion = null
    }

    /** Pide parar el video. Si no hay reproductor registrado devuelve true. */
    fun parar(ms: Long = PLAZO_MS): Boolean = accion?.invoke(ms) ?: true
}
