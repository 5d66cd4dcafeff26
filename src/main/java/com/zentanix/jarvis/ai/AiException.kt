/*
 * Exception carrying one of four string codes defined in its companion, so callers can branch on
 * the kind of failure rather than parse the message.
 */
package com.zentanix.jarvis.ai

/**
 * AI failure with a machine-readable [code] so callers can give a specific
 * message. Codes: NO_API_KEY, NETWORK_ERROR, AI_UNAVAILABLE, BAD_RESPONSE.
 */
class AiException(val code: String, message: String, cause: Throwable? = null) :
    Exception(message, cause) {
    companion object {
        const val NO_API_KEY = "NO_API_KEY"
        const val NETWORK_ERROR = "NETWORK_ERROR"
        const val AI_UNAVAILABLE = "AI_UNAVAILABLE"
        const val BAD_RESPONSE = "BAD_RESPONSE"
    }
}
