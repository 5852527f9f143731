/*
 * Fixed phone and address pair for one call dialog row; null arguments become "", so callers can
 * call isEmpty() without a null check.
 */
package ua.com.quasano.yoo.models;

public class PhoneAddressModel {
    private String phone;
    private String address;

    public PhoneAddressModel(String phone) {
        this(phone, "");
    }

    public PhoneAddressModel(String phone, String address) {
        this.phone = phone == null ? "" : phone;
        this.address = address == null ? "" : address;
    }

    public String getPhone() {
        return phone;
    }
    public String getAddress() {
        return address;
    }
}
