package com.fendator.capacitor.util.capacitor.customHandling

/**
 * Decides whether a url needs native handling instead of the web view's.
 */
interface CustomHandlingUrlIdentifier {
    fun identify(url: String, mimeType: String?): UrlTypeCustomHandling
}

sealed interface UrlTypeCustomHandling {
    sealed interface NotRequired : UrlTypeCustomHandling {
        sealed interface Invalid : NotRequired {
            data object Empty : Invalid
            data object Unsecure : Invalid
        }

        data object Valid : NotRequired
    }

    sealed interface Required : UrlTypeCustomHandling {
        data object Pdf : Required
    }
}
