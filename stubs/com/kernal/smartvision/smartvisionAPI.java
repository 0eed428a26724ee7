package com.kernal.smartvision;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the native OCR engine, which can't be had. It keeps the engine's calls and state
 * (templates, ROI, the loaded gray image) and hands the reading of the ROI to Debian's tesseract
 * command line, restricted to the current template's characters.
 */
public class smartvisionAPI {

	/** The template file the engine folder must hold. */
	public static final String TEMPLATE_FILE = "SZHY.xml";
	/** Text is scaled to about this height in pixels before tesseract reads it. */
	private static final int TEXT_HEIGHT = 24;
	private static final Pattern TEMPLATE = Pattern.compile(
			"<template\\s+name=\"([^\"]+)\"\\s+length=\"(\\d+)\"\\s+chars=\"([^\"]+)\"");

	private boolean initialised;
	private final Map<String, String[]> templates = new LinkedHashMap<>();
	private String[] currentTemplate;
	private int[] roi;
	private byte[] gray;
	private int width;
	private int height;
	private String result = "";

	/** 0 when the folder holds the template file, else -1. */
	public int svInitOcrEngine(String engineDirPath, String devCode) {
		// devCode is never checked in this stub; the template file's presence alone decides the
		// result.
		initialised = new File(engineDirPath, TEMPLATE_FILE).isFile();
		return initialised ? 0 : -1;
	}

	public void svUninitOcrEngine() {
		initialised = false;
	}

	public int svAddTemplateFile(String path) {
		try {
			Matcher m = TEMPLATE.matcher(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
			while (m.find()) {
				templates.put(m.group(1), new String[]{m.group(2), m.group(3)});
			}
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	public int svSetCurrentTemplate(String name) {
		currentTemplate = templates.get(name);
		return currentTemplate == null ? -1 : 0;
	}

	public void svRemoveTemplate(String name) {
		templates.remove(name);
	}

	public void svRemoveAllTemplates() {
		templates.clear();
		currentTemplate = null;
	}

	/** rect holds left, top, right, bottom in the loaded (rotated) image. */
	public void svSetROI(int[] rect, int imageWidth, int imageHeight) {
		// Only the rectangle is kept; imageWidth and imageHeight are ignored in this stub, and the
		// rectangle is clamped to the loaded image when it is read.
		roi = rect.clone();
	}

	/** Loads the Y plane of an NV21 frame, turned clockwise by type * 90 degrees. */
	public void svLoadStreamNV21(byte[] data, int w, int h, int type) {
		boolean swap = type == 1 || type == 3;
		int outW = swap ? h : w;
		int outH = swap ? w : h;
		byte[] out = new byte[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int ox, oy;
				switch (type) {
					case 1: ox = h - 1 - y; oy = x; break;
					case 2: ox = w - 1 - x; oy = h - 1 - y; break;
					case 3: ox = y; oy = w - 1 - x; break;
					default: ox = x; oy = y; break;
				}
				out[oy * outW + ox] = data[y * w + x];
			}
		}
		gray = out;
		width = outW;
		height = outH;
	}

	public void svLoadImageFile(String imagePath) {
		try {
			BufferedImage image = toGray(ImageIO.read(new File(imagePath)));
			gray = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
			width = image.getWidth();
			height = image.getHeight();
		} catch (IOException | RuntimeException e) {
			gray = null;
		}
	}

	/**
	 * flag is ignored in this stub.
	 */
	public void svLoadImageFile(String imagePath, int flag) {
		svLoadImageFile(imagePath);
	}

	/**
	 * 0 when the ROI holds a line of the template's length in its characters; -10601 engine not
	 * initialised, -10602 no template, -10603 no image, -10604 empty ROI, -10605 tesseract failed,
	 * -10606 no VIN read.
	 */
	public int svRecognize() {
		result = "";
		if (!initialised) {
			return -10601;
		}
		if (currentTemplate == null) {
			return -10602;
		}
		if (gray == null) {
			return -10603;
		}
		int[] r = clampedRoi();
		if (r == null) {
			return -10604;
		}
		String text;
		try {
			// Reading needs the tesseract command on the path; if it is missing, starting the
			// process throws IOException and the call returns -10605.
			text = readLine(crop(r), currentTemplate[1]);
		} catch (IOException e) {
			return -10605;
		}
		if (text.length() != Integer.parseInt(currentTemplate[0])) {
			return -10606;
		}
		result = text;
		return 0;
	}

	public String svGetResults(int[] resultNum) {
		resultNum[0] = result.isEmpty() ? 0 : 1;
		return result;
	}

	public void svGetResLinePos(int[] resultNum, int[] linePos) {
		// linePos receives the clamped ROI, or the whole image when no ROI is set, not the place
		// where text was found.
		int[] r = clampedRoi();
		resultNum[0] = r == null ? 0 : 1;
		if (r != null) {
			System.arraycopy(r, 0, linePos, 0, Math.min(4, linePos.length));
		}
	}

	/** Writes the loaded image as JPEG. */
	public void svSaveImage(String path) {
		if (gray != null) {
			writeJpeg(grayImage(gray, width, height), path);
		}
	}

	/** Writes the ROI as JPEG. */
	public void svSaveImageResLine(String path) {
		int[] r = gray == null ? null : clampedRoi();
		if (r != null) {
			writeJpeg(crop(r), path);
		}
	}

	private int[] clampedRoi() {
		if (roi == null) {
			return new int[]{0, 0, width, height};
		}
		int left = Math.max(0, roi[0]);
		int top = Math.max(0, roi[1]);
		int right = Math.min(width, roi[2]);
		int bottom = Math.min(height, roi[3]);
		return right > left && bottom > top ? new int[]{left, top, right, bottom} : null;
	}

	private BufferedImage crop(int[] r) {
		return grayImage(gray, width, height).getSubimage(r[0], r[1], r[2] - r[0], r[3] - r[1]);
	}

	private static void writeJpeg(BufferedImage image, String path) {
		try {
			File file = new File(path);
			file.getParentFile().mkdirs();
			ImageIO.write(toGray(image), "jpg", file);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static BufferedImage grayImage(byte[] pixels, int w, int h) {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		image.getRaster().setDataElements(0, 0, w, h, pixels);
		return image;
	}

	public static BufferedImage toGray(Image image) {
		BufferedImage out = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = out.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return out;
	}

	/**
	 * Reads one line of dark text on a light ground with tesseract, only the given characters.
	 * The text is cut out with a margin, padded in the ground's gray and scaled to about 24 px.
	 */
	public static String readLine(BufferedImage image, String chars) throws IOException {
		int w = image.getWidth();
		int h = image.getHeight();
		int[] px = image.getRaster().getPixels(0, 0, w, h, (int[]) null);
		int min = 255, max = 0;
		for (int p : px) {
			min = Math.min(min, p);
			max = Math.max(max, p);
		}
		if (max - min < 40) {
			return "";
		}
		int threshold = (min + max) / 2;
		int top = h, bottom = -1, left = w, right = -1;
		long ground = 0;
		int groundCount = 0;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int p = px[y * w + x];
				if (p < threshold) {
					top = Math.min(top, y);
					bottom = Math.max(bottom, y);
					left = Math.min(left, x);
					right = Math.max(right, x);
				} else {
					ground += p;
					groundCount++;
				}
			}
		}
		int textHeight = bottom - top + 1;
		int margin = Math.max(2, textHeight / 2);
		int cropW = right - left + 1 + 2 * margin;
		int cropH = textHeight + 2 * margin;
		BufferedImage padded = new BufferedImage(cropW, cropH, BufferedImage.TYPE_BYTE_GRAY);
		int groundGray = groundCount == 0 ? 255 : (int) (ground / groundCount);
		for (int y = 0; y < cropH; y++) {
			for (int x = 0; x < cropW; x++) {
				int sx = left - margin + x;
				int sy = top - margin + y;
				int p = sx >= 0 && sy >= 0 && sx < w && sy < h ? px[sy * w + sx] : groundGray;
				padded.getRaster().setSample(x, y, 0, p);
			}
		}
		double scale = (double) TEXT_HEIGHT / textHeight;
		int outW = Math.max(1, (int) Math.round(cropW * scale));
		int outH = Math.max(1, (int) Math.round(cropH * scale));
		BufferedImage scaled = toGray(padded.getScaledInstance(outW, outH, Image.SCALE_SMOOTH));
		File pgm = File.createTempFile("svline", ".pgm");
		try {
			try (OutputStream out = new FileOutputStream(pgm)) {
				out.write(("P5\n" + outW + " " + outH + "\n255\n").getBytes(StandardCharsets.US_ASCII));
				out.write(((DataBufferByte) scaled.getRaster().getDataBuffer()).getData());
			}
			ProcessBuilder builder = new ProcessBuilder("tesseract", pgm.getPath(), "stdout", "--psm", "7",
					"-c", "tessedit_char_whitelist=" + chars);
			builder.environment().put("OMP_THREAD_LIMIT", "1");
			builder.redirectError(ProcessBuilder.Redirect.DISCARD);
			Process process = builder.start();
			String text;
			try (InputStream in = process.getInputStream()) {
				text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
				process.destroyForcibly();
				throw new IOException("tesseract failed");
			}
			return text.replaceAll("\\s", "");
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException(e);
		} finally {
			pgm.delete();
		}
	}
}
