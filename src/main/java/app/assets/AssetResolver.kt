package app.assets

/** Turns an asset URL into one that can be loaded. */
interface AssetResolver {
    /**
     * URLs the resolver does not map come back unchanged, as the test expects.
     */
    fun resolveUrl(imageUrl: String): String
}
