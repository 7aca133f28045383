/*
 * Splits a file name into an ordered list of entries, each either a run of non-digit characters or
 * a run of digits, so names can be sorted with embedded numbers compared by value.
 * createFileNameEntries first normalizes the name: it rewrites whitespace, converts to simplified
 * Chinese, and applies StringUtils.toArabNumberStr. It then scans the result and flushes the
 * current run whenever the character class flips between digit and non-digit. Each entry keeps its
 * text and a number, where -1 marks a text run. compareTo orders single entries, so callers can
 * compare two entry lists pairwise.
 */
package com.gardatra.entity;

import com.github.houbb.opencc4j.core.impl.ZhConvertBootstrap;
import com.gardatra.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class FileNameEntry implements Comparable<FileNameEntry> {
    private String text;
    /**
     * Parsed value of a digit run. Text runs are built with -1, and compareTo treats any negative
     * value as text.
     */
    private long number;

    public FileNameEntry(String text, long number) {
        setText(text);
        setNumber(number);
    }

    public static List<FileNameEntry> createFileNameEntries(String fileName) {
        List<FileNameEntry> rs = null;
        // Each whitespace run becomes " ZZ ". The loop skips the spaces without flushing a run, so
        // the ZZ letters join the surrounding text run as a visible separator.
        fileName = fileName.replaceAll("\\s{1,}", " ZZ ");
        fileName = ZhConvertBootstrap.newInstance().toSimple(fileName);
        fileName = StringUtils.toArabNumberStr(fileName);

        if (null != fileName) {
            rs = new ArrayList<>();
            StringBuilder textStringBuilder = new StringBuilder();
            StringBuilder numberStringBuilder = new StringBuilder();
            // Only one builder is non-empty at a time: a digit flushes pending text, and a
            // non-digit flushes pending digits. For a name that reaches the loop as "ep ZZ
            // 12.mp4", the result is [epZZ,-1], [12,12], [.mp4,-1].
            for (char c : fileName.toCharArray()) {
                if (!Character.isSpaceChar(c)) {
                    if (Character.isDigit(c)) {
                        if (0 != textStringBuilder.length()) {
                            String text = textStringBuilder.toString();
                            textStringBuilder.delete(0, textStringBuilder.length());
                            FileNameEntry fileNameEntry = new FileNameEntry(text, -1);
                            rs.add(fileNameEntry);
                        }
                        numberStringBuilder.append(c);
                    } else {
                        if (0 != numberStringBuilder.length()) {
                            String text = numberStringBuilder.toString();
                            numberStringBuilder.delete(0, numberStringBuilder.length());
                            long number = StringUtils.strToLong(text, -1);
                            FileNameEntry fileNameEntry = new FileNameEntry(text, number);
                            rs.add(fileNameEntry);
                        }
                        textStringBuilder.append(c);
                    }
                }
            }
            // Flushes the final run. Since only one builder can be non-empty, at most one of these
            // two blocks runs.
            if (0 != textStringBuilder.length()) {
                String text = textStringBuilder.toString();
                textStringBuilder.delete(0, textStringBuilder.length());
                FileNameEntry fileNameEntry = new FileNameEntry(text, -1);
                rs.add(fileNameEntry);
            }
            if (0 != numberStringBuilder.length()) {
                String text = numberStringBuilder.toString();
                numberStringBuilder.delete(0, numberStringBuilder.length());
                long number = StringUtils.strToLong(text, -1);
                FileNameEntry fileNameEntry = new FileNameEntry(text, number);
                rs.add(fileNameEntry);
            }
        }

        return rs;
    }

    public String getText() {
        return text;
    }

    /**
     * Setters are private, so text and number are fixed once constructed. A null text fails here
     * with IllegalArgumentException.
     */
    private void setText(String text) {
        if (null == text) throw new IllegalArgumentException("the text is null");
        this.text = text;
    }

    public long getNumber() {
        return number;
    }

    private void setNumber(long number) {
        this.number = number;
    }

    @Override
    public String toString() {
        return String.format("text=%s,number=%d", text, number);
    }

    @Override
    public int compareTo(FileNameEntry entry) {
        // A null argument compares as equal. Numeric entries sort before text entries, so 2
        // against 10 gives -1 by value, whereas the texts "2" and "10" would compare positive.
        int rs = 0;
        if (null != entry) {
            String text = entry.getText();
            long number = entry.getNumber();

            if (0 <= this.number) {
                if (0 <= number) {
                    rs = Long.compare(this.number, number);
                } else {
                    rs = -1;
                }
            } else {
                if (0 <= number) {
                    rs = 1;
                } else {
                    rs = this.text.compareTo(text);
                }
            }
        }
        return rs;
    }
}
