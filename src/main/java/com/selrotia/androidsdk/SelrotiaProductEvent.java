/*
 * Product events made by three factories: detail carries only product_id, while add_to_cart and
 * remove_from_cart also carry an integer quantity. The type string given to the private
 * constructor is what eventType returns.
 */
package com.selrotia.androidsdk;

public class SelrotiaProductEvent extends SelrotiaEvent {
    private final String type;

    private SelrotiaProductEvent(String type, String productId) {
        this.type = type;
        addField("product_id", productId);
    }

    private SelrotiaProductEvent(String type, String productId, int quantity) {
        // Chains to the two-argument constructor so type and product_id are set first; quantity is
        // not range-checked, so 0 or negative values pass through.
        this(type, productId);
        addField("quantity", quantity);
    }

    public static SelrotiaProductEvent createDetail(String productId) {
        return new SelrotiaProductEvent("detail", productId);
    }

    public static SelrotiaProductEvent createAddToCart(String productId, int quantity) {
        return new SelrotiaProductEvent("add_to_cart", productId, quantity);
    }

    public static SelrotiaProductEvent createRemoveFromCart(String productId, int quantity) {
        return new SelrotiaProductEvent("remove_from_cart", productId, quantity);
    }

    @Override
    String eventType() {
        return type;
    }
}
