package com.brivodor.cast.Helpers;

import java.util.Date;

public class RequestThrottler {

    private boolean isRequestInProgress;
    private long timeout;
    private long lastRequestTime;

    public RequestThrottler(long timeout) {
        this.timeout = timeout;
        this.lastRequestTime = 0;
    }

    protected boolean hasTimeoutExpired() {
        long now = new Date().getTime();
        return now - lastRequestTime > timeout;
    }


    /**
     * Given whether or not new data is available, will this throttler allow a service call (currently?)
     * @param newDataAvailable
     * @return true if no request is in progress and either new data is available or the timeout has expired
     */
    public boolean shouldMakeRequest(boolean newDataAvailable) {
        return !isRequestInProgress && (newDataAvailable || hasTimeoutExpired());
    }

    /**
     * Return true if the request will be made, but takes the next step to ensure it is really made. This is needed
     * so that we don't make 2 calls to get the boolean and actually make a request when the request was made between the two calls.
     * @param newDataAvailable
     * @return true if the request should be made; it is then marked as in progress
     */
    public boolean willMakeRequest(boolean newDataAvailable) {
        boolean result = shouldMakeRequest(newDataAvailable);
        if (result) {
            didMakeRequest();
        }
        return result;
    }

    public void didMakeRequest() {
        this.isRequestInProgress = true;
        this.lastRequestTime = new Date().getTime();
    }

    public void didCompleteRequest() {
        this.isRequestInProgress = false;
    }
}
