package com.zenlanex.stardunk.glue;

import android.content.Context;
import android.content.res.AssetManager;

/**
 * A handle on a native loader, which the engine creates over the app's assets and releases in
 * dispose.
 */
public class Loader {
	private native int newLoader(AssetManager assets, int bufferSize);
	private native void disposeLoader(int nativeInstance);

	private int nativeInstance;

	/**
	 * A bufferSize of -1 gives a loader without a buffer.
	 */
	public Loader(Context ctx, int bufferSize) {
		this.nativeInstance = newLoader(ctx.getAssets(), bufferSize);
	}

	public int getNativeInstance() {
		return nativeInstance;
	}

	public void dispose() {
		disposeLoader(nativeInstance);
		nativeInstance = 0;
	}
}
