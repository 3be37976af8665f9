/*
 * Declares an empty class with no fields or methods.
 */
package com.torvemex.zmobile3.main.util.bluetooth.barcode.pm3;

public class pmAppData {
}
