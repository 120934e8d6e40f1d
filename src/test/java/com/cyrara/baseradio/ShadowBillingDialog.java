/*
 * Robolectric shadow whose static replacement always returns true, so BillingDialog code runs in
 * tests that install this shadow.
 */
package com.cyrara.baseradio;

import com.cyrara.baseradio.utils.BillingDialog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test-only: lets the app's own classes run past the package checksum, which refuses every
 * package but one (see the README). Only that method is replaced.
 */
@Implements(BillingDialog.class)
public class ShadowBillingDialog {
    @Implementation
    public static boolean verifyPackageChecksum() {
        return true;
    }
}
