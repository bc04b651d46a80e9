/*
 * Serializable deprecation message, encoded as {"message":...}.
 */
package ai.grazie.model.cloud.annotations

import kotlinx.serialization.Serializable

@Serializable
public data class AnnotationInfo(val message: String)
