/*
 * Key names for purchase extra-info maps. APP_ID_KEY, APP_ID_ALT_KEY and APP_ID_LEGACY_KEY all
 * share the value "app_id", so they address one and the same entry.
 */
package com.brareno.ui;

public abstract interface PurchaseExtraInfoConsts
{
  public static final String INVOLVE_SERVER = "involve_server";
  public static final String APP_ID_ALT_KEY = "app_id";
  public static final String MOP_APP_ID = "mopAppId";
  public static final String PUBLIC_KEY = "public_key";
  public static final String APP_ID_LEGACY_KEY = "app_id";
  public static final String APP_ID_KEY = "app_id";
  public static final String SUBSCRIPTION_IDS = "subscription_ids";
}
