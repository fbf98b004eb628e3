package com.ixtenix.funnetworks.util;

/**
 * Marks classes whose field names must stay as they are, because JSON is read into them by name.
 */
public interface NonObfuscatable {
}
