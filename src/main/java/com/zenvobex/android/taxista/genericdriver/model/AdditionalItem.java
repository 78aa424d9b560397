package com.zenvobex.android.taxista.genericdriver.model;

/**
 * One extra charge of a trip. An amount of 0 marks a row not filled in yet.
 */
public class AdditionalItem {

    private double amount;
    private String type;

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
