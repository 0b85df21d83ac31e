/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: the game only keeps
 * the handle that DirectUtils.getDirectGraphics returns and calls none of its members.
 */
package com.nokia.mid.ui;

/**
 * Empty here, whereas Nokia's interface declares drawing methods and constants.
 */
public interface DirectGraphics {
}
