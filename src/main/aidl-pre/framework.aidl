parcelable android.hardware.usb.UsbDevice;
