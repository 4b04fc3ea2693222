/*
 * Stand-in for the dm7 barcodescanner IViewFinder, written for this project.
 */
package me.dm7.barcodescanner.core;

import android.graphics.Rect;

public interface IViewFinder {
    Rect getFramingRect();
}
