/*
 * A plain mutable holder for a coupon's offer name, discount and three prices, keyed by actionId.
 * No field has an initializer, so offerName is null and the ints are 0 until set; equals is not
 * overridden, so instances compare by reference.
 */
package ua.com.quasano.yoo.models;

public class CouponModel {
    private int actionId;
    private String offerName;
    private int discount;
    private int priceCoupon;
    private int priceWithDiscount;
    /**
     * Stands apart from the other prices, and nothing here computes it from them.
     */
    private int servicePrice;

    public int getPriceWithDiscount() {
        return priceWithDiscount;
    }

    public void setPriceWithDiscount(int priceWithDiscount) {
        this.priceWithDiscount = priceWithDiscount;
    }

    public int getServicePrice() {
        return servicePrice;
    }

    public void setServicePrice(int servicePrice) {
        this.servicePrice = servicePrice;
    }

    public int getActionId() {
        return actionId;
    }

    public void setActionId(int actionId) {
        this.actionId = actionId;
    }

    public String getOfferName() {
        return offerName;
    }

    public void setOfferName(String offerName) {
        this.offerName = offerName;
    }

    public int getDiscount() {
        return discount;
    }

    public void setDiscount(int discount) {
        this.discount = discount;
    }


    public int getPriceCoupon() {
        return priceCoupon;
    }

    public void setPriceCoupon(int priceCoupon) {
        this.priceCoupon = priceCoupon;
    }
}
