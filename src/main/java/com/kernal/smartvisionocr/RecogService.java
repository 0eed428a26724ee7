/*
 * A bound service whose binder forwards every call to the shared RecogOpera, obtained with the
 * application context. One binder is made on the first bind and returned to every later client.
 * All clients therefore drive the same engine, and the template, region and loaded image set by
 * one call persist into later calls.
 */
package com.kernal.smartvisionocr;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/** Bound service that hands each recognition call on to RecogOpera. */
public class RecogService extends Service {

	private MyBinder binder;

	@Override
	public IBinder onBind(Intent intent) {
		// Lazy creation keeps a single binder for each service instance.
		if (binder == null) {
			binder = new MyBinder(RecogOpera.getInstance(getApplicationContext()));
		}
		return binder;
	}

	public static class MyBinder extends Binder {
		private final RecogOpera opera;

		public MyBinder(RecogOpera opera) {
			this.opera = opera;
		}

		public int getInitSmartVisionOcrSDK() {
			return opera.initOCR();
		}

		public void AddTemplateFile() {
			opera.AddTemplateFile();
		}

		public void SetCurrentTemplate(String templateName) {
			opera.SetCurrentTemplate(templateName);
		}

		public void SetROI(int[] rect, int width, int height) {
			opera.SetROI(rect, width, height);
		}

		public void LoadStreamNV21(byte[] data, int width, int height, int imageType) {
			opera.LoadStreamNV21(data, width, height, imageType);
		}

		public void LoadImageFile(String imagePath) {
			opera.LoadImageFile(imagePath);
		}

		public int Recognize(String devCode, String templateName) {
			return opera.Recognize();
		}

		public String GetResults(int[] resultNum) {
			return opera.GetResults(resultNum);
		}

		public void svSaveImage(String path) {
			opera.svSaveImage(path);
		}

		public void svSaveImageResLine(String path) {
			opera.svSaveImageResLine(path);
		}
	}
}
