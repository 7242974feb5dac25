package com.quadanex.erci.menu;

/**
 * Adapter of the sliding menu, which stays locked closed.
 */
public class MenuListAdapter {
}
