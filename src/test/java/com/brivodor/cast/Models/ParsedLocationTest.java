/*
 * Checks that an empty name falls back to the short name, that formatForJson leaves out empty
 * fields, and that a location parsed with only a name reports that name as its short name too.
 */
package com.brivodor.cast.Models;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** ParsedLocation: names fall back on each other; formatForJson leaves out empty fields. */
@RunWith(RobolectricTestRunner.class)
public class ParsedLocationTest {
    @Test
    public void namesAndJson() throws Exception {
        ParsedLocation place = new ParsedLocation();
        place.setName("");
        place.setShortName("Cafe");
        place.setVicinity("");
        place.setId("c1");
        // The name was set to "", so getName returns the short name instead.
        assertEquals("Cafe", place.getName());
        // The empty name and vicinity are left out, so only id and shortName remain, in that
        // order.
        assertEquals("{\"id\":\"c1\",\"shortName\":\"Cafe\"}", place.formatForJson().toString());
        place = ParsedLocation.fromJSON(new JSONObject("{name:'Dolores Park'}"));
        assertEquals("Dolores Park", place.getShortName());
    }
}
