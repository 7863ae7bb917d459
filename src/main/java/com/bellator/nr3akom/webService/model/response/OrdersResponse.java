/*
 * One page of orders, read by Gson from the "orders" and "paging" keys beside the inherited
 * status. A key absent from the reply leaves its getter null.
 */
package com.bellator.nr3akom.webService.model.response;

import com.bellator.nr3akom.Model.Order;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OrdersResponse extends RootResponse {

    @SerializedName("orders")
    @Expose
    private List<Order> orders;

    @SerializedName("paging")
    @Expose
    private Paging paging;

    public List<Order> getOrders() {
        return orders;
    }

    public Paging getPaging() {
        return paging;
    }
}
