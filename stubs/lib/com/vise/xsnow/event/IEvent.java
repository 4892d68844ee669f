/* Stand-in for XSnow's event marker interface. */
package com.vise.xsnow.event;

public interface IEvent {
}
