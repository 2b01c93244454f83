package common.ui;

/** One feature of the full version, as the upgrade panel lists it. */
public class FeatureItem {
    /**
     * This is a drawable resource id, because FeatureAdapter passes it to setImageResource.
     */
    public final int icon;
    public final String title;
    public final String description;

    public FeatureItem(int icon, String title, String description) {
        this.icon = icon;
        this.title = title;
        this.description = description;
    }
}
