/*
 * Selects how TransferMessage decodes a reply; Other makes getWyBusValue return null.
 */
package com.galsator.library.wybus;

public enum WyBusValueType {
	DisplayAngle,
	Temperature,
	Other
}
