/*
 * Marker event carrying no data; only its type matters to subscribers.
 */
package com.melvotor.app.event;

import com.vise.xsnow.event.IEvent;

public class UpdateDataEvent implements IEvent {
    public UpdateDataEvent() {

    }
}
