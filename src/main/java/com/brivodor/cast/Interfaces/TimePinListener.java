/*
 * Callback that receives a calendar date chosen to be pinned.
 */
package com.brivodor.cast.Interfaces;

import java.util.Calendar;

public interface TimePinListener {
    void pinDate(Calendar date);
}
