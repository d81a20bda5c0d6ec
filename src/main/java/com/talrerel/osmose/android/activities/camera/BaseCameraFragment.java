/*
 * Shared lifecycle for a fragment that shows a live camera preview on a texture view and takes
 * photos on request. Subclasses supply the camera operations, and this class decides when they
 * run. The camera opens on resume, or once the surface becomes available, and closes on pause. An
 * orientation listener drives rotation updates, and a take-photo UI action starts a capture. A
 * one-permit semaphore orders opening against closing: lockAndOpenCamera acquires it and
 * openCamera implementations release it through updateSizes, while onPause takes and returns it
 * around closing. The sizes published by updateSizes are later passed with each saved file to the
 * capture display.
 */
package com.talrerel.osmose.android.activities.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.activities.fragments.BaseFragment;
import com.talrerel.osmose.android.util.views.AutoFitTextureView;
import com.talrerel.osmose.android.util.views.ViewPresenter;
import com.talrerel.osmose.core.analytics.AppController;
import com.talrerel.osmose.core.listener.ActionListener;
import com.talrerel.osmose.core.report.ReportBuilder;
import com.talrerel.osmose.core.geometry.FloatVector2;
import com.talrerel.osmose.core.geometry.IntVector2;

import java.io.File;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Base class for fragment displaying camera images.
 */

public abstract class BaseCameraFragment extends BaseFragment implements ActionListener
{
	////////////
	// FIELDS //
	////////////
	protected TextureHolder textureHolder = new TextureHolder();
	// Rotation detector allowing to manage X80 devices
	private OrientationEventListener orientationListener;
	/**
	 * Set only after openCamera returns normally and cleared in onPause; onPause calls closeCamera
	 * only while it is true.
	 */
	private boolean cameraOpen;

	// Semaphore to prevent the application from exiting before closing the camera.
	private final Semaphore cameraLock = new Semaphore(1);
	/**
	 * Registered in onResume only when the texture is not yet available; the availability callback
	 * opens the camera, and later size changes are forwarded to onSurfaceSizeChanged.
	 */
	private final TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener()
	{
		@Override
		public final void onSurfaceTextureAvailable(
				@NonNull final SurfaceTexture surfaceTexture,
				final int width,
				final int height
		)
		{
			lockAndOpenCamera();
		}

		@Override
		public final void onSurfaceTextureSizeChanged(
				@NonNull final SurfaceTexture surfaceTexture,
				final int width,
				final int height
		)
		{
			onSurfaceSizeChanged();
		}

		@Override
		public final boolean onSurfaceTextureDestroyed(@NonNull final SurfaceTexture surfaceTexture)
		{
			// Returning true lets the TextureView release the SurfaceTexture itself.
			return true;
		}

		@Override
		public final void onSurfaceTextureUpdated(@NonNull final SurfaceTexture surfaceTexture)
		{
			// Nothing to do
		}
	};

	/**
	 * Latest sizes published by openCamera through updateSizes; savePicture passes them along with
	 * each saved file.
	 */
	protected final IntVector2 pictureSize = new IntVector2();
	protected final FloatVector2 sensorSize = new FloatVector2();
	protected final FloatVector2 viewAngle = new FloatVector2();



	//////////////////
	// ABSTRACTIONS //
	//////////////////
	protected abstract void openCamera();
	/**
	 * Receives a Surface.ROTATION_* value from the display, only after the orientation listener
	 * sees both a new quadrant and a changed display rotation.
	 */
	protected abstract void updateRotation(int rotation);
	protected abstract void takePicture(File whereToSave);
	protected abstract void closeCamera();
	protected abstract void onSurfaceSizeChanged();



	/////////////
	// METHODS //
	/////////////
	// ===============================================================================================
	//   CONSTRUCTION
	// ===============================================================================================
	@Override
	public void onAttach(final Context context)
	{
		super.onAttach(context);
		// Registers for UI actions so onAction can start captures; paired with removeListener in
		// onDetach.
		AppController.getPricingService().addListener(this);
	}

	// ===============================================================================================
	//   VIEW MANAGEMENT
	// ===============================================================================================
	// =======
	// Create
	// =======

	@Override
	public void onCreate(@Nullable final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Turns raw device orientation readings into rotation updates only when the display has
		// actually rotated.
		orientationListener = new OrientationEventListener(getContext(),
			SensorManager.SENSOR_DELAY_NORMAL)
		{
			// Quadrant of the last accepted device orientation (orientation / 90), or -1 until the
			// first event; lastRotation holds the last display rotation seen.
			private int bucket = -1;
			private int lastRotation = -1;

			@Override
			public final void onOrientationChanged(final int orientation)
			{
				if (getActivity() == null || !isAdded()) { return; }

				// The first event only records the quadrant and display rotation; openCamera
				// applies the current rotation itself, so no update is sent here.
				if (bucket == -1)
				{
					setBucket(orientation);
					rotationChanged();
				}
				else
				{
					// Example: with bucket 1 (90 to 179 degrees), a reading of 200 gives quadrant
					// 2. The update fires only if the display rotation also differs from the last
					// one seen; otherwise the bucket is kept, so later readings in the new
					// quadrant retry until the display has turned.
					final boolean bucketChanged = orientation / 90 != bucket;
					if (bucketChanged && rotationChanged())
					{
						setBucket(orientation);
						updateRotation(
								getActivity().getWindowManager().getDefaultDisplay().getRotation());
					}
				}
			}

			private void setBucket(final int orientation)
			{
				bucket = orientation / 90;
			}

			private boolean rotationChanged()
			{
				// Stores the new rotation as a side effect, so it returns true once per change;
				// the && above calls it only when the quadrant changed.
				final int rotation = getActivity().getWindowManager().getDefaultDisplay()
						.getRotation();
				if (rotation != lastRotation)
				{
					lastRotation = rotation;
					return true;
				}
				return false;
			}
		};
	}

	// =============
	// Inflate view
	// =============
	@Override
	public View onCreateView(
			final LayoutInflater inflater,
			@Nullable final ViewGroup container,
			@Nullable final Bundle savedInstanceState)
	{
		final View rootView = inflater.inflate(R.layout.fragment_camera, container, false);
		// Looks up the texture view, which stays set until onDestroyView detaches it.
		textureHolder.attach(rootView, savedInstanceState);
		return rootView;
	}

	// ========================
	// Free unused references
	// ========================
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		textureHolder.detach();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Enabled only while resumed; it is disabled at the start of onPause.
		orientationListener.enable();

		// Setup surface when available
		if (textureHolder.textureView.isAvailable())
		{
			textureHolder.textureView.getWidth();
			textureHolder.textureView.getHeight();
			// The surface already exists, for example when resuming after a pause, so no
			// availability callback will come; the camera opens now.
			lockAndOpenCamera();
		}
		else
		{
			// Otherwise the camera opens later, from onSurfaceTextureAvailable.
			textureHolder.textureView.setSurfaceTextureListener(surfaceListener);
		}
	}

	@Override
	public void onPause()
	{
		orientationListener.disable();

		try
		{
			// A blocking acquire waits for any open in progress, because the permit taken by
			// lockAndOpenCamera comes back only when openCamera calls updateSizes.
			cameraLock.acquire();
			if (cameraOpen)
			{
				closeCamera();
			}
			cameraOpen = false;
		}
		catch (@NonNull final InterruptedException interruptedException)
		{
			throw new RuntimeException("Interrupted while trying to lock camera closing.",
					interruptedException);
		}
		finally
		{
			cameraLock.release();
		}

		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		// The listener is rebuilt in onCreate, so it is dropped together with the fragment.
		orientationListener = null;
		super.onDestroy();
	}


	@Override
	public void onDetach()
	{
		AppController.getPricingService().removeListener(this);
		super.onDetach();
	}

	@Override
	public final void onAction(@NonNull final UiAction action)
	{
		// Each capture writes to the same file name in the app's external cache directory,
		// replacing the previous picture.
		if (action.equals(ActionListener.UiAction.WHITEPAGE_TAKE_PHOTO))
		{
			takePicture(new File(getActivity().getExternalCacheDir(), "temporary_picture.jpg"));
		}
	}

	private void lockAndOpenCamera()
	{
		try
		{
			// Waits up to 2.5 seconds for a close in onPause to finish, and a timeout fails
			// unchecked. The permit is not released here but by updateSizes inside openCamera.
			if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS))
			{
				throw new RuntimeException("Time out waiting to lock camera opening.");
			}
			openCamera();
			// Reached only if openCamera did not throw.
			cameraOpen = true;
		}
		catch (@NonNull final InterruptedException interruptedException)
		{
			// An interrupted wait is reported as a warning, and the camera stays closed.
			AppController.getSettings().onReport(
					ReportBuilder.warning(interruptedException)
							.withMessage(getString(R.string.error_camera_opening)).report);
		}
	}



	///////////////////////////
	// Picture took handling //
	///////////////////////////
	protected final void updateSizes(
			@NonNull final IntVector2 pictureSize,
			@NonNull final FloatVector2 sensorSize,
			@NonNull final FloatVector2 viewAngle
	)
	{
		// Returns the permit taken in lockAndOpenCamera, so openCamera implementations call this
		// once per open, including before throwing on failure.
		this.cameraLock.release();
		this.pictureSize.copyFrom(pictureSize);
		this.sensorSize.copyFrom(sensorSize);
		this.viewAngle.copyFrom(viewAngle);
	}

	protected final void savePicture(@NonNull final File file)
	{
		// The photo is shown only when the pricing service reports itself resumed; otherwise
		// nothing is displayed.
		if (AppController.getPricingService().isResumed()) {
			AppController.getPricingService().getCaptureRepository().getDisplay().showPhoto(
					file, this.pictureSize, this.sensorSize, this.viewAngle);
		}
	}

	protected static final class TextureHolder extends ViewPresenter
	{
		AutoFitTextureView textureView;

		@Override
		public final void onAttach(
				@NonNull final View rootView,
				@Nullable final Bundle savedInstanceState)
		{
			textureView = (AutoFitTextureView) rootView.findViewById(R.id.fragment_camera_texture);
		}

		@Override
		public final void onDetach()
		{
			// Drops the view reference after onDestroyView so the fragment no longer holds the
			// destroyed view.
			textureView = null;
		}
	}
}
