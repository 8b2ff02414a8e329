/*
 * Stand-in for the Android-Image-Cropper library (com.theartofdev.edmodo.cropper), which is not
 * served by Maven Central here. The app uses only the nested types of CropImageView: the crop
 * shape option and the crop result. The crop screen itself is CropImageActivity.
 */
package com.theartofdev.edmodo.cropper;

import android.net.Uri;

public class CropImageView {

    private CropImageView() {
    }

    /** Shape of the crop window. The written image is rectangular either way (as in the library). */
    public enum CropShape {
        RECTANGLE,
        OVAL
    }

    /** The result of a crop: the written image's Uri, or the error. */
    public static class CropResult {
        private final Uri uri;
        private final Exception error;

        CropResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        /** file: Uri of the cropped image (in the app's cache dir). */
        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }
}
