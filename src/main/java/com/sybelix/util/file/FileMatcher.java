/*
 * Describes which files a search should pick: target type, hidden-file preference, a name
 * substring or regular expression, sort direction, recursion and link options, and a SearchState
 * of options. Instances come from the constructor or the static factories and are then tuned with
 * setters. asFile, ascending, descending and withRecursive return changed copies and leave the
 * receiver as it was. matchesName is the one method here that applies the name criteria.
 */
package com.sybelix.util.file;

import java.io.File;
import java.util.regex.Pattern;

public class FileMatcher {


    /**
     * A single shared instance with target File, includeHidden false and neither pattern nor text,
     * so calling a setter on it changes it for every user.
     */
    public static final FileMatcher DEFAULT = new FileMatcher(TargetType.File, false, null, null, false);
    private Pattern pattern;
    private boolean ignoreCase;
    private File root;
    private TargetType targetType = TargetType.Either;
    /**
     * Boxed so that null can mean no preference, separate from an explicit true or false.
     */
    Boolean includeHidden = null;
    private boolean recursive = false;
    private boolean followLinks = false;
    private FileMatchRule matchRule = null;
    private SearchState options = new SearchState(null, null);
    /**
     * When non-null, matchesName uses this as a plain substring and ignores the pattern.
     */
    private String text;
    boolean descending;

    /**
     * Leaves both text and pattern null, so matchesName throws until one of them is set.
     */
    private FileMatcher() {}

    public FileMatcher(TargetType fileType, Boolean includeHidden, String pattern, String text, boolean descending) {
        this.targetType = fileType;
        this.includeHidden = includeHidden;
        setPattern(pattern, false);
        this.text = text;
        this.descending = descending;
    }


    public static FileMatcher ofText(String text) {
        return ofTextType(text, TargetType.Either);
    }

    /**
     * The text is compiled as a regular expression, unlike ofNameType, which uses it as a
     * substring; null text leaves no pattern.
     */
    public static FileMatcher ofTextType(String text, TargetType targetType) {
        FileMatcher m = new FileMatcher();
        m.setPattern(text, false);
        m.setTargetType(targetType);
        return m;
    }

    public static FileMatcher ofName(String name) {
        return ofNameType(name, TargetType.Either);
    }

    /**
     * The name goes into text, so matchesName tests it as a substring, not as a regular
     * expression.
     */
    public static FileMatcher ofNameType(String name, TargetType targetType) {
        FileMatcher m = new FileMatcher();
        m.text = name;
        m.targetType = targetType;
        return m;
    }

    public static FileMatcher ofDirectories() {
        FileMatcher f = new FileMatcher();
        f.targetType = TargetType.Directory;
        return f;
    }

    /**
     * matchRule and root are not copied, so copies start without them.
     */
    public FileMatcher copy() {
        FileMatcher copy = new FileMatcher();
        copy.targetType = targetType;
        copy.includeHidden = includeHidden;
        copy.pattern = pattern;
        copy.text = text;
        copy.descending = descending;
        copy.recursive = recursive;
        copy.followLinks = followLinks;
        copy.ignoreCase = ignoreCase;
        // The Pattern is shared, which is harmless because compiled patterns are immutable;
        // options is replaced by the result of its own copy method.
        copy.options = options.copy();
        return copy;
    }

    public FileMatcher setTargetType(TargetType targetType) {
        this.targetType = targetType;
        return this;
    }

    public FileMatcher setIgnoreCase(boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
        return this;
    }

    public void setMatchRule(FileMatchRule matchRule) {
        this.matchRule = matchRule;
    }

    public void setRoot(File root) {
        this.root = root;
    }

    public void setPattern(String pattern, boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
        // Compiled once here; a null pattern clears any earlier one.
        this.pattern = pattern == null ? null : Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
    }

    public Boolean getIncludeHidden() {
        return includeHidden;
    }

    public TargetType getTargetType() {
        return targetType;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isDescending() {
        return descending;
    }

    /**
     * Text takes priority over the pattern. With text "rock", "Hard rock.mp3" matches as a
     * substring; without text, the pattern must match the whole name, so pattern "rock" would fail
     * on that name. With neither set, it throws.
     */
    public boolean matchesName(String name) throws Exception {
        if (getText() != null) {
            return name.contains(getText());
        }
        if (getPattern() == null) {
            throw new Exception("basicTextMatch not supported");
        }
        return getPattern().matcher(name).matches();
    }

    public String getText() {
        return text;
    }

    public boolean isRecursive() { return recursive;
    }

    public boolean isFollowLinks() { return followLinks; }


    /**
     * Returns a copy restricted to files, without root and matchRule as copy describes.
     */
    public FileMatcher asFile() {
        FileMatcher copy = copy();
        copy.targetType = TargetType.File;
        return copy;
    }

    public FileMatcher ascending() {
        FileMatcher copy = copy();
        copy.descending = false;
        return copy;
    }

    public FileMatcher descending() {
        FileMatcher copy = copy();
        copy.descending = true;
        return copy;
    }

    public FileMatcher withRecursive() {
        FileMatcher copy = copy();
        copy.recursive = true;
        return copy;
    }

    public Pattern getPattern() {
        return pattern;
    }

    public boolean isIgnoreCase() {
        return ignoreCase;
    }

    public FileMatchRule getMatchRule() {
        return matchRule;
    }

    public File getRoot() {
        return root;
    }

    public SearchState getOptions() {
        return options;
    }
}
