// Stand-in for the card payment provider's SDK (its card check callback, under the short name the
// app implements). See com.a.a.CardCheck.
package com.a.a.e;

/**
 * Receives the provider's answer to a card check, on the main thread.
 */
public interface b {

    void a(com.a.a.a.a response);
}
