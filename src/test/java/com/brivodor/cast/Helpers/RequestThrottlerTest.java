package com.brivodor.cast.Helpers;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** RequestThrottler: a request in progress blocks; afterwards new data goes at once, a plain refresh only after the timeout. */
public class RequestThrottlerTest {
    @Test
    public void inProgressBlocksThenNewDataOrTimeoutAllows() throws Exception {
        RequestThrottler throttler = new RequestThrottler(60000);
        assertTrue(throttler.willMakeRequest(false));
        assertFalse(throttler.willMakeRequest(true));
        throttler.didCompleteRequest();
        assertFalse(throttler.willMakeRequest(false));
        assertTrue(throttler.willMakeRequest(true));
        RequestThrottler quick = new RequestThrottler(1);
        quick.willMakeRequest(true);
        quick.didCompleteRequest();
        Thread.sleep(20);
        assertTrue(quick.willMakeRequest(false));
    }
}
