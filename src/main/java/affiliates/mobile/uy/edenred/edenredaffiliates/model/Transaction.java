/*
 * Holds one transaction row parsed from JSON: date, product description, movement description and
 * debit amount as strings, and the transaction number as an int. The fields map to the keys
 * "fechaTrx", "descProducto", "descMovimiento", "importeDebito" and "nroTrx".
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Transaction {
    private String date;
    private String productDesc;
    private int number;
    private String transactionDescription;
    private String amount;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    public String getTransactionDescription() {
        return transactionDescription;
    }

    public void setTransactionDescription(String transactionDescription) {
        this.transactionDescription = transactionDescription;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    /**
     * Each key is copied only when present and not JSON null, so an absent field stays null, or 0
     * for the number. TransactionsResponse builds one instance per element of its "lst" array.
     */
    public Transaction(JSONObject jo) throws JSONException {
        if(jo.has("fechaTrx") && !jo.isNull("fechaTrx"))
            this.date = jo.getString("fechaTrx");
        if(jo.has("descProducto") && !jo.isNull("descProducto"))
            this.productDesc = jo.getString("descProducto");
        if(jo.has("nroTrx") && !jo.isNull("nroTrx"))
            this.number = jo.getInt("nroTrx");
        if(jo.has("descMovimiento") && !jo.isNull("descMovimiento"))
            this.transactionDescription = jo.getString("descMovimiento");
        if(jo.has("importeDebito") && !jo.isNull("importeDebito"))
            this.amount = jo.getString("importeDebito");
    }
}
