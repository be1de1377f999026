/*
 * Single-method callback that hands over a row position, nothing else.
 */
package com.fenrafen.vidoz.player.xuye.listener;

/**
 * Called when a row's option button is pressed.
 */
public interface OnItemActionListener {
    void onClick(int position);
}
