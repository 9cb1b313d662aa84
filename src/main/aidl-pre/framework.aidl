parcelable android.os.Bundle;
parcelable android.view.Surface;
parcelable android.content.res.AssetFileDescriptor;
parcelable android.os.ParcelFileDescriptor;
parcelable android.graphics.Bitmap;
interface com.htc.vr.sdk.overlay.IVRPassThroughOverlayApi;
parcelable android.hardware.usb.UsbDevice;
