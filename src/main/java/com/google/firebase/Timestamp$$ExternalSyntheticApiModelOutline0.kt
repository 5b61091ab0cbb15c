/*
 * Static helpers, each forwarding one call to an Android or library API: reading root window
 * insets or an autofill id, building a DelegateLastClassLoader or PriorityQueue, and setting
 * gesture-exclusion rects, keyboard navigation clusters or autofill structure. They share no state
 * and need no call order, and overloads differ only by parameter types.
 */
package com.google.firebase

import android.graphics.Rect
import android.view.ViewStructure
import android.view.WindowInsets
import android.view.autofill.AutofillId
import com.google.android.exoplayer2.ui.DefaultTimeBar
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.textfield.TextInputLayout
import dalvik.system.DelegateLastClassLoader
import java.util.Comparator
import java.util.PriorityQueue

object `Timestamp$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    fun m(snackbarBaseLayout: BaseTransientBottomBar.SnackbarBaseLayout): WindowInsets? {
        // Returns null while the snackbar layout is not attached to a window.
        return snackbarBaseLayout.getRootWindowInsets()
    }

    @JvmStatic
    fun m(textInputLayout: TextInputLayout): AutofillId? {
        return textInputLayout.getAutofillId()
    }

    @JvmStatic
    fun m(dexPath: String?, parent: ClassLoader?): DelegateLastClassLoader {
        // The loader searches dexPath before parent, reversing the usual parent-first lookup.
        return DelegateLastClassLoader(dexPath, parent)
    }

    @JvmStatic
    fun <T> m(comparator: Comparator<in T>?): PriorityQueue<T> {
        // A null comparator makes the queue order elements by their natural ordering.
        return PriorityQueue(comparator)
    }

    // Empty outlined stub.
    @JvmStatic
    fun m() {
    }

    @JvmStatic
    fun m(defaultTimeBar: DefaultTimeBar, list: List<Rect>?) {
        defaultTimeBar.setSystemGestureExclusionRects(list)
    }

    @JvmStatic
    fun m(appBarLayout: AppBarLayout, isCluster: Boolean) {
        appBarLayout.setKeyboardNavigationCluster(isCluster)
    }

    @JvmStatic
    fun m(textInputLayout: TextInputLayout, viewStructure: ViewStructure?, flags: Int) {
        textInputLayout.onProvideAutofillStructure(viewStructure, flags)
    }

    // Empty outlined stub.
    @JvmStatic
    fun `m$1`() {
    }

    @JvmStatic
    fun `m$1`(textInputLayout: TextInputLayout, viewStructure: ViewStructure?, flags: Int) {
        // Takes the same arguments as the three-parameter m, but fills the virtual autofill
        // structure instead.
        textInputLayout.onProvideAutofillVirtualStructure(viewStructure, flags)
    }

    // Empty outlined stub.
    @JvmStatic
    fun `m$2`() {
    }
}
