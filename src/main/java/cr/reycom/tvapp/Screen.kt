package cr.reycom.tvapp

/** Pantalla que muestra MainActivity. */
enum class Screen { Login, Channels, Player }
