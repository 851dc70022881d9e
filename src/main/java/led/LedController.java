package led;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

/**
 * Switches the torch of the first camera that has a flash and does not face the front. On a
 * device without one, turnOn and turnOff do nothing.
 */
public class LedController {
    private final CameraManager cameraManager;
    private String cameraId;
    private boolean on;

    LedController(Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : cameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                Boolean hasFlash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (hasFlash != null && hasFlash && facing != null && facing != CameraCharacteristics.LENS_FACING_FRONT) {
                    cameraId = id;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void turnOn() {
        setTorch(true);
    }

    public void turnOff() {
        setTorch(false);
    }

    private void setTorch(boolean state) {
        // The last state set here is kept, so a repeated call does not reach the camera again.
        if (cameraId == null || on == state) {
            return;
        }
        try {
            cameraManager.setTorchMode(cameraId, state);
            on = state;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
