package affiliates.mobile.uy.edenred.edenredaffiliates.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product (card type) the affiliate accepts.
 */
public class AffiliateProduct {
    private int productId;
    private String name;
    private String description;

    public AffiliateProduct(int productId, String name, String description) {
        this.productId = productId;
        this.name = name;
        this.description = description;
    }

    /**
     * Absent or null keys leave productId at 0 and the texts null.
     */
    public AffiliateProduct(JSONObject jo) throws JSONException {
        if (jo.has("idProducto") && !jo.isNull("idProducto"))
            this.productId = jo.getInt("idProducto");
        if (jo.has("nombre") && !jo.isNull("nombre"))
            this.name = jo.getString("nombre");
        if (jo.has("descripcion") && !jo.isNull("descripcion"))
            this.description = jo.getString("descripcion");
    }

    public int getProductId() {
        return productId;
    }

    /**
     * Spinners show the name.
     */
    @Override
    public String toString() {
        return this.name;
    }

    /**
     * Equal when the product id matches, so a probe holding only the id finds its entry.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return productId == ((AffiliateProduct) o).productId;
    }

    @Override
    public int hashCode() {
        return productId;
    }
}
