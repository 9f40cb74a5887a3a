package com.google.android.gms.vision.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Play Services' on-device text recognizer, which runs inside Play Services on a
 * phone. It reads the frame's bitmap with Debian's tesseract (packages tesseract-ocr and
 * tesseract-ocr-eng) and gives tesseract's blocks, lines and words with their boxes.
 */
public class TextRecognizer {

    public static class Builder {

        public Builder(Context context) {
        }

        public TextRecognizer build() {
            return new TextRecognizer();
        }
    }

    /** True when the tesseract command runs on this machine. */
    public boolean isOperational() {
        try {
            return new ProcessBuilder("tesseract", "--version")
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start().waitFor() == 0;
        } catch (IOException | InterruptedException e) {
            return false;
        }
    }

    /** Each detection runs its own tesseract process, so a recognizer holds nothing between calls. */
    public void release() {
    }

    public SparseArray<TextBlock> detect(Frame frame) {
        // Words by block, then by line; tsv columns: level page block par line word left top
        // width height conf text. Level 5 rows are the words.
        Map<String, Map<String, List<TextBlock>>> blocks = new LinkedHashMap<>();
        try {
            File image = File.createTempFile("frame", ".png");
            try (FileOutputStream out = new FileOutputStream(image)) {
                frame.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            ProcessBuilder command = new ProcessBuilder("tesseract", image.getPath(), "stdout", "tsv");
            command.environment().put("OMP_THREAD_LIMIT", "1");
            command.redirectError(ProcessBuilder.Redirect.DISCARD);
            Process tesseract = command.start();
            try (BufferedReader tsv = new BufferedReader(
                    new InputStreamReader(tesseract.getInputStream(), StandardCharsets.UTF_8))) {
                String row;
                while ((row = tsv.readLine()) != null) {
                    String[] cells = row.split("\t", -1);
                    if (cells.length < 12 || !cells[0].equals("5") || cells[11].trim().isEmpty()) {
                        continue;
                    }
                    int left = Integer.parseInt(cells[6]);
                    int top = Integer.parseInt(cells[7]);
                    Rect box = new Rect(left, top, left + Integer.parseInt(cells[8]), top + Integer.parseInt(cells[9]));
                    blocks.computeIfAbsent(cells[2], b -> new LinkedHashMap<>())
                            .computeIfAbsent(cells[3] + "/" + cells[4], l -> new ArrayList<>())
                            .add(new TextBlock(cells[11].trim(), box, new ArrayList<>()));
                }
            }
            tesseract.waitFor();
            image.delete();
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("tesseract failed", e);
        }
        SparseArray<TextBlock> result = new SparseArray<>();
        for (Map<String, List<TextBlock>> lines : blocks.values()) {
            List<TextBlock> lineBlocks = new ArrayList<>();
            for (List<TextBlock> words : lines.values()) {
                lineBlocks.add(TextBlock.of(words, " "));
            }
            result.put(result.size(), TextBlock.of(lineBlocks, "\n"));
        }
        return result;
    }
}
