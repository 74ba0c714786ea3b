/*
 * Authentication failure exception; the cause is optional and defaults to null.
 */
package com.talretec.crique

class AuthException(message: String, cause: Throwable? = null) : Exception(message, cause)
