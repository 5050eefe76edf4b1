/*
 * Finds and orders the numbered export files in an output directory, where each chunk is named by
 * a sequence number plus extension (for example 3.csv), with tmp.csv and meta.txt alongside.
 * getFiles is the base filter. The csv helpers, the max-number and last-file lookups and the row
 * estimate all build on it and parse the number out of each name. getDat and getMeta map a csv
 * file to its companion files in the same directory.
 */
package com.hh.frame.dbmg;

import com.hh.frame.dbmg.exp.data.ExpEnum;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class ExpFileUtil {

    // 获取最大数字
    public static int getMaxNum(Collection<File> files) {
        int max = 0;
        for (File file : files) {
            String name = file.getName();
            if (name.equals("tmp.csv")) {
                continue;
            }
            int num = Integer.parseInt(StringUtils.substringBefore(name, "."));
            if (max < num) {
                max = num;
            }
        }
        return max;
    }

    // 获取csv目录下的最大序号，目录不存在时返回-1
    public static int getCsvDirMaxNum(File csvDir) {
        if (csvDir == null || !csvDir.exists()) {
            return -1;
        }
        return getMaxNum(getCsvFiles(csvDir));
    }

    public static List<File> getCsvFiles(File csvDir) {
        return getFiles(csvDir, ExpEnum.csv);
    }

    /**
     * Accepts a file only if its name ends with a dot plus the enum's name and the rest is
     * numeric, so 12.csv passes but tmp.csv does not.
     */
    public static List<File> getFiles(File dir, final ExpEnum expEnum) {
        File[] files = dir.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                String fileName = pathname.getName();
                if (fileName.endsWith("." + expEnum.name())) {
                    fileName = fileName.replaceAll("." + expEnum.name(), "");
                    if (StringUtils.isNumeric(fileName)) {
                        return true;
                    }
                }
                return false;
            }
        });
        List<File> list = new ArrayList<File>();
        Collections.addAll(list, files);
        return list;
    }

    /**
     * Picks the file with the largest number, comparing numerically so 10.csv beats 9.csv; returns
     * null when no file matches.
     */
    public static File getLastFile(File dir, ExpEnum expEnum) {
        File lastFile = null;
        int oldNum = 0;
        for (File file : getFiles(dir, expEnum)) {
            if (lastFile == null) {
                lastFile = file;
                oldNum = Integer.parseInt(StringUtils.substringBeforeLast(lastFile.getName(), "."));
            } else {
                int newNum = Integer.parseInt(StringUtils.substringBeforeLast(file.getName(), "."));
                if (newNum > oldNum) {
                    oldNum = newNum;
                    lastFile = file;
                }
            }
        }
        return lastFile;
    }

    public static File getLastCsv(File dir) {
        return getLastFile(dir, ExpEnum.csv);
    }

    /**
     * Estimates rows without reading every chunk. With files sorted from highest to lowest number,
     * all but the first are assumed to hold linePerFile lines, or, when linePerFile is 0, as many
     * as the lowest-numbered file. The highest-numbered file is counted exactly. Example: three
     * files, linePerFile 1000, highest file 250 lines gives 2*1000+250 = 2250. No files gives 0.
     */
    public static long getCsvDirTotalRows(File csvDir, int linePerFile) throws IOException {
        List<File> listFiles = ExpFileUtil.getCsvFiles(csvDir, true, false);
        long totalRows = 0;
        if (listFiles.size() != 0) {
            if (listFiles.size() == 1) {
                totalRows = FileUtils.readLines(listFiles.get(0), "UTF-8").size();
            } else {
                if (linePerFile == 0) {
                    totalRows = (listFiles.size() - 1) * FileUtils.readLines(listFiles.get(listFiles.size() - 1), "UTF-8").size();
                } else {
                    totalRows = (listFiles.size() - 1) * linePerFile;
                }
                totalRows += FileUtils.readLines(listFiles.get(0), "UTF-8").size();
            }
        }
        return totalRows;
    }

    public static List<File> getCsvFiles(File csvDir, boolean isSort, final boolean asc) {
        List<File> csvFiles = getCsvFiles(csvDir);
        if (!isSort) {
            return csvFiles;
        }
        // Compares the numbers, flipping the sign for descending order; equal numbers compare as
        // 0.
        Collections.sort(csvFiles, new Comparator<File>() {
            public int compare(File o1, File o2) {
                String o1name = o1.getName().replaceAll(".csv", "");
                String o2name = o2.getName().replaceAll(".csv", "");
                int diff = Integer.parseInt(o1name) - Integer.parseInt(o2name);
                if (diff > 0) {
                    if (asc) {
                        return 1;
                    } else {
                        return -1;
                    }
                } else if (diff < 0) {
                    if (asc) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
                return 0;
            }
        });
        return csvFiles;
    }


    /**
     * Unlike getCsvFiles, keeps non-numeric names too (except tmp.csv). Pairs of numeric names
     * sort numerically and any other pair sorts as strings.
     */
    public static List<File> getCsvFilesNoTmp(File dirFile) {
        Collection<File> allCsvFiles = FileUtils.listFiles(dirFile, new String[]{"csv"}, false);
        List<File> csvFiles = new ArrayList<File>();
        for (File file : allCsvFiles) {
            if (file.getName().equals("tmp.csv")) {
                continue;
            }
            csvFiles.add(file);
        }
        Collections.sort(csvFiles, new Comparator<File>() {
            public int compare(File o1, File o2) {
                String n1 = o1.getName().replaceAll(".csv", "");
                String n2 = o2.getName().replaceAll(".csv", "");
                if (StringUtils.isNumeric(n1) && StringUtils.isNumeric(n2)) {
                    return new Integer(n1).compareTo(new Integer(n2));
                } else {
                    return n1.compareTo(n2);
                }
            }
        });
        return csvFiles;
    }


    public static File getDat(File csv) {
        // Keeps the name up to the first dot, so 3.csv maps to 3.dat in the same directory.
        String name = StringUtils.substringBefore(csv.getName(), ".") + ".dat";
        return new File(csv.getParentFile(), name);
    }

    public static File getMeta(File csv) {
        return new File(csv.getParentFile(), "meta.txt");
    }

    public static void main(String[] args) throws IOException {
        // Prints how many numbered csv files a fixed local directory holds.
        File f = new File("D:\\0");
        System.out.println(ExpFileUtil.getCsvFiles(f).size());
    }
}
