package com.brivodor.cast.Helpers;

import com.brivodor.cast.Models.Event;
import com.brivodor.cast.Models.User;

import java.util.Comparator;

/**
 * Compares Users to one another. Accepted users come first, then invited, then declined.
 * Users with the same rsvp status are ordered by account creation date, then by name.
 */
public class UserComparator implements Comparator<User> {

    protected Event event;

    public UserComparator(Event event) {
        this.event = event;
    }

    @Override
    public int compare(User lhs, User rhs) {
        Event.RSVP lhsRsvp = event.getRsvpStatus(lhs);
        Event.RSVP rhsRsvp = event.getRsvpStatus(rhs);

        if (lhsRsvp == rhsRsvp) {
            if (lhs.getAccountCreatedAt() != null) { // the left user has already signed up
                if (rhs.getAccountCreatedAt() != null) { // the right user has already signed up
                    // order the users based on who signed up first
                    return lhs.getAccountCreatedAt().compareTo(rhs.getAccountCreatedAt());
                } else { // the right user was invited but hasn't signed up. Order them after
                    return -1;
                }
            } else {
                if (rhs.getAccountCreatedAt() != null) {
                    // the right user has already signed up. Order them first
                    return 1;
                } else {
                    // both haven't signed up. order based on name.
                    return lhs.getFullName().compareTo(rhs.getFullName());
                }
            }
        } else if (lhsRsvp == Event.RSVP.ACCEPTED) { // lhs is accepted. Rhs is invited or declined. Accepted is first
            return -1;
        } else if (rhsRsvp == Event.RSVP.ACCEPTED) { // rhs is accepted. Lhs is invited or declined. Accepted is first
            return 1;
        } else if (lhsRsvp == Event.RSVP.INVITED) { // lhs is invited. Rhs is declined. invited is first
            return -1;
        } else { // rhs == Event.RSVP.INVITED so lhs is declined. invited is first
            return 1;
        }
    }
}
