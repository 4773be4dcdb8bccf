package com.brivodor.cast.Helpers;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.brivodor.cast.Models.FullContact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class ContactsLookupHelper {

    /**
     * Queries the contacts data table for phone numbers and emails in one pass, merges them per contact
     * and returns the contacts that have a phone number, ordered by last contacted time.
     * @param context
     * @return the merged contacts with at least one phone number
     */
    public static ArrayList<FullContact> getOrderedContactsList(Context context)
    {
        ArrayList<FullContact> contacts = new ArrayList<FullContact>();
        Cursor people = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                null,
                ContactsContract.Data.MIMETYPE + "=? OR " + ContactsContract.Data.MIMETYPE + "=?",
                new String[] {ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE},
                ContactsContract.Data.CONTACT_ID);

        //Set up the column indexes of the result
        int idIndex = people.getColumnIndex(ContactsContract.Data.CONTACT_ID);
        int nameIndex = people.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
        int contactIndex = people.getColumnIndex(ContactsContract.Data.DATA1);
        int typeIndex = people.getColumnIndex(ContactsContract.Data.MIMETYPE);
        int lastContactedIndex = people.getColumnIndex(ContactsContract.Data.LAST_TIME_CONTACTED);

        HashMap<Integer, FullContact> contactMerger = new HashMap<Integer, FullContact>();

        if (!people.moveToFirst()) {
            people.close();
            return contacts;
        }
        do {
            String id = people.getString(idIndex);
            String displayName = people.getString(nameIndex);
            String contact = people.getString(contactIndex);
            String type = people.getString(typeIndex);
            long lastContacted = people.getLong(lastContactedIndex);
            if(displayName!=null && displayName.length()>0)
            {

                Integer contactId = new Integer(id);
                if (contactMerger.containsKey(contactId))
                {
                    FullContact prevContact = contactMerger.get(contactId);
                    if (type.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE))
                    {
                        prevContact.getPhoneNumber().add(contact);
                    }
                    else
                    {
                        prevContact.getEmail().add(contact);//The contact on screen right now is an email
                    }
                    if (prevContact.getLastContacted()>lastContacted)
                    {
                        prevContact.setLastContacted(lastContacted);
                    }
                }
                else {
                    //Creates a new contact with the information if it doesn't already exist
                    FullContact thisContact = new FullContact();

                    ArrayList<String> phoneNumbers = new ArrayList<String>();
                    ArrayList<String> emails = new ArrayList<String>();

                    if (type.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE))//If this contact is a phone number
                    {
                        phoneNumbers.add(contact);
                    }
                    else//It is an email
                    {
                        emails.add(contact);
                    }
                    thisContact.setCallerName(displayName);
                    thisContact.setId(id);
                    thisContact.setPhoneNumber(phoneNumbers);
                    thisContact.setEmail(emails);
                    thisContact.setLastContacted(lastContacted);
                    contactMerger.put(contactId, thisContact);
                }

            }

        }while (people.moveToNext()); //Cursor loop itself grabs numbers for the same person if they're in the list
        people.close();
        ArrayList<FullContact> sortedContacts = new ArrayList<FullContact>(contactMerger.values());
        Collections.sort(sortedContacts, new Comparator<FullContact>() {
            @Override
            public int compare(FullContact lhs, FullContact rhs) {
                return lhs.getLastContacted() == rhs.getLastContacted() ? 0 : (lhs.getLastContacted() > rhs.getLastContacted()) ? -1 : 1;
            }
        });
        //add back in the sorted list
        contacts.addAll(sortedContacts);

        //get rid of contacts with no phone numbers
        ArrayList<FullContact> contactsToRemove = new ArrayList<FullContact>();
        for (FullContact contact: contacts) {
            if (contact.getPhoneNumber() == null || contact.getPhoneNumber().isEmpty()) {
                contactsToRemove.add(contact);
            }
        }
        contacts.removeAll(contactsToRemove);

        return contacts;
    }


    /**
     * Called past getOrderedContactsList when a specific contact wants more info then just a name and number
     * Will pull up all Emails and Phone Numbers associated with that contact
     * @param thisContact
     * @param context application context
     * @return the contact with its phone numbers and emails filled in
     */
    public static FullContact getContactDetails(FullContact thisContact, Context context)
    {
        Cursor pCur = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                new String[]{thisContact.getId()}, null);
        ArrayList<String> numbers = new ArrayList<String>();
        ArrayList<String> emails = new ArrayList<String>();

        while (pCur.moveToNext()) {
            numbers.add(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
        }
        pCur.close();

        //Now again for Email
        Cursor cur1 = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID +" = ?",
                new String[]{thisContact.getId()}, null);
        while (cur1.moveToNext())
        {
            emails.add(cur1.getString(cur1.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)));
        }
        cur1.close();
        thisContact.setPhoneNumber(numbers);
        thisContact.setEmail(emails);
        return thisContact;
    }
}
