// A small working replacement for the com.doordeck.token library, which no registry serves,
// written from this project's calls alone.
package com.doordeck.token.exception

/**
 * A token that fails a check, with the claims the failure concerns.
 */
class IllegalTokenException(message: String, val claims: List<String>) : Exception(message) {
    constructor(message: String, claim: String) : this(message, listOf(claim))
}
