/*
 * Robolectric tests of the station list screen: one binds the player service through Host, then
 * builds StationsActivity and checks that its toolbar, tab layout and pager were inflated; the
 * other expects the real package checksum check to throw.
 */
package com.cyrara.baseradio;

import com.cyrara.baseradio.activities.StationsActivity;
import com.cyrara.baseradio.utils.BillingDialog;
import com.cyrara.bestcountry.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class StationsActivityTest {

    @After
    public void tearDown() {
        Host.newProcess();
    }

    @Test
    public void buildsTheStationListScreenWithItsViews() {
        Host.bindPlayerService();
        StationsActivity activity = Robolectric.buildActivity(StationsActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.toolbar));
        assertNotNull(activity.findViewById(R.id.tab_layout));
        assertNotNull(activity.findViewById(R.id.pager));
    }

    @Test
    public void realPackageChecksumRefusesThisPackage() {
        // Shadow.directlyOn calls the real static method and skips any shadow installed for
        // BillingDialog, so the RuntimeException has to come from the method's own code.
        assertThrows(RuntimeException.class,
                () -> Shadow.directlyOn(BillingDialog.class, "verifyPackageChecksum"));
    }
}
