/*
 * Holds one G-code reference entry: a command, a title and a resume text. Its package-private
 * constructor lets only this package, such as CommandBase, create entries. getSpannableResume
 * builds display text: a "command: title" header, a blank line, and then the resume. It enlarges
 * and bolds the header and the first occurrence of each known section keyword.
 */
package fr.braratec.octodroid.command.base;

import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import fr.braratec.octodroid.config.AppConfig;

public class GcodeCommand {

    @NonNull
    private final String command;

    @NonNull
    private final String title;

    @NonNull
    private final String resume;

    GcodeCommand(@NonNull final String command,
                 @NonNull final String title,
                 @NonNull final String resume) {
        this.command = command;
        this.title = title;
        this.resume = resume;
    }

    @NonNull
    public String getCommand() {
        return command;
    }

    @NonNull
    public String getTitle() {
        return title;
    }

    @NonNull
    public String getResume() {
        return resume;
    }

    @NonNull
    public SpannableString getSpannableResume() {
        final String prefix = String.format(AppConfig.getLocale(), "%s: %s\n\n", getCommand(), getTitle());
        // The end is exclusive, so the span covers the header and its first newline only. For
        // example, with "G28" and "Home" the prefix "G28: Home\n\n" has 11 characters, so the span
        // covers indexes 0 to 9.
        final int headerEnd = prefix.length() - 1;
        final String resume = getResume();
        final String fullResume = String.format(AppConfig.getLocale(), "%s%s", prefix, resume);

        // Each end offset is the start plus the keyword length, for example 5 for "Usage". indexOf
        // returns -1 when a keyword is absent, and the checks below test > 0, so absent keywords
        // get no span.
        final int usage = fullResume.indexOf("Usage");
        final int usageEnd = usage + 5;
        final int parameters = fullResume.indexOf("Parameters");
        final int parametersEnd = parameters + 10;
        final int extraParameters = fullResume.indexOf("Extra Parameters");
        final int extraParametersEnd = extraParameters + 16;
        final int examples = fullResume.indexOf("Examples");
        final int examplesEnd = examples + 8;
        // "Example" also matches the start of "Examples", so it is styled only when "Examples" is
        // absent. Otherwise the same text would get two sets of spans.
        final int example = fullResume.indexOf("Example");
        final int exampleEnd = example + 7;
        final int notes = fullResume.indexOf("Notes");
        final int notesEnd = notes + 5;
        final int seeAlso = fullResume.indexOf("See also");
        final int seeAlsoEnd = seeAlso + 8;

        final SpannableString spannableResume = new SpannableString(fullResume);

        // Header spans are 2x size and bold. Section keywords below use 1.2x size and bold.
        spannableResume.setSpan(new RelativeSizeSpan(2f), 0, headerEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannableResume.setSpan(new StyleSpan(Typeface.BOLD), 0, headerEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        if (usage > 0) {
            spannableResume.setSpan(new RelativeSizeSpan(1.2f), usage, usageEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            spannableResume.setSpan(new StyleSpan(Typeface.BOLD), usage, usageEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        if (parameters > 0) {
            spannableResume.setSpan(new RelativeSizeSpan(1.2f), parameters, parametersEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            spannableResume.setSpan(new StyleSpan(Typeface.BOLD), parameters, parametersEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        if (extraParameters > 0) {
            spannableResume.setSpan(new RelativeSizeSpan(1.2f), extraParameters, extraParametersEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            spannableResume.setSpan(new StyleSpan(Typeface.BOLD), extraParameters, extraParametersEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        if (examples > 0) {
            spannableResume.setSpan(new RelativeSizeSpan(1.2f), examples, examplesEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            spannableResume.setSpan(new StyleSpan(Typeface.BOLD), examples, examplesEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        if (example > 0 && examples <= 0) {
            spannableResume.setSpan(new RelativeSizeSpan(1.2f), example, exampleEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            spannableResume.setSpan(new StyleSpan(Typeface.BOLD), example, exampleEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        if (seeAlso > 0) {
            spannableResume.setSpan(new RelativeSizeSpan(1.2f), seeAlso, seeAlsoEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            spannableResume.setSpan(new StyleSpan(Typeface.BOLD), seeAlso, seeAlsoEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        if (notes > 0) {
            spannableResume.setSpan(new RelativeSizeSpan(1.2f), notes, notesEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            spannableResume.setSpan(new StyleSpan(Typeface.BOLD), notes, notesEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        return spannableResume;
    }

    @Override
    public String toString() {
        // Prints the resume length rather than its text, which keeps the output short.
        return "GcodeCommand{" +
                "command='" + getCommand() + '\'' +
                ", title='" + getTitle() + '\'' +
                ", resume='" + (!TextUtils.isEmpty(getResume()) ? getResume().length() : 0) + '\'' +
                '}';
    }
}
