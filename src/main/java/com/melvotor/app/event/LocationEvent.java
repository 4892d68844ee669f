/*
 * Field-less bus event; subscribers react to its type, receiving no data.
 */
package com.melvotor.app.event;

import com.vise.xsnow.event.IEvent;

public class LocationEvent implements IEvent {
    public LocationEvent() {

    }
}
