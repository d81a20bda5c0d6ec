/*
 * Handles the JPEG result of a capture started by CameraFragment.takePicture. It hides the capture
 * display, decodes the bytes and rotates the bitmap by the fragment's current display orientation.
 * It then writes the image to the target file, passes that file to the fragment and restarts the
 * preview.
 */
package com.talrerel.osmose.android.activities.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.support.annotation.NonNull;

import com.talrerel.osmose.android.util.ImageFiles;
import com.talrerel.osmose.core.analytics.AppController;

import java.io.File;

final class PhotoCallback implements Camera.PictureCallback
{
	////////////
	// FIELDS //
	////////////
	private final CameraFragment owner;
	private final File file;

	// ===================================================================================
	//   CONSTRUCTOR
	// ===================================================================================
	private PhotoCallback(
			@NonNull final CameraFragment owner,
			@NonNull final File file
	)
	{
		super();
		this.owner = owner;
		this.file = file;
	}



	/////////////
	// METHODS //
	/////////////
	// ===================================================================================
	//   CREATE
	// ===================================================================================
	public static Camera.PictureCallback create(
			@NonNull final CameraFragment fragment,
			@NonNull final File file
	)
	{
		return new PhotoCallback(fragment, file);
	}

	// ===================================================================================
	//   PICTURE CAPTURED
	// ===================================================================================
	@Override
	public final void onPictureTaken(
			@NonNull final byte[] data,
			@NonNull final Camera camera
	)
	{
		if (AppController.getPricingService().isResumed()) {
			AppController.getPricingService().getCaptureRepository().getDisplay().hide();
		}

		// Read when the picture arrives, so the image gets the orientation most recently applied
		// to the preview.
		final int rotation = this.owner.displayOrientation;

		// Decode image
		Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);

		// Rotate image if necessary
		if (rotation != 0)
		{
			final Matrix matrix = new Matrix();
			matrix.postRotate(rotation);
			// The rotated copy replaces the decoded bitmap, with filtering enabled; an angle of 0
			// skips this step.
			image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
		}

		// Save image
		ImageFiles.saveBitmap(image, this.file);

		// Shows the saved file with the fragment's stored sizes when the capture display is
		// active.
		this.owner.savePicture(this.file);

		// Android stops the preview after a picture is taken, so it is started again here.
		this.owner.camera.startPreview();
	}

}
