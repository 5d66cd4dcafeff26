/*
 * Serializable response_format value; JSON_OBJECT asks for JSON-object output.
 */
package com.zentanix.jarvis.ai

import kotlinx.serialization.Serializable

@Serializable
data class ResponseFormat(
    val type: String,
) {
    companion object {
        val JSON_OBJECT = ResponseFormat("json_object")
    }
}
