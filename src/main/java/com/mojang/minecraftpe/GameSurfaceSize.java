/*
 * Remembers the last accepted width, height and keyboard value so callers learn whether a new
 * measurement differs; reset forgets them.
 */
package com.mojang.minecraftpe;

final class GameSurfaceSize {
	private int width = -1;
	private int height = -1;
	private int keyboard = Integer.MIN_VALUE;

	public GameSurfaceSize() {
	}

	public boolean changed(final int newWidth, final int newHeight, final int newKeyboard) {
		// A zero or negative size never counts as a change and leaves the stored values untouched.
		if (newWidth <= 0 || newHeight <= 0) {
			return false;
		}

		if (this.width != newWidth || this.height != newHeight || this.keyboard != newKeyboard) {
			this.width = newWidth;
			this.height = newHeight;
			this.keyboard = newKeyboard;
			return true;
		}
		return false;
	}

	public void reset() {
		this.width = -1;
		this.height = -1;
		this.keyboard = Integer.MIN_VALUE;
	}
}
