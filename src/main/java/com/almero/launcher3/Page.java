/*
 * Lets a page report its child count and remove all its views.
 */
package com.almero.launcher3;

interface Page {
    void removeAllViewsOnPage();
    int getPageChildCount();
}
