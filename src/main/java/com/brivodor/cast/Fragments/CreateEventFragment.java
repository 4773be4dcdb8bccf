/*
 * Collects an event description and hands it to the contacts screen. onCreateView gives the
 * contacts button a font and a click handler. The handler refuses to go on while the description
 * is empty, and otherwise starts ContactsActivity for a result with the typed text attached.
 */
package com.brivodor.cast.Fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.brivodor.cast.Activities.ContactsActivity;
import com.brivodor.cast.Helpers.TypefaceCache;
import com.brivodor.cast.R;

public class CreateEventFragment extends Fragment {
  EditText description;
  Button contactsButton;
  String whenOptionModifier = "";

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_create_event, container, false);
    description = (EditText) v.findViewById(R.id.descriptionEditText);
    contactsButton = (Button) v.findViewById(R.id.contactsButton);

    Typeface font = TypefaceCache.get(getActivity(),
        "fonts/fontawesome-webfont.ttf");
    contactsButton.setTypeface(font);

    contactsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // An empty description stops here. It shows a dialog that back or an outside tap can't
        // close, its OK button only closes it, and no screen is started.
        if (description.getText() == null || description.getText().length() == 0) {
          AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
          builder
              .setMessage("A description of the event is required!")
              .setCancelable(false)
              .setPositiveButton(getResources().getString(android.R.string.ok),
                  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                  });
          AlertDialog alert = builder.create();
          alert.show();
          return;
        }

        Intent contactsIntent = new Intent(getActivity(), ContactsActivity.class);
        // The text goes under the key "eventDescription", so whatever reads this extra must use
        // the same key.
        contactsIntent.putExtra("eventDescription", description.getText().toString());
        // Request code 0 is used; because the fragment starts the activity itself, the result
        // comes back to this fragment's onActivityResult.
        startActivityForResult(contactsIntent, 0);
      }
    });
    return v;
  }
}
