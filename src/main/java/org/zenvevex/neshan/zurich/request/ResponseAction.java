/*
 * Enumerates the three answer choices a response can take.
 */
package org.zenvevex.neshan.zurich.request;

public enum ResponseAction {
    Accept,
    Reject,
    Always
}
