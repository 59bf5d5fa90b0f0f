/*
 * Implemented by objects that can convert themselves into a ResponseData.
 */
package net.evnerix.platform.framework.common;

public interface ToResponseData {
    public ResponseData toResponseData();
}
