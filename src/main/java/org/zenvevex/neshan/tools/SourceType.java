/*
 * Enumerates three source kinds, internal, external and none, with no behaviour.
 */
package org.zenvevex.neshan.tools;

public enum SourceType {

    internal,

    external,

    none
}
