/*
 * Marker event with no fields; posting it signals by type alone.
 */
package com.melvotor.app.event;

import com.vise.xsnow.event.IEvent;

public class ChooseProjectEvent implements IEvent {
    public ChooseProjectEvent() {

    }
}
