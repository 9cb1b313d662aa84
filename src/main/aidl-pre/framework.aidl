parcelable android.os.Bundle;
parcelable android.view.Surface;
parcelable android.content.res.AssetFileDescriptor;
parcelable android.os.ParcelFileDescriptor;
parcelable android.hardware.usb.UsbDevice;
