/*
 * Holds one settlement row parsed from a JSON object: date and amount stay as the strings the
 * server sent, while transaction count and payroll id are ints. Each key is read only when present
 * and not JSON null, so a missing field leaves null for strings and 0 for ints. A present int
 * field that cannot be read as a number makes getInt throw JSONException out of the constructor.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Settlement {
    private String date;
    private int transactionCount;
    private String amount;
    private int payrollId;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getTransactionCount() {
        return transactionCount;
    }

    public void setTransactionCount(int transactionCount) {
        this.transactionCount = transactionCount;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public int getPayrollId() {
        return payrollId;
    }

    public void setPayrollId(int payrollId) {
        this.payrollId = payrollId;
    }

    /**
     * SettlementsResponse calls this once for each element of its "lst" array.
     */
    public Settlement(JSONObject jo) throws JSONException {
        if(jo.has("fechaLiquidacion") && !jo.isNull("fechaLiquidacion"))
            this.date = jo.getString("fechaLiquidacion");
        if(jo.has("cantidadTrx") && !jo.isNull("cantidadTrx"))
            this.transactionCount = jo.getInt("cantidadTrx");
        if(jo.has("importeTransacciones") && !jo.isNull("importeTransacciones"))
            this.amount = jo.getString("importeTransacciones");
        if(jo.has("idPlanilla") && !jo.isNull("idPlanilla"))
            this.payrollId = jo.getInt("idPlanilla");
    }
}
