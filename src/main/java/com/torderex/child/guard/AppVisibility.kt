package com.torderex.child.guard

/**
 * Uygulamanın şu an ön planda (resumed) olup olmadığını tutar.
 */
object AppVisibility {
    /**
     * Volatile, so a write on one thread is seen by readers on other threads.
     */
    @Volatile var resumed: Boolean = false
}
