/*
 * A mutable holder of the session fields, with no logic beyond its getters and setters. The ints
 * start at 0 and the strings at null until they are set. LoginActivity fills it from the login
 * answer, then adds the user id from the user request and stores it again.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.model;

/**
 * The logged-in session as SessionHelper stores it in the shared preferences.
 */
public class Session {
    /**
     * Stays 0 until LoginActivity copies the id from the User returned after login.
     */
    private int userId;
    private String token;
    private String refreshToken;
    private int affiliateId;
    private String affiliateName;
    /**
     * Stays 0 until a setter is called; this class gives zero no other meaning.
     */
    private int branchId;
    private int checkoutId;
    private int defaultProductId;
    private int notificationType;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public int getAffiliateId() {
        return affiliateId;
    }

    public void setAffiliateId(int affiliateId) {
        this.affiliateId = affiliateId;
    }

    public String getAffiliateName() {
        return affiliateName;
    }

    public void setAffiliateName(String affiliateName) {
        this.affiliateName = affiliateName;
    }

    public int getBranchId() {
        return branchId;
    }

    public void setBranchId(int branchId) {
        this.branchId = branchId;
    }

    public int getCheckoutId() {
        return checkoutId;
    }

    public void setCheckoutId(int checkoutId) {
        this.checkoutId = checkoutId;
    }

    public int getDefaultProductId() {
        return defaultProductId;
    }

    public void setDefaultProductId(int defaultProductId) {
        this.defaultProductId = defaultProductId;
    }

    public int getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(int notificationType) {
        this.notificationType = notificationType;
    }
}
