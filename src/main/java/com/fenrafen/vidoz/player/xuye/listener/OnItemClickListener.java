/*
 * Reports a clicked row by position; implementers look up the item themselves.
 */
package com.fenrafen.vidoz.player.xuye.listener;

public interface OnItemClickListener {
    void onItemClick(int position);
}
