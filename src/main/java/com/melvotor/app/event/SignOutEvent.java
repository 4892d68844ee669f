/*
 * Empty event class; its arrival is the whole message, nothing attached.
 */
package com.melvotor.app.event;

import com.vise.xsnow.event.IEvent;

public class SignOutEvent implements IEvent{
    public SignOutEvent(){

    }
}
