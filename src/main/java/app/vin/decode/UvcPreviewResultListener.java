package app.vin.decode;

import com.serenegiant.usb.common.AbstractUVCCameraHandler;

/** UVC 预览结果回调，空实现 */
public final class UvcPreviewResultListener implements AbstractUVCCameraHandler.OnPreViewResultListener { }
