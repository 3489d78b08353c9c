/*
 * Parses a paged settlements reply: "cantidadTotal" gives the total count, and the objects in the
 * "lst" array become Settlement objects in array order. The total is read on its own and is not
 * checked against the list size.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.model.server_response;

import affiliates.mobile.uy.edenred.edenredaffiliates.model.Settlement;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettlementsResponse {
    private int totalCount;
    private List<Settlement> settlementList;

    public int getTotalCount() {
        return this.totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public List<Settlement> getSettlementList() {
        return settlementList;
    }

    public void setSettlementList(List<Settlement> settlementList) {
        this.settlementList = settlementList;
    }

    public SettlementsResponse(JSONObject jo) throws JSONException{
        // isNull is also true for an absent key, so a reply without "cantidadTotal" leaves the
        // total at 0.
        if(!jo.isNull("cantidadTotal")){
            this.totalCount = jo.getInt("cantidadTotal");
        }

        // Without "lst" the list stays null rather than empty. An element that is not an object
        // makes getJSONObject throw, and no list is kept.
        if(!jo.isNull("lst")){
            List<Settlement> settlements = new ArrayList<Settlement>();
            JSONArray ja = jo.getJSONArray("lst");

            for (int i = 0; i < ja.length(); i++) {
                settlements.add(new Settlement(ja.getJSONObject(i)));
            }
            this.settlementList = settlements;
        }
    }
}
