package com.galmemex.schnopsn.communication.data;

/**
 * Common base of the objects built from the server's user JSON.
 */
public abstract class XMPPAbstractObject {
}
