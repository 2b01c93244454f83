/*
 * Checks that a divkit-asset URL maps under the app's bundled divkit asset folder, while an https
 * URL comes back unchanged.
 */
package app.assets;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AssetUrlResolverTest {
    @Test
    public void divkitAssetsResolveToTheAppAssetsAndOtherUrlsStay() {
        AssetResolver resolver = new AssetUrlResolver();
        assertEquals("file:///android_asset/divkit/images/logo.png", resolver.resolveUrl("divkit-asset://images/logo.png"));
        assertEquals("https://example.org/logo.png", resolver.resolveUrl("https://example.org/logo.png"));
    }
}
