/*
 * Holds two strings as public, freely writable fields named first and second.
 */
package com.lornerex.data;

public class TextPair {
    public String first;
    public String second;
}
