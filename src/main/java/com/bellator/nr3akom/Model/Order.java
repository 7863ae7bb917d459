/*
 * Gson builds this model from an order response. Every value except id arrives as a string, and
 * the nested section, facility and user are mapped from capitalised keys. order_state is the only
 * value with a setter, so it is the one field that can change after parsing.
 */
package com.bellator.nr3akom.Model;

import com.bellator.nr3akom.Model.Install.ServiceSections;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * An order. status: "0" new, "1" current, "2" closed by the facility, "3" rejected, "4" cancelled
 * by the user. order_state, for pharmacy orders: "1" waiting for the pharmacy, "2" waiting for the
 * user, "3" confirmed by the user. Dates are yyyy-MM-dd; attachments are paths relative to the
 * server root.
 */
public class Order {
    private int id;
    /**
     * price, delivery_cost and delivery_duration are strings and must be parsed before any
     * arithmetic.
     */
    private String status, order_state, order_date, order_time_from, order_time_to, description, doctor_id,
            doctor_name, price, delivery_method, delivery_cost, delivery_duration, instructions;
    /**
     * Null when the response has no attachments key.
     */
    private List<String> attachments;

    /**
     * The capitalised keys "ServiceSection", "Facility" and "User" need these annotations to reach
     * the lower-case fields.
     */
    @SerializedName("ServiceSection")
    private ServiceSections serviceSection;

    @SerializedName("Facility")
    private Facility facility;

    /**
     * This User is the model in this package, not the chat author class.
     */
    @SerializedName("User")
    private User user;

    public int getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public String getOrder_state() {
        return order_state;
    }

    public void setOrder_state(String order_state) {
        this.order_state = order_state;
    }

    public String getOrder_date() {
        return order_date;
    }

    public String getOrder_time_from() {
        return order_time_from;
    }

    public String getOrder_time_to() {
        return order_time_to;
    }

    public String getDescription() {
        return description;
    }

    public String getDoctor_id() {
        return doctor_id;
    }

    public String getDoctor_name() {
        return doctor_name;
    }

    public String getPrice() {
        return price;
    }

    public String getDelivery_method() {
        return delivery_method;
    }

    public String getDelivery_cost() {
        return delivery_cost;
    }

    public String getDelivery_duration() {
        return delivery_duration;
    }

    public String getInstructions() {
        return instructions;
    }

    public List<String> getAttachments() {
        return attachments;
    }

    public ServiceSections getServiceSection() {
        return serviceSection;
    }

    public Facility getFacility() {
        return facility;
    }

    public User getUser() {
        return user;
    }
}
