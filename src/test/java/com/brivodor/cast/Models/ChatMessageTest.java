/*
 * Feeds ChatMessage.setParsedLocationFromJSON location entities nested under wit, outcome and
 * entities, first as a list and then as a single object. It checks the resulting map from each
 * value to its parsed place.
 */
package com.brivodor.cast.Models;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** ChatMessage.setParsedLocationFromJSON: a list or a single place, entries without value dropped. */
@RunWith(RobolectricTestRunner.class)
public class ChatMessageTest {
    @Test
    public void parsedLocations() throws Exception {
        ChatMessage chat = new ChatMessage("meet at Dolores Park", null);
        // The second entry has a parsed part but no value, so it is left out; the keys come from
        // value, not from parsed.name.
        chat.setParsedLocationFromJSON(new JSONObject("{wit:{outcome:{entities:{location:["
                + "{value:'Dolores Park',parsed:{name:'Dolores Park',id:'p1'}},{parsed:{name:'Nowhere'}}]}}}}"));
        assertEquals(Collections.singleton("Dolores Park"), chat.getParsedLocations().keySet());
        assertEquals("p1", chat.getParsedLocations().get("Dolores Park").getId());
        // The single object has no parsed part, and the earlier Dolores Park key is gone, so each
        // call replaces the map instead of adding to it.
        chat.setParsedLocationFromJSON(new JSONObject("{wit:{outcome:{entities:{location:{value:'the park'}}}}}"));
        assertEquals(Collections.singleton("the park"), chat.getParsedLocations().keySet());
    }
}
