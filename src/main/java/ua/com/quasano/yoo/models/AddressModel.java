/*
 * Holds one address of an offer, with the offer id, coordinates, a distance to the user in metres,
 * a phone number and a category. String setters turn null into "", so address and phone are never
 * null. equals and hashCode use only actionId, so every address of one offer counts as equal in
 * sets and in list lookups. COMPARE_BY_ADDRESS sorts by a normalized form of the address text and
 * then by coordinates. As a result, addresses that differ only in case, punctuation or spacing end
 * up next to each other.
 */
package ua.com.quasano.yoo.models;

import java.util.Comparator;
import java.util.regex.Pattern;

public class AddressModel {
    /**
     * Removed from the lowercased text before the character filter runs.
     */
    private static final Pattern HOUSE = Pattern.compile(" \u0434");
    /**
     * Strips every character that is not an ASCII word character, a hyphen, or a Cyrillic letter
     * in the listed ranges; in Java, \w alone covers only ASCII.
     */
    private static final Pattern NOT_LETTER = Pattern.compile("[^\\w\\u0430-\\u044F\\u0410-\\u042F-]");

    // Orders by the address text normalized the same way MapFrag normalizes it before it
    // groups neighbouring equal addresses into clusters, then by coordinates
    public static final Comparator<AddressModel> COMPARE_BY_ADDRESS = new Comparator<AddressModel>() {
        @Override
        public int compare(AddressModel a1, AddressModel a2) {
            // Example: "Main St, 5" normalizes to "mainst5" after the spaces and the comma are
            // stripped, so it sorts as equal to "main st 5".
            int result = normalize(a1.getAddress()).compareTo(normalize(a2.getAddress()));
            // Ties on the text fall back to latitude and then longitude, so the result is 0 only
            // when the text and both coordinates match.
            if (result == 0) result = Double.compare(a1.getLatitude(), a2.getLatitude());
            if (result == 0) result = Double.compare(a1.getLongitude(), a2.getLongitude());
            return result;
        }
    };

    private int id;
    private int actionId;
    private String address = "";
    private double latitude;
    private double longitude;
    private int distanceToMyLocation;
    private String phone = "";
    private int category;

    private static String normalize(String address) {
        // Lowercases first, so both patterns see lowercase text; a null address cannot reach here
        // because setAddress stores "" instead.
        return NOT_LETTER.matcher(HOUSE.matcher(address.toLowerCase()).replaceAll("")).replaceAll("");
    }

    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }
    public int getActionId() {
        return actionId;
    }
    public void setActionId(int actionId) {
        this.actionId = actionId;
    }
    public String getAddress() {
        return address;
    }
    public void setAddress(String address) {
        this.address = address == null ? "" : address;
    }
    public double getLatitude() {
        return latitude;
    }
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }
    public double getLongitude() {
        return longitude;
    }
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
    // metres
    public int getDistanceToMyLocation() {
        return distanceToMyLocation;
    }
    public void setDistanceToMyLocation(int distanceToMyLocation) {
        this.distanceToMyLocation = distanceToMyLocation;
    }
    public String getPhone() {
        return phone;
    }
    public void setPhone(String phone) {
        this.phone = phone == null ? "" : phone;
    }
    public int getCategory() {
        return category;
    }
    public void setCategory(int category) {
        this.category = category;
    }

    // ListFragment keeps one address an offer (the nearest) in the list sorted by distance
    @Override
    public boolean equals(Object obj) {
        // Two addresses of the same offer are equal even when their coordinates differ.
        return obj instanceof AddressModel && ((AddressModel) obj).actionId == actionId;
    }

    @Override
    public int hashCode() {
        // Returns actionId, which keeps hashCode consistent with the actionId-only equals.
        return actionId;
    }
}
