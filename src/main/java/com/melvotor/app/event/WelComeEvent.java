/*
 * Empty bus event; subscribers match on this type alone, without data.
 */
package com.melvotor.app.event;

import com.vise.xsnow.event.IEvent;

public class WelComeEvent implements IEvent {
    public WelComeEvent() {

    }
}
