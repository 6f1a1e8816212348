/*
 * Lists four alternatives as constants, with no fields or methods of their own.
 */
package org.quaritix.server.util;

public enum NetMethod {
    useXml, 
    useWox, 
    useGson, 
    useJava
}
