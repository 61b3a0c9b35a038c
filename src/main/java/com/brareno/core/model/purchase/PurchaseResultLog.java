/*
 * Records a purchase outcome for an app and member: ids, the linked product, creation and update
 * times, a start-to-end window and a remaining count. Only product has a setter, so the other
 * fields keep their defaults unless assigned by other means.
 */
package com.brareno.core.model.purchase;

import java.util.Date;
import java.util.Map;

public class PurchaseResultLog {
  private long appId;
  private long memberId;
  private long productId;
  /**
   * setProduct leaves productId unchanged, so this object and productId can disagree.
   */
  private AppProduct product;
  private long payId;
  private long buyId;
  /**
   * The Date getters return these stored objects, so a caller mutating one changes this log.
   */
  private Date crtDt;
  private Date updDt;
  private Date startDt;
  private Date endDt;
  private long remainCount;
  /**
   * getCashAccount hands back this same map, so edits a caller makes to it show up here.
   */
  private Map<String, String> cashAccount;

  public long getAppId() {
    return appId;
  }

  public long getBuyId() {
    return buyId;
  }

  public Map<String, String> getCashAccount() {
    return cashAccount;
  }

  public Date getCrtDt() {
    return crtDt;
  }

  public Date getEndDt() {
    return endDt;
  }

  public long getMemberId() {
    return memberId;
  }

  public long getPayId() {
    return payId;
  }

  public AppProduct getProduct() {
    return product;
  }

  public long getProductId() {
    return productId;
  }

  public long getRemainCount() {
    return remainCount;
  }

  public Date getStartDt() {
    return startDt;
  }

  public Date getUpdDt() {
    return updDt;
  }

  public void setProduct(AppProduct product) {
    this.product = product;
  }

  @Override
  public String toString() {
    return "PurchaseResultLog [appId=" + appId + ", memberId=" + memberId + ", productId=" + productId
            + ", product=" + product + ", payId=" + payId + ", buyId=" + buyId + ", crtDt=" + crtDt + ", updDt="
            + updDt + ", startDt=" + startDt + ", endDt=" + endDt + ", remainCount=" + remainCount + ", cashAccount="
            + cashAccount + "]";
  }


}
