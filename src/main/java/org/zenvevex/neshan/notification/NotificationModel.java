package org.zenvevex.neshan.notification;

/**
 * These constant names are matched by NotificationModel.valueOf against the stored "model" string,
 * so renaming one breaks parsing of saved messages.
 */
public enum NotificationModel {

    normal,

    bigtext,

    bigimage,

    custom

}
