/*
 * Draws small square tiles that label a file by its extension: a background color chosen by file
 * type, with the extension text centered on top. A single paint, canvas and bounds rectangle are
 * built once in the constructor and reused by every getTile call.
 */
package com.zalrebex.project.screens.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.zalrebex.project.R;
import com.zalrebex.project.core.enums.FileExtensionType;
import com.zalrebex.project.utils.ProjectUtils;

public class ExtensionBitmap {
	private final TextPaint mPaint;
	private final Rect mBounds;
	private final Canvas mCanvas;
	/**
	 * Font size in pixels, read once from a dimension resource and applied before each
	 * measurement.
	 */
	private final int mTileLetterFontSize;

	public ExtensionBitmap(Context context) {
		Resources res = context.getResources();
		mPaint = new TextPaint();
		mBounds = new Rect();
		mCanvas = new Canvas();
		mPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.BOLD));
		mPaint.setColor(Color.WHITE);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setAntiAlias(true);
		mTileLetterFontSize = res
				.getDimensionPixelSize(R.dimen.extension_tail_size);
	}

	/**
	 * Groups file types that share a background color; any type not listed falls to the default
	 * color.
	 */
	private int getColorResource(FileExtensionType type, Context context) {

		switch (type) {
		case PDF:
		case RAR:
		case ZIP:
		case PPT:
		case PPTX: {
			return context.getResources().getColor(R.color.pdf_ppt_pptx_zip_color);
		}
		case UNSUPPORTED_DOCUMENT:
		case UNKNOWN: {
			return context.getResources().getColor(R.color.other_files_color);
		}
		case APK:
		case DMG:
		case EXE : {
			return context.getResources().getColor(R.color.csv_xls_xlsx_color);
		}
		case CSV:
		case XLSX: 
		case XLS: {
			return context.getResources().getColor(R.color.csv_xls_xlsx_color);
		}
		case DOCX: 
		case DOC: 
		case RTF: 
		case TXT: {
			return context.getResources().getColor(R.color.doc_docs_rtf_txt_color);
		}
		default: {
			return context.getResources().getColor(R.color.other_files_color);
		}
		}
	}

	/**
	 * Returns a new bitmap for each call, 35 dp square; only the shared canvas and paint are
	 * reused.
	 */
	public Bitmap getTile(FileExtensionType type, Context context) {
		int size = ProjectUtils.dpToPx(35);
		// RGB_565 has no alpha, which is enough because drawColor below fills every pixel.
		Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
		String ext = "file";

		// Unknown and unsupported types are labelled with the generic word instead of their own
		// type string.
		if (!type.equals(FileExtensionType.UNKNOWN) && !type.equals(FileExtensionType.UNSUPPORTED_DOCUMENT)) {
			ext = type.getTypeStr();
		}

		// The shared canvas is pointed at the new bitmap before drawing, so earlier tiles are not
		// drawn on again.
		final Canvas c = mCanvas;
		c.setBitmap(b);
		int color = getColorResource(type, context);
		c.drawColor(color);
		final TextPaint paint = mPaint;
		paint.setTextSize(mTileLetterFontSize);
		paint.getTextBounds(ext, 0, ext.length(), mBounds);
		// The baseline sits half the text height below the center, which centers the glyphs
		// vertically; for a 70 px tile and 20 px text bounds, the baseline is 35 + 10 = 45.
		int height = (b.getHeight()/2) + ((mBounds.bottom - mBounds.top)/2);
		c.drawText(ext, 0, ext.length(), b.getWidth() / 2, height, paint);
		return b;
	}
}
