/*
 * One-shot marker posted by BillingManager. The dialog sets consumed so each event is handled only
 * once.
 */
package com.cyrara.baseradio.utils;

/**
 * One-shot event posted when a purchase succeeds
 */
public final class PurchaseEvent {
    boolean consumed = false;
}
