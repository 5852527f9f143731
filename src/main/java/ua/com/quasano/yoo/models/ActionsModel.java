/*
 * Holds one offer's list and detail data as a mutable bean with a setter and a getter for each
 * field. Every field starts at 0 or "", so a getter returns null only if null was set. Identity
 * rests on actionId alone, because equals and hashCode ignore all other fields.
 */
package ua.com.quasano.yoo.models;

public class ActionsModel {

    private int actionId =  0;
    private int weight =  0;
    private int created =  0;

    private String offerName =  "";
    /**
     * The price and discount fields are stored independently; nothing here derives one from
     * another, so each holds exactly what its setter was given.
     */
    private int oldPrice =  0;
    private int discount =  0;
    private int uahDiscount = 0;
    private int priceWithDiscount =  0;
    private int priceCoupon =  0;

    private String city =  "";
    private String smallImageURL =  "";
    private String largeImageURL =  "";
    private String description =  "";

    private int category = 0;

    private String telephone =  "";
    private String site =  "";
    private String workTime =  "";
    private String supplierInfo =  "";
    private String features =  "";
    private String terms =  "";

    /**
     * These are int flags rather than booleans, returned as they are by isDetailsLoaded and
     * isImagesLoaded; the class gives no meaning to particular values.
     */
    private int detailsLoaded = 0;
    private int imagesLoaded = 0;

    /**
     * Also an int, set and read without any check on its value.
     */
    private int favourite = 0;

    public void setActionId(int actionId) {
        this.actionId = actionId;
    }
    public void setWeight(int weight) {
        this.weight = weight;
    }
    public void setCreated(int created) {
        this.created = created;
    }
    public void setCategory(int category) {
        this.category = category;
    }
    public void setOfferName(String offerName) {
        this.offerName = offerName;
    }
    public void setOldPrice(int oldPrice) {
        this.oldPrice = oldPrice;
    }
    public void setDiscount(int discount) {
        this.discount = discount;
    }
    public void setPriceWithDiscount(int priceWithDiscount) {
        this.priceWithDiscount = priceWithDiscount;
    }
    public void setPriceCoupon(int priceCoupon) {
        this.priceCoupon = priceCoupon;
    }
    public void setCity(String city) {
        this.city = city;
    }
    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }
    public void setSmallImageURL(String smallImageURL) {
        this.smallImageURL = smallImageURL;
    }
    public void setLargeImageURL(String largeImageURL) {
        this.largeImageURL = largeImageURL;
    }
    public void setDetailsLoaded(int detailsLoaded) {
        this.detailsLoaded = detailsLoaded;
    }
    public void setImagesLoaded(int imagesLoaded) {
        this.imagesLoaded = imagesLoaded;
    }
    public void setSite(String site) {
        this.site = site;
    }
    public void setWorkTime(String workTime) {
        this.workTime = workTime;
    }
    public void setSupplierInfo(String supplierInfo) {
        this.supplierInfo = supplierInfo;
    }
    public void setFeatures(String features) {
        this.features = features;
    }
    public void setTerms(String terms) {
        this.terms = terms;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public void setFavourite(int favourite) {
        this.favourite = favourite;
    }


    public int getActionId() {
        return actionId;
    }
    public int getWeight() {
        return weight;
    }
    public int getCreated() {
        return created;
    }
    public int getCategory() {
        return category;
    }
    public String getOfferName() {
        return offerName;
    }
    public int getOldPrice() {
        return oldPrice;
    }
    public int getDiscount() {
        return discount;
    }
    public int getPriceWithDiscount() {
        return priceWithDiscount;
    }
    public int getPriceCoupon() {
        return priceCoupon;
    }
    public String getCity() {
        return city;
    }
    public String getTelephone() {
        return telephone;
    }
    public String getSite() {
        return site;
    }
    public String getWorkTime() {
        return workTime;
    }
    public String getSupplierInfo() {
        return supplierInfo;
    }
    public String getFeatures() {
        return features;
    }
    public String getTerms() {
        return terms;
    }
    public String getDescription() {
        return description;
    }
    public String getSmallImageURL() {
        return smallImageURL;
    }
    public String getLargeImageURL() {
        return largeImageURL;
    }
    public int isDetailsLoaded() {
        return detailsLoaded;
    }
    public int isImagesLoaded() {
        return imagesLoaded;
    }
    public int getFavourite() {
        return favourite;
    }

    /**
     * Two models with the same actionId are equal even if every other field differs, for example
     * id 42 with prices 100 and 80, so adding the second one to a HashSet is ignored. Anything
     * that is not an ActionsModel, including null, gives false.
     */
    public boolean equals(Object obj) {
        if(obj instanceof ActionsModel){
            ActionsModel temp = (ActionsModel) obj;
            if(this.actionId == temp.actionId){
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the decimal text of the id, so 42 hashes as "42". Equal ids give equal strings,
        // so this agrees with equals.
        return Integer.toString(actionId).hashCode();
    }

    /**
     * Kept apart from discount, with no conversion between the two fields.
     */
    public int getUahDiscount() {
        return uahDiscount;
    }

    public void setUahDiscount(int uahDiscount) {
        this.uahDiscount = uahDiscount;
    }
}
