/*
 * Lifecycle stages of a player's login session, from join to authentication, failure or expiry.
 */
package dev.tellenex.auth;

public enum AuthState {
    NOT_STARTED,
    CHALLENGE_SENT,
    WAITING_FOR_BIND,
    WAITING_FOR_PASSWORD,
    AUTHENTICATED,
    FAILED,
    EXPIRED
}
