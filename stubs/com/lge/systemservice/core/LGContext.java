/*
 * Stand-in for the vendor's system service context: it hands out the smart cover manager and
 * no other vendor service.
 */
package com.lge.systemservice.core;

import android.content.Context;

public class LGContext {
    public LGContext(Context context) {
    }

    public Object getLGSystemService(String name) {
        return "smartcover".equals(name) ? new SmartCoverManager() : null;
    }
}
