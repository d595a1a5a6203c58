/*
 * Package-private, so only this package implements it; a failure carries no reason or code.
 */
package com.melvatia.drumpadmachine;

/**
 * Result of a wallet request, delivered on the main thread: the wallet JSON on success.
 */
abstract class PurchaseCallback {

    abstract void onSuccess(String json);

    abstract void onFailure();
}
