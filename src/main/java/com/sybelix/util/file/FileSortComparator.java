/*
 * Abstract Comparator over File, which FileComparator implements by path.
 */
package com.sybelix.util.file;

import java.io.File;
import java.util.Comparator;

public abstract class FileSortComparator implements Comparator<File> {

}
