package de.gartatra.washapp.android.listeners;

/**
 * Gets the first chance to handle a back press in MainActivity.
 */
public interface OnBackPressedListener {

    /**
     * @return true if the back press was handled
     */
    boolean onBackPressed();
}
