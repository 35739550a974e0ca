/*
 * Exposes an Android Handler through one getter.
 */
package com.galsator.library.wybus;

import android.os.Handler;

public interface WyBusSamplerFragment {

	Handler getSamplerHandler();
}
