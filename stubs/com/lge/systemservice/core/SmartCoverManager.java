/*
 * Stand-in for the vendor's smart cover device. The cover is open (0) until the device side
 * reports another state through setCoverState, such as 5 when it is flipped over.
 */
package com.lge.systemservice.core;

public class SmartCoverManager {
    private int mCoverState = 0;

    public int getCoverState() {
        return mCoverState;
    }

    /** The device side: the cover reports a new state. */
    public void setCoverState(int state) {
        mCoverState = state;
    }
}
