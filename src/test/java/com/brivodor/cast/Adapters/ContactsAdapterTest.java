package com.brivodor.cast.Adapters;

import android.app.Activity;
import android.widget.CheckedTextView;

import com.brivodor.cast.AppHarness;
import com.brivodor.cast.Models.FullContact;
import com.brivodor.cast.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** ContactsAdapter: case-insensitive name filter, all shown when nothing matches, check marks kept across filtering. */
public class ContactsAdapterTest extends AppHarness {
    private static ContactsAdapter adapter;

    private static void filter(String text, int count) {
        adapter.getFilter().filter(text);
        await("filter " + text, () -> adapter.getCount() == count);
    }

    private static boolean checked(int row) {
        return ((CheckedTextView) adapter.getView(row, null, null).findViewById(R.id.contactName)).isChecked();
    }

    @Test
    public void filtersByNameAndKeepsChecks() {
        List<FullContact> contacts = new ArrayList<>();
        for (String name : new String[] {"Al Bo", "Bea Ng", "Cy Lo"}) {
            FullContact contact = new FullContact();
            contact.setCallerName(name);
            contacts.add(contact);
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        adapter = new ContactsAdapter(activity, R.layout.contacts_list_item, contacts);
        filter("CY", 1);
        adapter.setCheckedIndex(0, true);
        filter("zz", 3);
        assertFalse(checked(0));
        assertFalse(checked(1));
        assertTrue(checked(2));
        filter("cy", 1);
        assertTrue(checked(0));
    }
}
