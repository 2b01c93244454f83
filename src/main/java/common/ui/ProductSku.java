package common.ui;

/** A product to look for among the owned purchases. */
public class ProductSku {
    /**
     * Both values are kept as given; nothing is checked here.
     */
    public final String productId;
    public final String productType;

    public ProductSku(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
    }
}
