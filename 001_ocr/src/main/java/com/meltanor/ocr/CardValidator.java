/*
 * Decides whether a bitmap's recognized text and text coverage fit a requested card type.
 * validateCard runs Google Play services text recognition once and joins every recognized word
 * into one string. It also sums the words' bounding-box areas. The text goes to
 * classifyForCardType, which picks one keyword classifier by a substring of the card type; each
 * classifier returns 0, 1 or 2, and only 2 goes on to a coverage-percentage check with per-type
 * bands. The verdict, the raw text, the block count and the percentage are written into one
 * CaptureSettings object that is returned.
 */
package com.meltanor.ocr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.Text;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;

import java.util.ArrayList;

/**
 * Holds no fields; every method is static and works only on its arguments, so calls share no
 * state.
 */
public class CardValidator {


    /**
     * No Exception escapes: the coverage ladder and the whole body each sit in a catch that turns
     * any exception into an enabled result. Every path returns the same settings object. A null
     * cardType throws at classifyForCardType once enough text is found, and the outer handler
     * catches it.
     */
    public static CaptureSettings validateCard(Context context, Bitmap bitmap, String cardType) {
        // Subtitle, count and threshold are set early and stay on this object whichever later
        // branch sets the verdict, so a rejected result still carries them.
        CaptureSettings captureConstraints = new CaptureSettings();
        try {
            // Gets one Rect per recognized word, in recognition order, and totalArea later sums
            // them.
            ArrayList<Rect> rectList = new ArrayList<Rect>();
            // Built anew on each call from the application context, and released once detect has
            // returned on the path where recognition runs.
            TextRecognizer textRecognizer = new TextRecognizer
                    .Builder(context.getApplicationContext()).build();
            // Each word is appended with one trailing space, so words from different lines and
            // blocks are joined by single spaces. Multi-word keys such as "tax dep" can then match
            // across word boundaries; for example the words "Income" and "Tax" give "Income Tax ".
            String allText = "";
            // When recognition isn't available or there is no bitmap, nothing is inspected and the
            // result is enabled with title "valid_Card".
            if (textRecognizer.isOperational() && bitmap != null) {
                Frame frame = new Frame.Builder().setBitmap(bitmap).build();
                // The blocks are read below by position with valueAt, so their SparseArray keys
                // play no part.
                SparseArray<TextBlock> textBlocks = textRecognizer.detect(frame);
                // Releasing before the loop works because the loop only reads the blocks detect
                // has already returned.
                textRecognizer.release();
                // loop over all text blocks.
                for (int bIndex = 0; bIndex < textBlocks.size(); bIndex++) {
                    // get the TextBlock.
                    TextBlock textBlock = textBlocks.valueAt(bIndex);
                    // Then we will get the lines of words inside the TextBlock.
                    for (Text line : textBlock.getComponents()) {
                        // then gets the words inside the line.
                        for (Text word : line.getComponents()) {
                            // finally we can get the word and it's bounding box.
                            allText = allText + word.getValue() + " ";
                            // The box is in the frame's coordinates, which here are the bitmap's
                            // pixels, so its area compares directly with the bitmap area.
                            Rect rect = word.getBoundingBox();
                            rectList.add(rect);
                        }
                    }
                }
                // The subtitle gets the whole joined text, trailing space included.
                captureConstraints.setSubtitle(allText);
                // Count is the number of text blocks, not of lines or words.
                captureConstraints.setCount(textBlocks.size());

                // The gate needs at least three blocks and at least five characters of joined
                // text, spaces included. Two blocks with many words still fail, and so does a lone
                // word "PAN", which becomes "PAN " of length four. Both end disabled with an empty
                // title.
                if (textBlocks.size() > 2 && allText.length() > 4) {
                    // Codes as used here: 2 goes on to the coverage ladder, 1 gives a soft
                    // rejection, and anything else gives a hard rejection. Besides 1 and 2, the
                    // classifiers only ever produce 0.
                    int classification = classifyForCardType(allText, cardType);
                    if (classification == 2) {
                        // Any exception while measuring gives an enabled result titled
                        // "valid_card" with a lowercase c, unlike the "valid_Card" set by the
                        // outer handler and the not-operational branch.
                        try {
                            // Taking width and height as floats makes the product and the ratio
                            // below float arithmetic.
                            float bitWidth = bitmap.getWidth();
                            float bitHeight = bitmap.getHeight();
                            // Boxes are summed one by one, so overlapping word boxes are counted
                            // twice and the sum can exceed the bitmap area.
                            float totalArea = totalArea(rectList);
                            // This is the coverage as a percentage of the bitmap. Example: a 1000
                            // x 600 bitmap (600000 px) whose word boxes sum to 45000 px gives
                            // 45000 / 600000 * 100 = 7.5.
                            float constraintThreshold = totalArea / (bitWidth * bitHeight) * 100;
                            // It is stored before the ladder, so callers see the percentage
                            // whatever the verdict.
                            captureConstraints.setThreshold(constraintThreshold);
                            // Every ladder has the same shape. Above zero and below the hard limit
                            // gives "invalid_card_hard_percentage", and from there up to the soft
                            // limit gives "invalid_card_soft_percentage". Above the soft limit, or
                            // exactly zero, gives "valid_card_percentage". Types are matched by
                            // the same lowercase substring test as classifyForCardType, and the
                            // ladders are tried in the order pan, driving, voter, aadhaar,
                            // passport. With the 7.5 example, pan lies between 4 and 9 and is
                            // soft-rejected.
                            if (cardType.toLowerCase().contains("pan")) {
                                if (constraintThreshold > 0 && constraintThreshold < 4) {
                                    captureConstraints.setEnabled(false);
                                    captureConstraints.setTitle("invalid_card_hard_percentage");
                                    return captureConstraints;
                                } else if (constraintThreshold >= 4 && constraintThreshold < 9) {
                                    captureConstraints.setEnabled(false);
                                    captureConstraints.setTitle("invalid_card_soft_percentage");
                                    return captureConstraints;
                                } else if (constraintThreshold > 9) {
                                    captureConstraints.setEnabled(true);
                                    captureConstraints.setTitle("valid_card_percentage");
                                    return captureConstraints;
                                } else if (constraintThreshold == 0) {
                                    captureConstraints.setEnabled(true);
                                    captureConstraints.setTitle("valid_card_percentage");
                                    return captureConstraints;
                                }
                            }
                            // The driving ladder has a hard limit of 3 and a soft limit of 6. With
                            // the 7.5 example it returns enabled with "valid_card_percentage".
                            if (cardType.toLowerCase().contains("driving")) {
                                if (constraintThreshold > 0 && constraintThreshold < 3) {
                                    captureConstraints.setEnabled(false);
                                    captureConstraints.setTitle("invalid_card_hard_percentage");
                                    return captureConstraints;
                                } else if (constraintThreshold >= 3 && constraintThreshold < 6) {
                                    captureConstraints.setEnabled(false);
                                    captureConstraints.setTitle("invalid_card_soft_percentage");
                                    return captureConstraints;
                                } else if (constraintThreshold > 6) {
                                    captureConstraints.setEnabled(true);
                                    captureConstraints.setTitle("valid_card_percentage");
                                    return captureConstraints;
                                } else if (constraintThreshold == 0) {
                                    captureConstraints.setEnabled(true);
                                    captureConstraints.setTitle("valid_card_percentage");
                                    return captureConstraints;
                                }
                            }
                            // The voter ladder uses bands at 2 and 3, the same as the passport
                            // ladder below. The 7.5 example is valid here.
                            if (cardType.toLowerCase().contains("voter")) {
                                if (constraintThreshold > 0 && constraintThreshold < 2) {
                                    captureConstraints.setEnabled(false);
                                    captureConstraints.setTitle("invalid_card_hard_percentage");
                                    return captureConstraints;
                                } else if (constraintThreshold >= 2 && constraintThreshold < 3) {
                                    captureConstraints.setEnabled(false);
                                    captureConstraints.setTitle("invalid_card_soft_percentage");
                                    return captureConstraints;
                                } else if (constraintThreshold > 3) {
                                    captureConstraints.setEnabled(true);
                                    captureConstraints.setTitle("valid_card_percentage");
                                    return captureConstraints;
                                } else if (constraintThreshold == 0) {
                                    captureConstraints.setEnabled(true);
                                    captureConstraints.setTitle("valid_card_percentage");
                                    return captureConstraints;
                                }
                            }
                            // The aadhaar ladder uses bands at 3 and 5. It applies to "aadhaar",
                            // "aadhaar_front" and "aadhaar_back" alike, since all three contain
                            // "aadhaar".
                            if (cardType.toLowerCase().contains("aadhaar")) {
                                if (constraintThreshold > 0 && constraintThreshold < 3) {
                                    captureConstraints.setEnabled(false);
                                    captureConstraints.setTitle("invalid_card_hard_percentage");
                                    return captureConstraints;
                                } else if (constraintThreshold >= 3 && constraintThreshold < 5) {
                                    captureConstraints.setEnabled(false);
                                    captureConstraints.setTitle("invalid_card_soft_percentage");
                                    return captureConstraints;
                                } else if (constraintThreshold > 5) {
                                    captureConstraints.setEnabled(true);
                                    captureConstraints.setTitle("valid_card_percentage");
                                    return captureConstraints;
                                } else if (constraintThreshold == 0) {
                                    captureConstraints.setEnabled(true);
                                    captureConstraints.setTitle("valid_card_percentage");
                                    return captureConstraints;
                                }
                            }
                            // The passport ladder covers "passport", "passport_front" and
                            // "passport_back", with the same bands as voter.
                            if (cardType.toLowerCase().contains("passport")) {
                                if (constraintThreshold > 0 && constraintThreshold < 2) {
                                    captureConstraints.setEnabled(false);
                                    captureConstraints.setTitle("invalid_card_hard_percentage");
                                    return captureConstraints;
                                } else if (constraintThreshold >= 2 && constraintThreshold < 3) {
                                    captureConstraints.setEnabled(false);
                                    captureConstraints.setTitle("invalid_card_soft_percentage");
                                    return captureConstraints;
                                } else if (constraintThreshold > 3) {
                                    captureConstraints.setEnabled(true);
                                    captureConstraints.setTitle("valid_card_percentage");
                                    return captureConstraints;
                                } else if (constraintThreshold == 0) {
                                    captureConstraints.setEnabled(true);
                                    captureConstraints.setTitle("valid_card_percentage");
                                    return captureConstraints;
                                }
                            }
                        } catch (Exception e) {
                            captureConstraints.setEnabled(true);
                            captureConstraints.setTitle("valid_card");
                            return captureConstraints;
                        }
                    } else {
                        // On a soft text mismatch the card is rejected without consulting
                        // coverage; threshold stays unset on this path.
                        if (classification == 1) {
                            captureConstraints.setEnabled(false);
                            captureConstraints.setTitle("invalid_card_soft");
                            return captureConstraints;
                        }
                        // From the shown classifiers this is code 0, a hard rejection by text.
                        captureConstraints.setEnabled(false);
                        captureConstraints.setTitle("invalid_card_hard");
                        return captureConstraints;
                    }
                }
                // Reached when the gate fails. It is also reached when classification was 2 but no
                // ladder returned, for instance for a card type that contains none of the five
                // type names. The title is left blank here.
                captureConstraints.setEnabled(false);
                captureConstraints.setTitle("");
                return captureConstraints;
            } else {
                // The not-operational or null-bitmap case, reported enabled without any text or
                // coverage check.
                captureConstraints.setEnabled(true);
                captureConstraints.setTitle("valid_Card");
                return captureConstraints;
            }
        } catch (Exception e) {
            // Any exception from building the recognizer, detection, or classification (such as a
            // null cardType) ends here as enabled "valid_Card". Subtitle and count may already
            // have been set.
            captureConstraints.setEnabled(true);
            captureConstraints.setTitle("valid_Card");
            return captureConstraints;
        }
    }


    /**
     * Sums width times height of each box into an int; an empty list gives 0.
     */
    private static int totalArea(ArrayList<Rect> list) {
        int area = 0;
        for (Rect rectangle : list) {
            int rectangleArea = rectangle.height() * rectangle.width();
            area = area + rectangleArea;
        }
        return area;
    }

    /**
     * Order matters because the names overlap. "aadhaar_front" and "aadhaar_back" are tested
     * before plain "aadhaar", and "passport_front" and "passport_back" before "passport", since
     * each plain name is a substring of its specific names. "pan" is tested first, so any type
     * containing those three letters goes to classifyPan whatever else it contains. Unmatched
     * types return 2 with no keyword check, and validateCard then finds no ladder for them.
     */
    private static int classifyForCardType(String allText, String cardType) {
        if (cardType.toLowerCase().contains("pan")) {
            return classifyPan(allText);
        } else if (cardType.toLowerCase().contains("aadhaar_front")) {
            return classifyAadhaarFront(allText);
        } else if (cardType.toLowerCase().contains("aadhaar_back")) {
            return classifyAadhaarBack(allText);
        } else if (cardType.toLowerCase().contains("voter")) {
            return classifyVoter(allText);
        } else if (cardType.toLowerCase().contains("driving")) {
            return classifyDrivingLicence(allText);
        } else if (cardType.toLowerCase().contains("passport_front")) {
            return classifyPassportFront(allText);
        } else if (cardType.toLowerCase().contains("passport_back")) {
            return classifyPassportBack(allText);
        } else if (cardType.toLowerCase().contains("aadhaar")) {
            return classifyAadhaar(allText);
        } else if (cardType.toLowerCase().contains("passport")) {
            return classifyPassport(allText);
        } else {
            return 2;
        }
    }

    /**
     * Used for types containing "passport" but neither "passport_front" nor "passport_back". Only
     * "manent accou" gives 0, each other listed key gives 1, and no key gives 2. Keys are plain
     * substrings of the lowercased text, so "license" also matches inside a longer word.
     */
    private static int classifyPassport(String allText) {
        if (allText.toLowerCase().contains("manent accou")) {
            return 0;
        } else if ((allText.toLowerCase().contains("govt")
                && allText.toLowerCase().contains("income"))
                || (allText.toLowerCase().contains("income")
                && allText.toLowerCase().contains("tax")) || (allText.toLowerCase().contains("permanent")
                && allText.toLowerCase().contains("signature"))
                || allText.toLowerCase().contains("tax dep") || allText.toLowerCase().contains("come tax d")
                || allText.toLowerCase().contains("count numb") || (allText.toLowerCase().contains("govt")
                && allText.toLowerCase().contains("tax")) || (allText.toLowerCase().contains("election")
                && allText.toLowerCase().contains("commiss")) || allText.toLowerCase().contains("identity card")
                || (allText.toLowerCase().contains("driving") && allText.toLowerCase().contains("motor"))
                || allText.toLowerCase().contains("license") || allText.toLowerCase().contains("licence")
                || allText.toLowerCase().contains("lmv") || allText.toLowerCase().contains("mcw") ||
                (allText.toLowerCase().contains("government")
                        && allText.toLowerCase().contains("dob"))
                || allText.toLowerCase().contains("voter")) {
            return 1;
        } else {
            // 2 means none of the listed keys appeared, and validateCard then applies the passport
            // coverage ladder.
            return 2;
        }
    }

    /**
     * Used for types containing "aadhaar" without "_front" or "_back". It never returns 0: any
     * listed key gives 1, otherwise 2, so by text such a type is only ever soft-rejected. Example:
     * text containing "Expiry" matches "expiry", returns 1, and gives "invalid_card_soft".
     */
    private static int classifyAadhaar(String allText) {
        if (
                (allText.toLowerCase().contains("govt")
                        && allText.toLowerCase().contains("income"))
                        || (allText.toLowerCase().contains("income")
                        && allText.toLowerCase().contains("tax")) || (allText.toLowerCase().contains("permanent")
                        && allText.toLowerCase().contains("signature"))
                        || allText.toLowerCase().contains("tax dep") || allText.toLowerCase().contains("come tax d")
                        || allText.toLowerCase().contains("manent accou") || allText.toLowerCase().contains("count numb")
                        || (allText.toLowerCase().contains("govt")
                        && allText.toLowerCase().contains("tax")) || (allText.toLowerCase().contains("election")
                        && allText.toLowerCase().contains("commiss")) || allText.toLowerCase().contains("identity card")
                        || (allText.toLowerCase().contains("driving") && allText.toLowerCase().contains("motor"))
                        || allText.toLowerCase().contains("license") || allText.toLowerCase().contains("licence")
                        || allText.toLowerCase().contains("lmv") || allText.toLowerCase().contains("mcw")
                        ||
                        allText.toLowerCase().contains("guardian") || allText.toLowerCase().contains("place of bir")
                        || allText.toLowerCase().contains("spouse")
                        || allText.toLowerCase().contains("nationality")
                        || allText.toLowerCase().contains("expiry")
                        || allText.toLowerCase().contains("country")
                        || allText.toLowerCase().contains("passport") || allText.toLowerCase().contains("voter")
                ) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * Same rules as classifyPassport, apart from the spacing of the conditions, plus "place of
     * bir", which only the data page shows.
     */
    private static int classifyPassportBack(String allText) {
        if (allText.toLowerCase().contains("manent accou")) {
            return 0;
        } else if (
                (allText.toLowerCase().contains("govt")
                        && allText.toLowerCase().contains("income"))
                        || (allText.toLowerCase().contains("income") && allText.toLowerCase().contains("tax")) ||
                        (allText.toLowerCase().contains("permanent")
                                && allText.toLowerCase().contains("signature"))
                        || allText.toLowerCase().contains("tax dep") || allText.toLowerCase().contains("come tax d")
                        || allText.toLowerCase().contains("count numb") ||
                        (allText.toLowerCase().contains("govt") && allText.toLowerCase().contains("tax")) ||
                        (allText.toLowerCase().contains("election") && allText.toLowerCase().contains("commiss")) ||
                        allText.toLowerCase().contains("identity card")
                        || (allText.toLowerCase().contains("driving") && allText.toLowerCase().contains("motor"))
                        || allText.toLowerCase().contains("license") || allText.toLowerCase().contains("licence")
                        || allText.toLowerCase().contains("lmv") || allText.toLowerCase().contains("mcw")
                        || (allText.toLowerCase().contains("government") && allText.toLowerCase().contains("dob")) ||
                        allText.toLowerCase().contains("place of bir")
                        || allText.toLowerCase().contains("voter")
        )

        {
            // Example: text holding "Place of Birth" contains "place of bir", so this returns 1
            // and a "passport_back" type gets "invalid_card_soft".
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * The hard test runs first and holds most keys: the tax, election and driving pairs,
     * "license", "licence", "dmi ka adhik", "unique" with "identif", "aadhaar" and "voter". Only
     * "identity card", "lmv" and "mcw" are soft. So text containing both "voter" and "lmv" returns
     * 0, not 1.
     */
    private static int classifyPassportFront(String allText) {
        if ((allText.toLowerCase().contains("govt")
                && allText.toLowerCase().contains("income")) ||
                (allText.toLowerCase().contains("income") && allText.toLowerCase().contains("tax")) ||
                (allText.toLowerCase().contains("permanent")
                        && allText.toLowerCase().contains("signature"))
                || allText.toLowerCase().contains("tax dep")
                || allText.toLowerCase().contains("come tax d")
                || allText.toLowerCase().contains("manent accou") || allText.toLowerCase().contains("count numb")
                || (allText.toLowerCase().contains("govt") && allText.toLowerCase().contains("tax"))
                || (allText.toLowerCase().contains("election") && allText.toLowerCase().contains("commiss"))
                || (allText.toLowerCase().contains("driving")
                && allText.toLowerCase().contains("motor")) ||
                allText.toLowerCase().contains("license") || allText.toLowerCase().contains("licence")
                || allText.toLowerCase().contains("dmi ka adhik")
                || (allText.toLowerCase().contains("unique") && allText.toLowerCase().contains("identif"))
                || allText.toLowerCase().contains("aadhaar") || allText.toLowerCase().contains("voter")) {
            return 0;
        } else if (
                allText.toLowerCase().contains("identity card") ||
                        allText.toLowerCase().contains("lmv") || allText.toLowerCase().contains("mcw")
        ) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * Hard keys are "manent accou", "dmi ka adhik", "unique" with "identif", and "nationality".
     * The keys "license", "licence", "lmv", "mcw", "identity card" and "motor" appear in neither
     * test. Text such as "Driving Licence LMV MCW" therefore returns 2 and goes to the driving
     * ladder.
     */
    private static int classifyDrivingLicence(String allText) {
        if ((allText.toLowerCase().contains("manent accou")) ||
                (allText.toLowerCase().contains("dmi ka adhik"))
                || (allText.toLowerCase().contains("unique") && allText.toLowerCase().contains("identif"))
                || allText.toLowerCase().contains("nationality")) {
            return 0;
        } else if ((allText.toLowerCase().contains("govt")
                && allText.toLowerCase().contains("income")) ||
                (allText.toLowerCase().contains("income") && allText.toLowerCase().contains("tax")) ||
                allText.toLowerCase().contains("tax dep")
                || allText.toLowerCase().contains("come tax d")
                || allText.toLowerCase().contains("count numb")
                || (allText.toLowerCase().contains("govt") && allText.toLowerCase().contains("tax"))
                || (allText.toLowerCase().contains("election") && allText.toLowerCase().contains("commiss"))
                || allText.toLowerCase().contains("aadhaar")
                || allText.toLowerCase().contains("country") ||
                allText.toLowerCase().contains("passport") || allText.toLowerCase().contains("voter")) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * Compared with the driving classifier, "expiry" joins the hard keys. "election", "commiss",
     * "voter", "identity card" and "count numb" appear in neither test, so text holding only those
     * returns 2.
     */
    private static int classifyVoter(String allText) {
        if ((allText.toLowerCase().contains("manent accou")) ||
                (allText.toLowerCase().contains("dmi ka adhik"))
                || (allText.toLowerCase().contains("unique") && allText.toLowerCase().contains("identif"))
                || allText.toLowerCase().contains("nationality")
                || allText.toLowerCase().contains("expiry")
        ) {
            return 0;
        } else if ((allText.toLowerCase().contains("govt")
                && allText.toLowerCase().contains("income")) ||
                (allText.toLowerCase().contains("income") && allText.toLowerCase().contains("tax")) ||
                (allText.toLowerCase().contains("permanent")
                        && allText.toLowerCase().contains("signature"))
                || allText.toLowerCase().contains("tax dep")
                || allText.toLowerCase().contains("come tax d")
                || (allText.toLowerCase().contains("govt") && allText.toLowerCase().contains("tax"))
                || (allText.toLowerCase().contains("driving")
                && allText.toLowerCase().contains("motor")) ||
                allText.toLowerCase().contains("license") || allText.toLowerCase().contains("licence")
                || allText.toLowerCase().contains("lmv") || allText.toLowerCase().contains("mcw")
                || allText.toLowerCase().contains("aadhaar")
                || allText.toLowerCase().contains("spouse")
                || allText.toLowerCase().contains("country") ||
                allText.toLowerCase().contains("passport")) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * Hard only on "manent accou" or "count numb"; these win even when soft keys such as "voter"
     * or "passport" also appear. "aadhaar", "unique" and "dmi ka adhik" are in neither test, so
     * text with only those returns 2.
     */
    private static int classifyAadhaarBack(String allText) {
        if ((allText.toLowerCase().contains("manent accou")) ||
                allText.toLowerCase().contains("count numb")
        ) {
            return 0;
        } else if ((allText.toLowerCase().contains("govt")
                && allText.toLowerCase().contains("income")) ||
                (allText.toLowerCase().contains("income") && allText.toLowerCase().contains("tax")) ||
                (allText.toLowerCase().contains("permanent")
                        && allText.toLowerCase().contains("signature"))
                || allText.toLowerCase().contains("tax dep")
                || allText.toLowerCase().contains("come tax d")
                || (allText.toLowerCase().contains("govt") && allText.toLowerCase().contains("tax")) ||
                (allText.toLowerCase().contains("election") && allText.toLowerCase().contains("commiss")) ||
                allText.toLowerCase().contains("identity card")
                || (allText.toLowerCase().contains("driving") && allText.toLowerCase().contains("motor"))
                || allText.toLowerCase().contains("license") || allText.toLowerCase().contains("licence")
                || allText.toLowerCase().contains("lmv") || allText.toLowerCase().contains("mcw") ||
                (allText.toLowerCase().contains("government") && allText.toLowerCase().contains("dob")) ||
                allText.toLowerCase().contains("guardian") || allText.toLowerCase().contains("place of bir")
                || allText.toLowerCase().contains("spouse")
                || allText.toLowerCase().contains("nationality")
                || allText.toLowerCase().contains("expiry")
                || allText.toLowerCase().contains("country") ||
                allText.toLowerCase().contains("passport") || allText.toLowerCase().contains("voter")
        ) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * Hard keys cover the tax and election pairs, "driving" with "motor", "license", "licence",
     * "nationality", "expiry", "country" and "passport". Soft keys are "identity card", "lmv",
     * "mcw", "guardian", "place of bir", "spouse" and "voter". The hard test runs first, so text
     * with "passport" and "guardian" returns 0.
     */
    private static int classifyAadhaarFront(String allText) {
        if ((allText.toLowerCase().contains("govt")
                && allText.toLowerCase().contains("income")) ||
                (allText.toLowerCase().contains("income") && allText.toLowerCase().contains("tax")) ||
                (allText.toLowerCase().contains("permanent")
                        && allText.toLowerCase().contains("signature"))
                || allText.toLowerCase().contains("tax dep")
                || allText.toLowerCase().contains("come tax d")
                || allText.toLowerCase().contains("manent accou") || allText.toLowerCase().contains("count numb")
                ||
                (allText.toLowerCase().contains("govt") && allText.toLowerCase().contains("tax")) ||
                (allText.toLowerCase().contains("election") && allText.toLowerCase().contains("commiss"))
                || (allText.toLowerCase().contains("driving") && allText.toLowerCase().contains("motor"))
                || allText.toLowerCase().contains("license") || allText.toLowerCase().contains("licence")
                || allText.toLowerCase().contains("nationality")
                || allText.toLowerCase().contains("expiry")
                || allText.toLowerCase().contains("country") ||
                allText.toLowerCase().contains("passport")) {
            return 0;
        } else if (allText.toLowerCase().contains("identity card") ||
                allText.toLowerCase().contains("lmv") || allText.toLowerCase().contains("mcw")
                || allText.toLowerCase().contains("guardian") ||
                allText.toLowerCase().contains("place of bir")
                || allText.toLowerCase().contains("spouse"
        ) || allText.toLowerCase().contains("voter")
        ) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * "unique" alone or "authority" alone already gives 0, so any text containing either word is
     * hard-rejected whatever else it holds. "address" is a soft key here and in no other
     * classifier. No tax key appears in either test. Text such as "INCOME TAX DEPARTMENT GOVT OF
     * INDIA" returns 2 and goes to the pan ladder.
     */
    private static int classifyPan(String allText) {
        if ((allText.toLowerCase().contains("election") && allText.toLowerCase().contains("commiss")) ||
                (allText.toLowerCase().contains("driving") && allText.toLowerCase().contains("motor")) ||
                allText.toLowerCase().contains("license") || allText.toLowerCase().contains("licence")
                || allText.toLowerCase().contains("dmi ka adhik")
                ||
                allText.toLowerCase().contains("unique") || allText.toLowerCase().contains("authority")
                ||
                (allText.toLowerCase().contains("unique") && allText.toLowerCase().contains("identif"))
                || allText.toLowerCase().contains("aadhaar")
                || allText.toLowerCase().contains("place of bir")
                || allText.toLowerCase().contains("spouse")
                || allText.toLowerCase().contains("nationality")
                || allText.toLowerCase().contains("expiry")
                || allText.toLowerCase().contains("country") ||
                allText.toLowerCase().contains("passport")) {
            return 0;
        } else if (allText.toLowerCase().contains("identity card") ||
                allText.toLowerCase().contains("lmv") || allText.toLowerCase().contains("mcw")
                ||
                (allText.toLowerCase().contains("government")
                        && allText.toLowerCase().contains("dob")) ||
                allText.toLowerCase().contains("guardian")
                || allText.toLowerCase().contains("address")
                || allText.toLowerCase().contains("voter")) {
            // Soft rejection; validateCard turns this into "invalid_card_soft" without a coverage
            // check.
            return 1;
        } else {
            return 2;
        }
    }
}
