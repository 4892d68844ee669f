/* Stand-in for FlycoTabLayout's CustomTabEntity (only an androidx port is served, which does not fit). */
package com.flyco.tablayout.listener;

public interface CustomTabEntity {
    String getTabTitle();

    int getTabSelectedIcon();

    int getTabUnselectedIcon();
}
