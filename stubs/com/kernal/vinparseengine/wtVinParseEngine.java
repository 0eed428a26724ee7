package com.kernal.vinparseengine;

import com.kernal.smartvision.smartvisionAPI;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import javax.imageio.ImageIO;

/**
 * Stand-in for the native VIN parse engine, which can't be had. It reads the VIN from the image
 * with the smartvisionAPI stand-in's tesseract call, and answers only the fields that follow from
 * the VIN itself: 产地 from the first character, 年款 from the tenth.
 */
public class wtVinParseEngine {

	private static final String VIN_CHARS = "0123456789ABCDEFGHJKLMNPRSTUVWXYZ";
	/** Model year codes; the n-th stands for 1980 + n, repeating every 30 years. */
	private static final String YEAR_CODES = "ABCDEFGHJKLMNPRSTVWXY123456789";
	private static final String REGION_CODES = "12345JKLWSVZY";
	private static final String[] REGIONS = {"美国", "加拿大", "墨西哥", "美国", "美国", "日本", "韩国", "中国",
			"德国", "英国", "法国", "意大利", "瑞典"};

	public int InitOcrEngine() {
		return 0;
	}

	public String GetVersionNumber() {
		return "stand-in 1.0";
	}

	public void UninitOcrEngine() {
	}

	/** "name:value" pairs joined by commas; err[0] is 1 when no VIN is read. */
	public String GetRVinParseResults(String imagePath, int[] err) {
		String vin;
		try {
			vin = smartvisionAPI.readLine(smartvisionAPI.toGray(ImageIO.read(new File(imagePath))), VIN_CHARS);
		} catch (IOException | RuntimeException e) {
			vin = "";
		}
		if (vin.length() != 17) {
			err[0] = 1;
			return "";
		}
		err[0] = 0;
		StringBuilder sb = new StringBuilder("VIN:").append(vin);
		int region = REGION_CODES.indexOf(vin.charAt(0));
		if (region >= 0) {
			sb.append(",产地:").append(REGIONS[region]);
		}
		int year = YEAR_CODES.indexOf(vin.charAt(9));
		if (year >= 0) {
			year += 1980;
			int latest = Calendar.getInstance().get(Calendar.YEAR) + 1;
			while (year + 30 <= latest) {
				year += 30;
			}
			sb.append(",年款:").append(year);
		}
		return sb.toString();
	}
}
