/*
 * Gives every SurfaceView under test a holder drawing into a Bitmap. It counts the frames posted,
 * which Android does not expose, and frame() copies the last frame under the same lock that
 * lockCanvas holds.
 */
package com.alrotra.butterflytap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Host stand-in: Robolectric's SurfaceView has no surface to draw on. This shadow's holder keeps a
 * Bitmap of the size given to setFixedSize, hands out a Canvas on it from lockCanvas, and counts
 * the frames posted back, so the game loop draws real frames. Registered in robolectric.properties.
 */
@Implements(SurfaceView.class)
public class ShadowBitmapSurfaceView extends ShadowSurfaceView {
	private final BitmapHolder holder = new BitmapHolder();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	public static class BitmapHolder extends FakeSurfaceHolder {
		private final ReentrantLock lock = new ReentrantLock();
		private Bitmap bitmap;
		volatile int frames;

		@Override
		public void setFixedSize(int width, int height) {
			lock.lock();
			try {
				if (width > 0 && height > 0
						&& (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height)) {
					bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				}
			} finally {
				lock.unlock();
			}
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			lock.lock();
			if (bitmap == null) {
				lock.unlock();
				return null;
			}
			return new Canvas(bitmap);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			frames++;
			lock.unlock();
		}

		/** A copy of the last frame posted. */
		Bitmap frame() {
			lock.lock();
			try {
				return bitmap.copy(Bitmap.Config.ARGB_8888, false);
			} finally {
				lock.unlock();
			}
		}
	}
}
