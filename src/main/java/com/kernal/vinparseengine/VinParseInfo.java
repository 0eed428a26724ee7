/*
 * Turns one VIN image into a fixed list of field maps. getVinParseInfo runs the engine once and
 * keeps its comma-separated "name:value" text in RecogResult. InfonSplit breaks that text into the
 * parallel arrays RecogName and VinInfo, and VinPaseNameMatch then reads them, so it must run
 * after InfonSplit. The results hold one single-entry map per name in VinParseName, in that order.
 */
package com.kernal.vinparseengine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VinParseInfo
{

	private String[] VinParseResult;
	/**
	 * Sets the keys and their order in the output list; any recognized name not listed here is
	 * dropped.
	 */
	private String VinParseName[] = { "产地", "品牌", "车系", "车型", "年款", "排量", "座位数", "车门数", "生产年份",
			"厂家名称", "车辆级别", "车辆类型", "上市年份", "上市月份", "停产年份", "车型代码", "排放标准", "燃油类型",
			"车身形式", "燃油标号", "销售名称", "指导价格", "驱动方式", "变速箱类型", "变速箱描述",
			"发动机缸数", "发动机型号", "发动机最大功率" };

	private String[] VinInfo;
	private String[] RecogName;
	private String RecogResult;
	private wtVinParseEngine wtVPE;
	private List<HashMap<String, String>> results;

	/**
	 * Example: "品牌:A,车系:B" gives RecogName [品牌, 车系] and VinInfo [A, B]; each entry is read only as
	 * far as its second ':'-separated part.
	 */
	public void InfonSplit()
	{
		VinParseResult = new String[RecogResult.split(",").length];

		for (int i = 0; i < RecogResult.split(",").length; i++)
		{
			VinParseResult[i] = RecogResult.split(",")[i];
		}

		RecogName = new String[VinParseResult.length];
		VinInfo = new String[VinParseResult.length];

		for (int i = 0; i < VinParseResult.length; i++)
		{
			RecogName[i] = VinParseResult[i].split(":")[0];
			// An entry without ':' or with an empty value has no second element and is left blank.
			VinInfo[i] = VinParseResult[i].split(":").length > 1 ? VinParseResult[i].split(":")[1] : "";
		}

	}

	public void VinPaseNameMatch()
	{
		results = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < VinParseName.length; i++)
		{
			HashMap<String, String> reg = new HashMap<String, String>();

			String RegName = VinParseName[i];

			for (int j = 0; j < RecogName.length; j++)
			{
				if (RegName.equals(RecogName[j]))
				{
					// If a name is recognized twice, the later value overwrites the earlier one
					// under the same key.
					reg.put(RecogName[j], VinInfo[j]);
				}
			}

			// A name that was missing or had an empty value still gets its key, mapped to "".
			if (reg.get(RegName) == null || reg.get(RegName).equals(""))
			{
				reg.put(RegName, "");
			}

			results.add(reg);
		}
	}

	/**
	 * 该方法就是解析单独一张vin码图片
	 *
	 * @param imagePath
	 *            该参数是图片路径
	 * @return 返回list中的hashmap解析结果
	 */
	public List<HashMap<String, String>> getVinParseInfo(String imagePath)
	{
		int[] pErrorID = new int[1];
		wtVPE = new wtVinParseEngine();
		// The engine is started and shut down around this single parse, so each image pays the
		// full setup cost.
		wtVPE.InitOcrEngine();

		/* 获取版本号 */
		wtVPE.GetVersionNumber();
		RecogResult = wtVPE.GetRVinParseResults(imagePath, pErrorID);
		wtVPE.UninitOcrEngine();

		// Removes CR and LF characters so they cannot end up inside field values.
		RecogResult = RecogResult.replaceAll("\r|\n", "");

		// The engine writes its error code into the one-element array; only a zero code leads to
		// parsing.
		if (pErrorID[0] == 0)
		{

			InfonSplit();
			VinPaseNameMatch();
		}

		else
		{
			// On failure the list has the same keys and order as a successful parse, with every
			// value "".
			results = new ArrayList<HashMap<String, String>>();
			for (int i = 0; i < VinParseName.length; i++)
			{
				HashMap<String, String> reg = new HashMap<String, String>();
				reg.put(VinParseName[i], "");
				results.add(reg);
			}
		}
		return results;
	}

}
