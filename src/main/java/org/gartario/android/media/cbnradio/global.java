/*
 * Declares an empty final class with no fields or methods.
 */
package org.gartario.android.media.cbnradio;

public final class global {

}
