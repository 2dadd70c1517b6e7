package com.callevex.ai.puzzle.ui.glide

/**
 * A Glide model for an encrypted picture: a file path, an "assets/..." path or a raw resource id.
 * MyAppGlideModule routes it through ModelLoaderImpl, which reads and decrypts it.
 */
data class PathImageSource(@JvmField val source: Any)
