/*
 * Forwards image loading, template handling, recognition and result reading to a single
 * smartvisionAPI instance created with each RecogOpera object. initOCR and AddTemplateFile both
 * build their paths from the same directory under Utils.getSDPath(), so the engine files and the
 * template are read from one place. getInstance caches one shared object in a static field.
 */
package com.kernal.smartvisionocr;

import android.content.Context;

import com.kernal.smartvision.smartvisionAPI;
import com.kernal.smartvisionocr.utils.Utils;

public class RecogOpera
{

	private Context context;
	private smartvisionAPI api;
	/**
	 * Shared instance filled lazily by getInstance; once set, it is returned for every later call.
	 */
	private static RecogOpera single;

	public void LoadImageFile(String imagePath)
	{

		api.svLoadImageFile(imagePath);

	}

	public void LoadImageFile(String imagePath, int flag)
	{
		api.svLoadImageFile(imagePath, flag);
	}

	public RecogOpera(Context context)
	{
		this.context = context;
		api = new smartvisionAPI();
	}

	/**
	 * Only the first call's context is stored; later calls return the cached object and ignore
	 * their argument.
	 */
	public static RecogOpera getInstance(Context context)
	{
		if (single == null)
		{
			single = new RecogOpera(context);
		}
		return single;
	}

	public void AddTemplateFile()
	{

		String tempFile = Utils.getSDPath() + "/androidWT/smartVisition/" + "SZHY.xml";
		api.svAddTemplateFile(tempFile);

	}

	public String GetResults(int[] pResultNum)
	{
		// The engine's result string is returned with its leading and trailing whitespace removed;
		// pResultNum is passed straight through to the API.
		return api.svGetResults(pResultNum).trim();
	}

	public void LoadStreamNV21(byte[] imageData, int imageWidth, int imageHeight, int imageType)
	{
		api.svLoadStreamNV21(imageData, imageWidth, imageHeight, imageType);

	}

	public int Recognize()
	{
		return api.svRecognize();
	}

	public void RemoveAllTemplates()
	{
		api.svRemoveAllTemplates();
	}

	public void RemoveTemplate(String templateChineseName)
	{
		api.svRemoveTemplate(templateChineseName);

	}

	public void SetCurrentTemplate(String selectedTemplate)
	{
		api.svSetCurrentTemplate(selectedTemplate);
	}

	public void SetROI(int[] rect, int width, int height)
	{
		api.svSetROI(rect, width, height);
	}

	public int initOCR()
	{
		String engineDirPath = Utils.getSDPath() + "/androidWT/smartVisition/";
		int initFlag = api.svInitOcrEngine(engineDirPath, "");
		System.out.println("初始化返回值:" + initFlag);
		// The engine's code is printed and then returned unchanged, so the caller decides what a
		// given value means.
		return initFlag;
	}

	public void svGetResLinePos(int pResultNum[], int[] pResultLinePos)
	{
		api.svGetResLinePos(pResultNum, pResultLinePos);
	}

	public void svSaveImage(String imageResultSavePath)
	{
		api.svSaveImage(imageResultSavePath);
	}

	public void svSaveImageResLine(String imageLineResultSavePath)
	{
		api.svSaveImageResLine(imageLineResultSavePath);
	}

	public void unInitOCR()
	{
		api.svUninitOcrEngine();
	}

}
