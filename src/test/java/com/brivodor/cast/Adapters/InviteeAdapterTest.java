package com.brivodor.cast.Adapters;

import com.brivodor.cast.AppHarness;
import com.brivodor.cast.Models.Event;
import com.brivodor.cast.Models.EventCache;
import com.brivodor.cast.Models.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** InviteeAdapter with UserComparator: accepted, invited, declined; signed-up first, then by name; sections and header ids. */
public class InviteeAdapterTest extends AppHarness {
    @Test
    public void ordersUsersIntoRsvpSections() throws Exception {
        JSONArray invitees = new JSONArray();
        String[][] users = {{"Cy", "invited", null}, {"Zoe", "declined", null}, {"Bea", "invited", null},
                {"Al", "invited", "2015-05-01T00:00:00.000Z"}, {"Max", "accepted", "2015-02-01T00:00:00.000Z"},
                {"Eve", "accepted", "2015-01-01T00:00:00.000Z"}, {"Dot", "declined", "2015-01-01T00:00:00.000Z"}};
        for (String[] user : users) {
            invitees.put(new JSONObject().put("id", "id" + user[0]).put("fullName", user[0]).put("profilePhotoId", "p")
                    .put("rsvp", user[1]).put("accountCreatedAt", user[2]));
        }
        Event event = EventCache.fromJSON(new JSONObject().put("id", "e").put("description", "d").put("creator", "idEve")
                .put("invitees", invitees));
        InviteeAdapter adapter = new InviteeAdapter(app, event, event.getInvitees());
        StringBuilder names = new StringBuilder();
        StringBuilder sections = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.append(((User) adapter.getItem(i)).getFullName()).append(' ');
            sections.append(adapter.getSectionForPosition(i)).append(adapter.getHeaderId(i));
        }
        assertEquals("Eve Max Al Bea Cy Dot Zoe ", names.toString());
        assertEquals("00001111112222", sections.toString());
        assertEquals(5, adapter.getPositionForSection(2));
        assertEquals(5, adapter.getPositionForSection(9));
    }
}
