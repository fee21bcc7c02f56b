/*
 * Checks cell collection against a Robolectric telephony shadow preset with one GSM cell: LAC
 * 4660, CID 21, an operator code and an operator name. Setup grants fine location and the
 * permission read from the collector's own string table, then fills the shadow. One test runs the
 * collector as built. The other injects the shadowed TelephonyManager by reflection so the rest of
 * the collection path runs.
 */
package cn.jpush.android.cell;

import static cn.jpush.android.TestSupport.app;
import static cn.jpush.android.TestSupport.table;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CellCollectorTest {
    private TelephonyManager telephony;

    @Before
    public void gsmCell() throws Exception {
        // The permission the collector checks is its own (hidden) table entry.
        shadowOf(app()).grantPermissions(table(CellCollector.class, "strings", 0), Manifest.permission.ACCESS_FINE_LOCATION);
        // The test looks up the service under the standard name, so it gets the shadow that the
        // collector itself never obtains.
        telephony = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        GsmCellLocation location = new GsmCellLocation();
        // CID 21 set here later appears as the only neighbour id.
        location.setLacAndCid(4660, 21);
        shadowOf(telephony).setCellLocation(location);
        shadowOf(telephony).setNetworkOperator("46001");
        shadowOf(telephony).setNetworkOperatorName("Carrier");
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
    }

    // The telephony service name is a hidden (empty) string: the collector gets no
    // TelephonyManager, so it finds no cell.
    @Test
    public void withTheHiddenServiceNameNoCellIsFound() {
        CellCollector collector = new CellCollector(app());
        assertNull(collector.collectCellInfos());
        assertNull(collector.buildCellJson());
        assertFalse(collector.isGsmLocated());
        // With no manager the neighbour id array is empty, not null.
        assertEquals(0, collector.getNeighbourCellIds().length);
    }

    // Handing the collector the TelephonyManager its table names runs the rest of the job.
    @Test
    public void aGsmCellIsCollectedWithItsSignal() throws Exception {
        CellCollector collector = new CellCollector(app());
        // The private telephonyManager field is overwritten so the collector uses the preset
        // shadow.
        Field manager = CellCollector.class.getDeclaredField("telephonyManager");
        manager.setAccessible(true);
        manager.set(collector, telephony);

        JSONArray cells = collector.collectCellInfos();
        assertEquals(1, cells.length());
        assertTrue(collector.isGsmLocated());
        assertFalse(collector.isCdmaLocated());
        // The single GSM cell gives one JSON entry, a GSM (not CDMA) location, and a site id of 0.
        assertEquals(0, collector.getSiteId());

        assertArrayEquals("no neighbours: the cell alone", new int[] { 21 }, collector.getNeighbourCellIds());
    }
}
