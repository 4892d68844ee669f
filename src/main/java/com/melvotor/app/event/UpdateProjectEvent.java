/*
 * Field-less event posted purely as a signal, with no payload.
 */
package com.melvotor.app.event;

import com.vise.xsnow.event.IEvent;

public class UpdateProjectEvent implements IEvent {
    public UpdateProjectEvent() {

    }
}
