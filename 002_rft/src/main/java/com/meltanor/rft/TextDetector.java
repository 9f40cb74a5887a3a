/*
 * Runs on-device text recognition on a bitmap and reports whether it holds text, counting any
 * failure as having text.
 */
package com.meltanor.rft;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.Text;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;

public class TextDetector {

	public static boolean hasText(Context activityContext, Bitmap bm){
		boolean hasText = false;
		try{
			TextRecognizer textRecognizer = new TextRecognizer.Builder(activityContext.getApplicationContext()).build();
			// Returns true when the recognizer is not operational, the bitmap is null, or anything
			// throws, so callers skip the text check instead of rejecting the image.
			if (!textRecognizer.isOperational() || bm == null){
				Log.i("Error occured","Could not setup the detector");
				return true; // skip text detection if error
			}else{
				Frame frame = new Frame.Builder().setBitmap(bm).build();
				SparseArray<TextBlock> textBlocks = textRecognizer.detect(frame);
				textRecognizer.release();

				String words = "";
				for (int index = 0; index < textBlocks.size(); index++) {
					//extract scanned text blocks here
					TextBlock tBlock = textBlocks.valueAt(index);
					for (Text line : tBlock.getComponents()) {
						//extract scanned text lines here
						for (Text element : line.getComponents()) {
							//extract scanned text words here
							words = words + element.getValue() + ", ";
						}
					}
				}
				// Text is reported only when more than one block is found, so a single block gives
				// false however many words it holds. Each value adds itself plus ", " to words, so
				// the length exceeds 2 once a non-empty word or two words are read.
				if (textBlocks.size() > 1) {
					if(words.length()>2){
						hasText = true;
					}
				}else {
					hasText = false;
				}
			}
		} catch (Exception e) {
			Log.i("Error occured","Could not setup the detector");
			return true; // skip text detection if error
		}

		return hasText;
	}
}
