/*
 * Installs fake device contact rows through DeviceContacts and calls
 * ContactsLookupHelper.getOrderedContactsList. It checks that the rows sharing contact id 5 become
 * one FullContact holding both phones and both emails, next to a separate entry for id 6.
 */
package com.brivodor.cast.Helpers;

import com.brivodor.cast.AppHarness;
import com.brivodor.cast.Models.FullContact;
import com.brivodor.cast.jobs.DeviceContacts;

import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** ContactsLookupHelper: the phone and email rows of one contact merge into one entry. */
public class ContactsLookupHelperTest extends AppHarness {
    @Test
    public void mergesPhonesAndEmailsOfOneContact() {
        // Each row holds a contact id, a display name, a value, a row kind and a further number.
        // Ida's email and phone rows are interleaved.
        DeviceContacts.install(new Object[] {5, "Ida Roe", "ida@mail.test", DeviceContacts.EMAIL, 9},
                new Object[] {5, "Ida Roe", "5550130001", DeviceContacts.PHONE, 9},
                new Object[] {5, "Ida Roe", "5550130002", DeviceContacts.PHONE, 9},
                new Object[] {5, "Ida Roe", "roe@mail.test", DeviceContacts.EMAIL, 9},
                new Object[] {6, "Jo Kim", "5550130003", DeviceContacts.PHONE, 1});
        List<FullContact> contacts = ContactsLookupHelper.getOrderedContactsList(app);
        assertEquals(2, contacts.size());
        FullContact ida = contacts.get(0);
        assertEquals("5", ida.getId());
        // Within each list, the values keep the order in which their rows arrive.
        assertEquals(List.of("5550130001", "5550130002"), ida.getPhoneNumber());
        assertEquals(List.of("ida@mail.test", "roe@mail.test"), ida.getEmail());
        // The helper has closed the cursor it read from.
        assertTrue("cursor closed", DeviceContacts.last.isClosed());
    }
}
