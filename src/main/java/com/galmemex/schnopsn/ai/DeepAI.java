/*
 * Declares a class with no fields or methods.
 */
package com.galmemex.schnopsn.ai;

public class DeepAI {
}
