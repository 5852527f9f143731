/*
 * A plain mutable holder for a bought coupon: the action, offer and coupon ids, its name, its
 * image, two codes and two times. Strings are null and ints are 0 until set. With no equals
 * override, two instances with the same couponId are still different objects.
 */
package ua.com.quasano.yoo.models;

public class PaidCouponModel {
    private int actionId;
    private int offerId;
    private int couponId;
    /**
     * Both times are plain ints, stored and returned unchanged; the class does no conversion or
     * comparison on them.
     */
    private int couponEndTime;
    private int couponPaidTime;
    private String couponName;
    private String couponImage;
    private String couponCode;
    /**
     * Kept separate from couponCode; each has its own setter and nothing here links them.
     */
    private String couponSecureCode;

    public int getActionId() {
        return actionId;
    }
    public void setActionId(int actionId) {
        this.actionId = actionId;
    }
    public int getCouponId() {
        return couponId;
    }
    public void setCouponId(int couponId) {
        this.couponId = couponId;
    }
    public String getCouponCode() {
        return couponCode;
    }
    public void setCouponCode(String couponCode) {
        this.couponCode = couponCode;
    }
    public String getCouponSecureCode() {
        return couponSecureCode;
    }
    public void setCouponSecureCode(String couponSecureCode) {
        this.couponSecureCode = couponSecureCode;
    }
    public String getCouponName() {
        return couponName;
    }
    public void setCouponName(String couponName) {
        this.couponName = couponName;
    }
    public int getCouponEndTime() {
        return couponEndTime;
    }
    public void setCouponEndTime(int couponEndTime) {
        this.couponEndTime = couponEndTime;
    }
    public int getOfferId() {
        return offerId;
    }
    public void setOfferId(int offerId) {
        this.offerId = offerId;
    }
    public String getCouponImage() {
        return couponImage;
    }
    public void setCouponImage(String couponImage) {
        this.couponImage = couponImage;
    }
    public int getCouponPaidTime() {
        return couponPaidTime;
    }
    public void setCouponPaidTime(int couponPaidTime) {
        this.couponPaidTime = couponPaidTime;
    }

}
