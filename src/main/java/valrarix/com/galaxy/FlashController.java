/*
 * Drives a flashlight and strobe through the camera torch, the screen background, or both. run is
 * meant for a worker thread: it alternates on and off phases, sleeping onDuration and then
 * offDuration, until stopped turns true. It then applies the steady state held in flashOn.
 * applyFlash ends strobing and sets a steady light at once. Torch calls go through turnLedOn and
 * turnLedOff, which find the flash camera lazily and use torchState to skip redundant switches.
 * Screen changes are posted to the UI thread of activity.
 */
package valrarix.com.galaxy;

import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

public class FlashController implements Runnable {
    /**
     * Set true by applyFlash, or by run on a RuntimeException. run checks it before each phase, so
     * a strobe ends after at most one more sleep. Nothing in this class sets it back to false.
     */
    public volatile boolean stopped=false;

    public volatile boolean active;
    public FlashOutput output;
    /**
     * Torch state as this class believes it to be. turnLedOn and turnLedOff call setTorchMode only
     * when it differs from the wanted state, so it must match the real torch for a switch to
     * happen. Callers can overwrite it through setTorchState or applyFlash.
     */
    private volatile boolean torchState;

    public FlashController(boolean active, FlashOutput output,Activity activity){
        this.active=active;
        this.output=output;
        this.activity=activity;
    }


    /**
     * Screen changes are posted with runOnUiThread because run calls them from its worker thread,
     * and views may only be touched on the UI thread.
     */
    private void setScreenBlack(){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.findViewById(R.id.background_view).setBackgroundColor(ContextCompat.getColor(activity,android.R.color.black));
            }
        });
    }

    /**
     * Takes the first camera ID that reports a flash unit and a lens that is not front-facing,
     * which means a back or external camera. If none qualifies, or the lookup throws, cameraId is
     * left unchanged and the LED calls skip the torch.
     */
    private void findFlashCamera() {
        cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            if (cameraManager != null) {
                for (String cameraId : cameraManager.getCameraIdList()) {
                    cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
                    // Determine whether the device has a flash unit.
                    Boolean hasFlash = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                    Integer cameraOrientation = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);

                    // Take the first camera with a flash unit that is not front-facing.
                    if (hasFlash != null && hasFlash == true && cameraOrientation != null && cameraOrientation != CameraCharacteristics.LENS_FACING_FRONT) {
                        this.cameraId = cameraId;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the flash camera only while cameraManager or cameraId is unset; both branches then
     * make the same guarded call. A failing setTorchMode is logged and leaves torchState true, so
     * the next call tries again.
     */
    private void turnLedOff() {
        if (cameraManager == null || cameraId == null) {
            findFlashCamera();
            try {
                if (torchState && cameraManager != null && cameraId != null) {
                    cameraManager.setTorchMode(cameraId, false);
                    torchState = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                if (torchState && cameraManager != null && cameraId != null) {
                    cameraManager.setTorchMode(cameraId, false);
                    torchState = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same pattern as turnLedOff. Two calls in a row reach setTorchMode only once, because the
     * first sets torchState to true.
     */
    private void turnLedOn() {
        if (cameraManager == null || cameraId == null) {
            findFlashCamera();
            try {
                if (!torchState && cameraManager != null && cameraId != null) {
                    cameraManager.setTorchMode(cameraId, true);
                    torchState = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                if (!torchState && cameraManager != null && cameraId != null) {
                    cameraManager.setTorchMode(cameraId, true);
                    torchState = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void setScreenDrawable() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.findViewById(R.id.background_view).setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.flash_gradient, null));
            }
        });
    }

    private void setScreenWhite() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.findViewById(R.id.background_view).setBackgroundColor(ContextCompat.getColor(activity,android.R.color.white));
            }
        });
    }

    public static FlashController create(boolean active, FlashOutput output,Activity activity){
        instance=new FlashController(active,output,activity);
        return instance;
    }

    private static FlashController instance;

    /**
     * Phase lengths in milliseconds. With both at 40, one on-off cycle lasts about 80 ms plus
     * switching time, close to 12 flashes a second. They are read at each sleep, so a change
     * applies from the next phase.
     */
    public volatile long onDuration=40;
    public volatile long offDuration=40;

    public volatile boolean flashOn;
    /**
     * Empty until run stops on a RuntimeException.
     */
    public volatile String errorMessage="";

    public volatile CameraCaptureSession captureSession;
    public volatile CaptureRequest.Builder captureRequestBuilder;
    public volatile CameraManager cameraManager;
    public volatile String cameraId;
    private CameraCharacteristics cameraCharacteristics;
    public Activity activity;

    public void setOutput(FlashOutput output){
        this.output=output;
    }

    public void setTorchState(boolean state){
        torchState=state;
    }

    public void setRequestBuilder(CaptureRequest.Builder builder){
        captureRequestBuilder=builder;
    }

    public void setCaptureSession(CameraCaptureSession session){
        captureSession=session;
    }

    /**
     * Stops the loop through stopped, then applies state on the calling thread: LED output
     * switches the torch, and any other output only gets the gradient. The torchState argument
     * replaces the tracked state first, so state true with torchState true leaves the torch
     * untouched. A loop that is still sleeping will apply flashOn once more when it exits.
     */
    public void applyFlash(boolean state,boolean torchState){
        this.torchState=torchState;
        stopped=true;
        flashOn=state;
        if (output==FlashOutput.LED){
            try {
                if (flashOn) {
                    turnLedOn();
                } else {
                    turnLedOff();
                }
            } catch (Exception ignored) {

            }
        } else {
            setScreenDrawable();
        }
    }

    @Override
    public void run() {
        Log.d("Runner", "run()");
            while (!stopped) {
                try {
                    if (!stopped) {
                        // output is read once per phase into a local, so a setOutput from another
                        // thread takes effect from the next phase. SCREEN_AND_LED lands in the
                        // else branch and drives both.
                        FlashOutput currentOutput = output;
                        if (currentOutput == FlashOutput.LED) {
                            turnLedOn();
                        } else if (currentOutput == FlashOutput.SCREEN) {
                            setScreenWhite();
                        } else {
                            turnLedOn();
                            setScreenWhite();
                        }
                        Thread.sleep(onDuration);
                    }

                    if (!stopped) {
                        FlashOutput currentOutput = output;
                        if (currentOutput == FlashOutput.LED) {
                            turnLedOff();
                        } else if (currentOutput == FlashOutput.SCREEN) {
                            setScreenBlack();
                        } else {
                            turnLedOff();
                            setScreenBlack();
                        }
                        Thread.sleep(offDuration);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    // Any RuntimeException, such as Thread.sleep rejecting a negative duration,
                    // ends strobing for good and records errorMessage.
                    stopped = true;
                    errorMessage = "Error setting camera flash status. Your device may be unsupported.";
                }
            }

        // After the loop, LED follows flashOn. Screen outputs, including SCREEN_AND_LED, get the
        // gradient; SCREEN_AND_LED also switches off an LED that the loop left lit.
        try {
            if (flashOn){
                if (output==FlashOutput.LED){
                    turnLedOn();
                } else {
                    setScreenDrawable();
                }
            } else {
                if (output==FlashOutput.LED){
                    turnLedOff();
                } else {
                    if (output==FlashOutput.SCREEN_AND_LED){
                        turnLedOff();
                    }
                    setScreenDrawable();
                }
            }
        } catch (Exception ignored) {

        }
    }
}
