/*
 * AppProduct.lifeType holds one of these, or null when unset.
 */
package com.brareno.core.model.purchase;

/**
 * Whether a bought item is used up, kept, or renewed.
 */
public enum ProductLifeType {
    CONSUMABLE, NONCONSUMABLE, SUBSCRIPTION
}
