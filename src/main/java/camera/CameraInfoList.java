/*
 * Builds a new list of flash-capable cameras on every load call; an empty list means none were
 * found or the camera service failed.
 */
package camera;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import java.util.ArrayList;
import java.util.List;

import logging.Logger2;

/** The device's cameras that have a flash, used for the flashlight. */
public class CameraInfoList {
	public List<CameraInfo> cameras = new ArrayList<>();

	public static CameraInfoList load(Context context) {
		CameraInfoList list = new CameraInfoList();
		CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
		// Without a camera service, the list stays empty.
		if (manager == null) return list;
		try {
			for (String id : manager.getCameraIdList()) {
				CameraCharacteristics c = manager.getCameraCharacteristics(id);
				// The flash key may be null, and Boolean.TRUE.equals treats null as no flash.
				if (Boolean.TRUE.equals(c.get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
					Integer facing = c.get(CameraCharacteristics.LENS_FACING);
					String name = facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT ? "front" : "back";
					// Labels read like "back 0": the facing plus the id, with an unknown facing
					// counted as back.
					list.cameras.add(new CameraInfo(id, name + " " + id));
				}
			}
		} catch (CameraAccessException | RuntimeException e) {
			// A failure mid-scan keeps the cameras found so far.
			Logger2.ErrorLog.logException(e);
		}
		return list;
	}
}
