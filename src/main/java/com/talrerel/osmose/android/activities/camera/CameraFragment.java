/*
 * Drives the legacy android.hardware.Camera API. It opens the first back-facing camera, captures
 * at the largest supported picture size, and previews at a high-resolution size whose aspect ratio
 * is closest to that picture. It then sets focus and antibanding and starts the preview on the
 * base fragment's texture view. The display rotation is turned into a display orientation, which
 * is applied to the preview and stored so that PhotoCallback rotates the captured JPEG by the same
 * angle. openCamera ends by calling updateSizes on both success and preview-texture failure, which
 * returns the lock the base class took before opening.
 */
package com.talrerel.osmose.android.activities.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.support.annotation.NonNull;
import android.view.Surface;

import com.talrerel.osmose.core.geometry.FloatVector2;
import com.talrerel.osmose.core.geometry.IntVector2;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Display camera image
 */

@SuppressWarnings({ "deprecation" })
public final class CameraFragment extends BaseCameraFragment
{
	///////////////////
	// INNER CLASSES //
	///////////////////

	private static final class PreviewSize extends CameraSize
	{
		// ===============================================================================================
		//   CONSTRUCTOR
		// ===============================================================================================
		private PreviewSize(@NonNull final Size size)
		{
			super(size);
		}

		private PreviewSize(@NonNull final CameraSize other)
		{
			super(other.width, other.height);
		}
	}

	private static final class PictureSize extends CameraSize
	{
		// ===============================================================================================
		//   CONSTRUCTOR
		// ===============================================================================================
		private PictureSize(@NonNull final Size size)
		{
			super(size);
		}

		private PictureSize(@NonNull final int width, @NonNull final int height)
		{
			super(width, height);
		}
	}

	/**
	 * Just a wrapper to use same setup for photo and preview size
	 */
	private static abstract class CameraSize
	{
		final int width;
		final int height;
		/**
		 * Precomputed in the constructor for the comparison methods below.
		 */
		private final long area;
		private final float aspectRatio;

		// ===============================================================================================
		//   CONSTRUCTOR
		// ===============================================================================================
		private CameraSize(@NonNull final Size size)
		{
			this(size.width, size.height);
		}

		private CameraSize(@NonNull final int width, @NonNull final int height)
		{
			this.width = width;
			this.height = height;
			this.area = width * height;
			// Width over height: 1920x1080 gives about 1.778, and 4000x3000 gives about 1.333.
			this.aspectRatio = (float) width / height;
		}

		// ===============================================================================================
		//   COMPARISON
		// ===============================================================================================
		final boolean isHighRes()
		{
			// True when either side is at least 1080, so 1920x1080 and 1080x720 qualify but
			// 1280x720 does not. Only such sizes can replace the starting choice in the preview
			// search.
			return (width >= 1080) || (height >= 1080);
		}

		final float aspectDifference(@NonNull final CameraSize other)
		{
			return Math.abs(aspectRatio - other.aspectRatio);
		}

		final float areaDifference(@NonNull final CameraSize other)
		{
			// Absolute gap in area, used to break ties between equal aspect differences.
			return Math.abs(area - other.area);
		}

		final boolean isLargerThan(@NonNull final CameraSize other)
		{
			return area > other.area;
		}
	}



	////////////
	// FIELDS //
	////////////

	int displayOrientation;
	// Package-visible so PhotoCallback can restart the preview; null until openCamera finds a back
	// camera.
	Camera camera;
	// Info for the opened camera; its orientation is the sensor mounting angle used by
	// applyRotation.
	private Camera.CameraInfo cameraInfo;



	/////////////
	// METHODS //
	/////////////
	// ===============================================================================================
	//   OPEN CAMERA
	// ===============================================================================================
	@Override
	protected final void openCamera()
	{
		final int numberOfCamera = Camera.getNumberOfCameras();
		// Cleared first so that, when no back camera exists, no handle from an earlier open
		// remains.
		camera = null;
		cameraInfo = null;
		final Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < numberOfCamera; i++)
		{
			// The same info object is filled on each pass; the loop stops at the first back-facing
			// camera, so cameraInfo keeps that camera's data.
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
			{
				camera = Camera.open(i);
				cameraInfo = info;
				break;
			}
		}
		if (camera == null)
		{
			throw new IllegalStateException("Could not find back camera !");
		}

		final Point displaySize = new Point();
		getActivity().getWindowManager().getDefaultDisplay().getSize(displaySize);
		final PictureSize targetPictureSize = new PictureSize(displaySize.x, displaySize.y);
		PictureSize bestPictureSize = new PictureSize(camera.getParameters().getPictureSize());
		PictureSize largestPictureSize = new PictureSize(camera.getParameters().getPictureSize());
		for (final Size size : camera.getParameters().getSupportedPictureSizes())
		{
			final PictureSize candidate = new PictureSize(size);
			boolean pictureBetter = false;
			if (candidate.isHighRes())
			{
				final float candidateDelta = candidate.aspectDifference(targetPictureSize);
				final float bestDelta = bestPictureSize.aspectDifference(targetPictureSize);
				if ((candidateDelta < bestDelta) ||
					(Float.compare(candidateDelta, bestDelta) == 0 && candidate.isLargerThan(bestPictureSize)))
				{
					pictureBetter = true;
				}
			}
			bestPictureSize = pictureBetter ? candidate : bestPictureSize;

			// Only a strictly larger area replaces the current size, so among equal areas the
			// first listed wins. This is the size set on the camera below.
			largestPictureSize = candidate.isLargerThan(largestPictureSize) ? candidate : largestPictureSize;
		}

		final IntVector2 pictureSize = new IntVector2(largestPictureSize.width, largestPictureSize.height);

		// The preview search aims at the aspect ratio of the picture actually captured.
		final PreviewSize targetSize = new PreviewSize(largestPictureSize);
		// Starts from the current preview size, which is kept if no supported size is high
		// resolution.
		PreviewSize bestPreviewSize = new PreviewSize(camera.getParameters().getPreviewSize());
		for (final Size size : camera.getParameters().getSupportedPreviewSizes())
		{
			final PreviewSize candidate = new PreviewSize(size);
			boolean previewBetter = false;
			if (candidate.isHighRes())
			{
				final float deltaCandidate = candidate.aspectDifference(targetSize);
				final float deltaBest = bestPreviewSize.aspectDifference(targetSize);
				// Example with target 4000x3000 (1.333): 1920x1080 differs by about 0.444 and
				// 1440x1080 by 0, so 1440x1080 wins. Between two sizes with equal ratios, the one
				// closer in area to the target wins.
				if (
					(deltaCandidate < deltaBest) ||
						(Float.compare(deltaCandidate, deltaBest) == 0
							&& candidate.areaDifference(targetSize) < bestPreviewSize.areaDifference(targetSize)
					))
				{
					previewBetter = true;
				}
			}
			bestPreviewSize = previewBetter ? candidate : bestPreviewSize;
		}

		final Camera.Parameters params = camera.getParameters();
		params.setPictureSize(largestPictureSize.width, largestPictureSize.height);
		final FloatVector2 sensorSize = new FloatVector2();
		final FloatVector2 viewAngle = new FloatVector2();
		final int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
		// Each of the four rotation values sets the same preview size; the rotation itself is
		// applied separately through setDisplayOrientation.
		if (rotation == Surface.ROTATION_0)
		{
			params.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
		}
		if (rotation == Surface.ROTATION_90)
		{
			params.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
		}
		if (rotation == Surface.ROTATION_180)
		{
			params.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
		}
		if (rotation == Surface.ROTATION_270)
		{
			params.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
		}
		// Preference order is continuous picture, then auto, then infinity; if none is supported,
		// the camera's current mode stays.
		final List<String> focusModes = params.getSupportedFocusModes();
		if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
		{
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		}
		else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
		{
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}
		else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY))
		{
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
		}
		// The supported antibanding list can be null, so it is checked before contains.
		if (
			params.getSupportedAntibanding() != null &&
				params.getSupportedAntibanding().contains(Camera.Parameters.ANTIBANDING_AUTO)
		)
		{
			params.setAntibanding(Camera.Parameters.ANTIBANDING_AUTO);
		}

		// Both components hold the focal length reported by the camera.
		sensorSize.set(params.getFocalLength(), params.getFocalLength());
		final float angleH = (float) Math.toRadians(params.getHorizontalViewAngle());
		final float angleV = (float) Math.toRadians(params.getVerticalViewAngle());
		// Each axis holds 2 * tan(angle / 2) * focal length; a 60 degree horizontal angle with
		// focal length 4 gives 2 * 0.577 * 4, about 4.62.
		viewAngle.set(
			2.f * (float) Math.tan(angleH / 2.f) * sensorSize.x,
			2.f * (float) Math.tan(angleV / 2.f) * sensorSize.y
		);

		// None of the values chosen above takes effect until this single call.
		camera.setParameters(params);

		applyRotation(getActivity().getWindowManager().getDefaultDisplay().getRotation());

		// Passes the chosen preview dimensions to the texture view as its aspect ratio.
		textureHolder.textureView.setAspectRatio(bestPreviewSize.width, bestPreviewSize.height);

		try
		{
			camera.setPreviewTexture(textureHolder.textureView.getSurfaceTexture());
		}
		catch (@NonNull final IOException ioException)
		{
			// Releases the base-class lock before throwing; without it, onPause and later opens
			// would block on the semaphore.
			updateSizes(pictureSize, sensorSize, viewAngle);
			throw new IllegalStateException("Could not set preview texture !", ioException);
		}
		camera.startPreview();

		// Publishes the sizes and releases the lock taken by lockAndOpenCamera.
		updateSizes(pictureSize, sensorSize, viewAngle);
	}

	// ===============================================================================================
	//   CLOSE CAMERA
	// ===============================================================================================
	@Override
	protected final void closeCamera()
	{
		// The preview stops before the camera is released; the camera field stays set, and the
		// next openCamera replaces it.
		camera.stopPreview();
		camera.release();
	}
	// ===============================================================================================
	//   MANAGE SURFACE
	// ===============================================================================================
	@Override
	protected final void onSurfaceSizeChanged()
	{
		/* Nothing to do */
	}


	// ===============================================================================================
	//   TAKE PHOTO
	// ===============================================================================================
	/**
	 * Purpose :
	 *  Take photo
	 * @param   file    {@code File}    destination of the picture
	 */
	@Override
	protected final void takePicture(final File file)
	{
		// Only the JPEG callback is given, with null shutter and raw callbacks; PhotoCallback
		// restarts the preview afterwards.
		this.camera.takePicture(null, null, PhotoCallback.create(this, file));
	}

	// ===============================================================================================
	//   MANAGE ROTATION
	// ===============================================================================================
	@Override
	protected final void updateRotation(final int rotation)
	{
		// The orientation listener can call this before any camera has been opened.
		if (camera != null)
		{
			camera.stopPreview();
			applyRotation(rotation);
			camera.startPreview();
		}
	}

	private void applyRotation(final int rotation)
	{
		// Rotation values other than 90, 180 and 270 leave the angle at 0.
		int degree = 0;
		switch (rotation)
		{
			case Surface.ROTATION_90:
			{
				degree = 90;
				break;
			}
			case Surface.ROTATION_180:
			{
				degree = 180;
				break;
			}
			case Surface.ROTATION_270:
			{
				degree = 270;
				break;
			}
		}

		// For a sensor mounted at 90 degrees: ROTATION_0 gives 90, ROTATION_90 gives 0, and
		// ROTATION_270 gives (90 - 270 + 360) % 360 = 180. Adding 360 keeps the value non-negative
		// before the modulo.
		displayOrientation = (cameraInfo.orientation - degree + 360) % 360;
		camera.setDisplayOrientation(displayOrientation);
	}



}
