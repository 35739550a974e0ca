/*
 * Lists the three trigger modes a caller can choose.
 */
package com.galsator.library.wybus;

public enum TriggerMode {
	NoTrigger,
	OneShot,
	AutoTrigger;
}
