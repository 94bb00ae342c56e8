/*
 * Streams camera preview frames into a ZXing QR decoder until it reads a vCard. surfaceCreated
 * opens the camera and attaches this activity as preview callback; each frame goes through
 * onFrame, which ignores frames without a code and text that is not a vCard. On a vCard it
 * releases the camera, opens the system contact editor filled from the card and finishes.
 * surfaceDestroyed releases the camera too, and releaseCamera's null check makes the second call
 * do nothing.
 */
package pt.aldalor.turismocentroportugal.qrreader;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import pt.aldalor.turismocentroportugal.R;

import timber.log.Timber;

/**
 * Reads QR codes from the camera preview. A vCard (the profile code) is offered as a new contact,
 * then the reader closes.
 */
public class QRreader extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * One decoder is reused for every frame.
     */
    private final QRCodeReader reader = new QRCodeReader();
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qrreader);
        ((SurfaceView) findViewById(R.id.qr_preview)).getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            // Rotates only the on-screen preview; the bytes handed to onPreviewFrame keep the
            // sensor's orientation.
            camera.setDisplayOrientation(90);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            Timber.e("QRreader camera: " + e);
            // Any failure, such as the camera being in use or unavailable, closes the reader.
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        Camera.Size size = cam.getParameters().getPreviewSize();
        onFrame(data, size.width, size.height);
    }

    /**
     * Decodes one NV21 preview frame; a frame without a readable QR code is skipped.
     */
    void onFrame(byte[] data, int width, int height) {
        String text;
        try {
            text = reader.decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false)))).getText();
        } catch (ReaderException e) {
            // Not-found, checksum and format errors all drop the frame and wait for the next one.
            return;
        }
        // Decoded text that is not a vCard is dropped as well, so scanning goes on.
        if (text.startsWith("BEGIN:VCARD")) {
            // Releasing before opening the contact screen stops further frames from reaching
            // onFrame.
            releaseCamera();
            addContact(text);
            finish();
        }
    }

    private void addContact(String vcard) {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        // The vCard that Login draws: one "FIELD:value" a line.
        for (String line : vcard.split("\n")) {
            int colon = line.indexOf(':');
            // For a line "TITLE: Guia " this gives "Guia"; trim also drops a trailing carriage
            // return.
            String value = line.substring(colon + 1).trim();
            // Keys other than the five below, such as BEGIN, VERSION and END, add nothing to the
            // intent.
            switch (line.substring(0, colon)) {
                case "N":
                    intent.putExtra(ContactsContract.Intents.Insert.NAME, value);
                    break;
                case "EMAIL":
                    intent.putExtra(ContactsContract.Intents.Insert.EMAIL, value);
                    break;
                case "TEL":
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE, value);
                    break;
                case "ORG":
                    intent.putExtra(ContactsContract.Intents.Insert.COMPANY, value);
                    break;
                case "TITLE":
                    intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, value);
                    break;
            }
        }
        startActivity(intent);
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
