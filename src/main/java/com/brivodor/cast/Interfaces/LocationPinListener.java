/*
 * Callback that receives a location to pin, as raw text or parsed.
 */
package com.brivodor.cast.Interfaces;

import com.brivodor.cast.Models.ParsedLocation;

public interface LocationPinListener {
    void pinLocation(String location);

    void pinLocation(ParsedLocation location);
}
