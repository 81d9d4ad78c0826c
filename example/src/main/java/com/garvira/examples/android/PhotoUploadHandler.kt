/*
 * Lets the controller serve as a (PhotoUpload) -> Unit callback, forwarding each upload to
 * handleDirectPhotoUpload.
 */
package com.garvira.examples.android

import com.garvira.examples.android.media.PhotoUpload

class PhotoUploadHandler(private val controller: GarviraExampleController) : (PhotoUpload) -> Unit {
  override fun invoke(upload: PhotoUpload) {
      controller.handleDirectPhotoUpload(upload)
  }
}
