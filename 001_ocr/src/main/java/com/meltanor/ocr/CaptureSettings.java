/*
 * Holds mutable capture options, namely an on/off flag, two text labels, a float threshold and an
 * integer count, with plain getters and setters. Fields stay false, null, 0 and 0 until set.
 */
package com.meltanor.ocr;

class CaptureSettings {

   private boolean enabled;
    private String title;
    private String subtitle;
    private float threshold;
    private int count;

    public CaptureSettings() {
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public float getThreshold() {
        return threshold;
    }

    public void setThreshold(float threshold) {
        this.threshold = threshold;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

}
