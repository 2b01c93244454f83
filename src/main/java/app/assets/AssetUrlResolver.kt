/*
 * Maps URLs that start with divkit-asset to paths under the app's divkit assets folder, and
 * returns all other URLs unchanged.
 */
package app.assets

class AssetUrlResolver : AssetResolver {
    public override fun resolveUrl(imageUrl: String): String {
        return if (imageUrl.startsWith("divkit-asset", false)) {
            "file:///android_asset/divkit/" + imageUrl.removePrefix("divkit-asset://")
        } else {
            imageUrl
        }
    }
}
