package com.torlano.library.model;

/**
 * The fixed settings of one app that the library reads.
 */
public interface AppInterface {
    int getAppId();
    boolean isManagingNotificationImage();
}
