/*
 * A plain serializable pair of a camera id and a display label, filled by CameraInfoList.
 */
package camera;

import java.io.Serializable;

/** A camera that has a flash: its id and a name to show. */
public class CameraInfo implements Serializable {
	public String id;
	public String name;

	public CameraInfo(String id, String name) {
		this.id = id;
		this.name = name;
	}
}
