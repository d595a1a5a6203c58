package com.melvatia.drumpadmachine;

/**
 * Pad selection callbacks: onSelected receives the pad number; onConfirm takes no arguments.
 */
public interface PadCallbacks {

    interface Listener {
        void onConfirm();

        void onSelected(int padNum);
    }
}
