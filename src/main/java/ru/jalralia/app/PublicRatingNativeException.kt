/*
 * A public-rating failure with a code that the identity bridge sends to Dart unchanged.
 */
package ru.jalralia.app

/**
 * code names the failure for Dart, for example ARGUMENT or IDENTITY_UNAVAILABLE.
 */
class PublicRatingNativeException(
    val code: String,
    message: String,
) : Exception(message)
