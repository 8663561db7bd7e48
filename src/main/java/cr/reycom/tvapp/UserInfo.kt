package cr.reycom.tvapp

import kotlinx.serialization.Serializable

/**
 * Datos de cuenta: `auth`, `status` y `message`, todos opcionales.
 */
@Serializable
data class UserInfo(
    val auth: Int? = 0,
    val status: String? = null,
    val message: String? = null,
)
