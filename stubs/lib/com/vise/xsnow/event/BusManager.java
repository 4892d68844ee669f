/* Stand-in for XSnow's BusManager: the bus is EventBus's default instance. */
package com.vise.xsnow.event;

import org.greenrobot.eventbus.EventBus;

public final class BusManager {
    private BusManager() {
    }

    public static EventBus getBus() {
        return EventBus.getDefault();
    }
}
