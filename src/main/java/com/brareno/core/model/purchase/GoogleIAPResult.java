/*
 * Getters expose a purchase outcome's product id, order id, time and flag; with no setters or
 * constructor here, the package-private fields stay null, 0 and false unless assigned within the
 * package.
 */
package com.brareno.core.model.purchase;

public class GoogleIAPResult {
  String productId;
  String orderId;
  long time;
  boolean result;

  public String getOrderId() {
    return orderId;
  }

  public String getProductId() {
    return productId;
  }

  public boolean getResult() {
    return result;
  }

  public long getTime() {
    return time;
  }

  @Override
  public String toString() {
    return "GoogleIAPResult [productId=" + productId + ", orderId=" + orderId + ", time=" + time + ", result=" + result + "]";
  }


}
