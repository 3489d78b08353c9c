/*
 * Parses a paged transactions reply the same way as SettlementsResponse: "cantidadTotal" goes into
 * totalCount, and each object in "lst" becomes a Transaction, kept in array order. The count is
 * not checked against the list length.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.model.server_response;

import affiliates.mobile.uy.edenred.edenredaffiliates.model.Transaction;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionsResponse {
    private int totalCount;
    private List<Transaction> transactionList;

    public int getTotalCount() {
        return this.totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public List<Transaction> getTransactionList() {
        return transactionList;
    }

    public void setTransactionList(List<Transaction> transactionList) {
        this.transactionList = transactionList;
    }

    public TransactionsResponse(JSONObject jo) throws JSONException{
        // An absent or JSON-null "cantidadTotal" leaves totalCount at 0.
        if(!jo.isNull("cantidadTotal")){
            this.totalCount = jo.getInt("cantidadTotal");
        }

        // A missing "lst" leaves transactionList null, while an empty array gives an empty list:
        // for example, "lst": [] yields size 0.
        if(!jo.isNull("lst")){
            List<Transaction> transactions = new ArrayList<Transaction>();
            JSONArray ja = jo.getJSONArray("lst");

            for (int i = 0; i < ja.length(); i++) {
                transactions.add(new Transaction(ja.getJSONObject(i)));
            }
            this.transactionList = transactions;
        }
    }
}
