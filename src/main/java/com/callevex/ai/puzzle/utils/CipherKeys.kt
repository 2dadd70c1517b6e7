package com.callevex.ai.puzzle.utils

/**
 * The project's own AES key and IV for the stored pictures (previews, play images, banners):
 * the UTF-8 bytes of key (16 characters, AES-128) and iv (16 characters). The content server
 * encrypts those files with them, and ImageUtils.decryptAes and the Glide loader decrypt them.
 */
object CipherKeys {
    const val key = "Kopnca0JQL9CTstj"
    const val iv = "8HIJwah8dycldA1I"
    const val keyAlgorithm = "AES"
    const val transformation = "AES/CBC/PKCS5Padding"
}
