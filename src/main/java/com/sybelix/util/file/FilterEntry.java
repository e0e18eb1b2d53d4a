package com.sybelix.util.file;

public class FilterEntry {
    FileMatcher filter;
    int index;

    public FilterEntry(FileMatcher filter, int index) {
        this.filter = filter;
        this.index = index;
    }

    /**
     * filterCase sets ignoreCase, but matchesName uses contains, which always respects case.
     */
    public static FileMatcher parseFilter(String s, boolean filterCase) {
        return FileMatcher.ofName(s).setIgnoreCase(filterCase);
    }

    public FileMatcher getFilter() {
        return filter;
    }

    public int getIndex() {
        return index;
    }


}
