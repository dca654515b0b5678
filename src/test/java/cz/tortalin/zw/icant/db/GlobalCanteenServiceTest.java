/*
 * Checks that GlobalCanteenService maps course-type symbols to their names from the sample data
 * and stores a version string in the verze table.
 */
package cz.tortalin.zw.icant.db;

import static org.junit.Assert.assertEquals;

import cz.tortalin.zw.icant.ContextTest;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Canteen-wide data. */
public class GlobalCanteenServiceTest extends ContextTest {

    @Autowired
    private GlobalCanteenService globalCanteenService;

    @Test
    public void courseTypeNameAndVersion() {
        assertEquals("Oběd", globalCanteenService.getChodNameBySymbol("O"));
        assertEquals("Nevyužito", globalCanteenService.getChodNameBySymbol("DS"));
        globalCanteenService.updateJidelnaVersion("1.2.3-SNAPSHOT");
        // Only the first ten characters of the 14-character version are expected to be kept.
        assertEquals("1.2.3-SNAP", jdbc.queryForObject("SELECT iCanteen FROM verze", String.class));
    }
}
