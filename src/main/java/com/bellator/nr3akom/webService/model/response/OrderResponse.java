/*
 * Extends RootResponse with an Order read from the JSON key "Order". Gson matches keys
 * case-sensitively, so a lowercase "order" key leaves it null.
 */
package com.bellator.nr3akom.webService.model.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.bellator.nr3akom.Model.Order;

public class OrderResponse extends RootResponse{

    @SerializedName("Order")
    @Expose
   public Order Order;


    public com.bellator.nr3akom.Model.Order getOrder() {
        return Order;
    }

    public void setOrder(com.bellator.nr3akom.Model.Order order) {
        Order = order;
    }
}
