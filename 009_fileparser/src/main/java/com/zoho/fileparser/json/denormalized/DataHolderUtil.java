/*
 * Holds a table of rows with its column nodes and joins a second table into it on the columns both
 * share. merge pairs up the shared columns and sorts both row lists on them. It then walks the
 * base rows in order while getRange and findRange move a window forward over the other table,
 * pairing each base row with its run of equal-keyed rows. Unmatched base rows get nulls for the
 * added columns, and rows of the other table that no base row reached are appended afterwards with
 * nulls in the base-only columns.
 */
package com.zoho.fileparser.json.denormalized;

import com.zoho.fileparser.exception.ZFileParserErrorCodes;
import com.zoho.fileparser.exception.ZFileParserException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class DataHolderUtil
{
    /**
     * One row per entry, holding its values in nodes order; merge replaces this list with the
     * joined rows.
     */
    List<List<Comparable>> data; //original data
    List<JSONNode> nodes;        //original node

    private List<List<Comparable>> toMergeData = null;

    /**
     * Bounds of the last matched run in toMergeData; a start of -1 tells getRange that none has
     * been found yet.
     */
    private int start = -1;        //start index of toMergeData
    private int end = -1;        //end index of toMergeData

    /**
     * Entry i of baseCommonArr and entry i of mergeCommonArr index the same shared node in each
     * table, so compareList compares them pairwise.
     */
    private Set<Integer> baseCommon = null;
    private Set<Integer> mergeCommon = null;
    private Integer[] baseCommonArr = null;
    private Integer[] mergeCommonArr = null;

    private int commonLength = -1;
    private int mergeDataLength = -1;

    DataHolderUtil(List<List<Comparable>> data, List<JSONNode> nodes)
    {
        this.data = data;
        this.nodes = nodes;
    }

    /**
     * Called at the start of merge so that getRange cannot reuse a run cached by an earlier merge.
     */
    private void resetMerge()
    {
        start = -1;
        end = -1;
        toMergeData = null;
        baseCommon = null;
        mergeCommon = null;
        baseCommonArr = null;
        mergeCommonArr = null;
        commonLength = -1;
        mergeDataLength = -1;
    }

    /**
     * Compares the shared columns in order and returns the first non-zero result. A null sorts
     * before any value, two nulls tie, and with no shared columns every pair ties. A positive
     * result means the base row is greater.
     */
    private int compareList(int pos, List<Comparable> baseValList)
    {
        List<Comparable> mergeValList = toMergeData.get(pos);
        for (int i = 0; i < commonLength; i++)
        {
            Comparable baseVal = baseValList.get(baseCommonArr[i]);
            Comparable mergeVal = mergeValList.get(mergeCommonArr[i]);

            int cmp;
            if (baseVal == null && mergeVal == null)
            {
                cmp = 0;
            }
            else if (baseVal == null)
            {
                cmp = -1;
            }
            else if (mergeVal == null)
            {
                cmp = 1;
            }
            else
            {
                cmp = baseVal.compareTo(mergeVal);
            }

            if (cmp != 0)
            {
                return cmp;
            }
        }
        return 0;
    }

    /**
     * Scans from prefix for the run of rows equal to the base row, returning {start, end} or {-1,
     * -1}. It stops once a merge row exceeds the base row, which relies on the earlier sort.
     * Example: with merge keys 1,2,2,3 and base key 2, start is 1; index 3 compares below, so end
     * is 2.
     */
    private int[] findRange(List<Comparable> baseValList, int prefix)
    {
        int tStart = -1;
        int tEnd = -1;
        int cmp;

        //finding start
        int counter = prefix;
        cmp = 1;
        while (cmp >= 0 && counter < mergeDataLength)
        {
            cmp = compareList(counter, baseValList);
            if (cmp == 0)
            {
                tStart = counter;
                break;
            }
            counter++;
        }

        if (tStart > -1)
        {
            //finding end
            counter++;
            while (cmp == 0 && counter < mergeDataLength)
            {
                cmp = compareList(counter, baseValList);
                if (cmp < 0)
                {
                    tEnd = counter - 1;
                    break;
                }
                counter++;
            }
            if (tEnd == -1)
            {
                if (cmp != 0)
                {
                    throw new RuntimeException("should never happen");
                }
                tEnd = mergeDataLength - 1;
            }
        }

        return new int[]{tStart, tEnd};
    }

    /**
     * Base rows must arrive in ascending order. An equal last row means the key repeats and the
     * cached run is reused, a greater key resumes the search at end, and a smaller key throws.
     * Until a first match is found, each row searches from 0.
     */
    private int[] getRange(List<Comparable> baseValList)
    {
        if (start == -1)
        {
            int[] range = findRange(baseValList, 0);
            if (range[0] > -1)
            {
                start = range[0];
                end = range[1];
                return range;
            }
            return null;
        }

        int cmp = compareList(end, baseValList);

        if (cmp == 0)
        {
            return new int[]{start, end};
        }
        else if (cmp > 0)
        {
            int[] range = findRange(baseValList, end);
            if (range[0] > -1)
            {
                start = range[0];
                end = range[1];
                return range;
            }
            return null;
        }
        else
        {
            throw new RuntimeException("Not proper input");
        }
    }

    /**
     * Joins dh into this holder and returns it: nodes gains dh's non-shared columns after its own,
     * and data becomes the joined rows. dh's rows are sorted in place, and maxCount and
     * maxAllowedLines are checked as the result grows.
     */
    DataHolderUtil merge(DataHolderUtil dh, int maxCount, Long maxAllowedLines)
    {
        List<List<Comparable>> mergeList = new ArrayList<>();

        this.resetMerge();

        baseCommon = new LinkedHashSet<>();
        mergeCommon = new LinkedHashSet<>();

        int baseNodeCount = this.nodes.size();

        // Only the first equal dh column is paired with a base column.
        for (int i = 0; i < baseNodeCount; i++)
        {
            JSONNode baseNode = this.nodes.get(i);
            int mergeNodeCount = dh.nodes.size();
            for (int j = 0; j < mergeNodeCount; j++)
            {
                JSONNode mergeNode = dh.nodes.get(j);
                if (baseNode.equals(mergeNode))
                {
                    this.baseCommon.add(i);
                    this.mergeCommon.add(j);
                    break;
                }
            }
        }

        this.toMergeData = dh.data;

        this.baseCommonArr = baseCommon.toArray(new Integer[0]);
        this.mergeCommonArr = mergeCommon.toArray(new Integer[0]);

        this.commonLength = baseCommon.size();
        this.mergeDataLength = dh.data.size();

        LinkedHashSet<Integer> matchedIntervalStart = new LinkedHashSet<>();
        LinkedHashSet<Integer> matchedIntervalEnd = new LinkedHashSet<>();

        List<Integer> mergeNotCommon = new ArrayList(); //non common columns from merging file
        for (int i = 0; i < dh.nodes.size(); i++)
        {
            if (!this.mergeCommon.contains(i))
            {
                mergeNotCommon.add(i);
            }
        }

        // Sorting both tables on the shared columns makes equal keys contiguous, so getRange only
        // ever moves forward.
        this.data.sort(new ArrayDataComparatorForMerge(this.baseCommonArr, this.nodes.size()));
        dh.data.sort(new ArrayDataComparatorForMerge(this.mergeCommonArr, dh.nodes.size()));

        // With no shared columns nothing matches: base rows are padded and all dh rows are
        // appended as unmatched, which stacks the tables rather than forming a cross product.
        boolean rightJoinAll = mergeCommon.isEmpty();

        Integer[] mergeNotCommonArr = mergeNotCommon.toArray(new Integer[0]);

        int mergeNodeCount = dh.nodes.size();
        for (int i = 0; i < mergeNodeCount; i++)
        {
            if (!this.mergeCommon.contains(i))
            {
                this.nodes.add(dh.nodes.get(i));
            }
            JSONDenormalizedParser.checkAndThrowIfColCountExceeds(this.nodes.size(), maxCount);
        }
        int[] rightJoinPos = null;

        for (List<Comparable> baseValList : this.data)
        {
            int[] mergeRange = rightJoinAll ? null : getRange(baseValList);

            if (mergeRange != null)
            {
                matchedIntervalStart.add(mergeRange[0]);
                matchedIntervalEnd.add(mergeRange[1]);

                for (int i = mergeRange[0]; i <= mergeRange[1]; i++)
                {
                    List<Comparable> mergeValList = this.toMergeData.get(i);
                    // A base key matching three dh rows yields three output rows, each a copy of
                    // the base row plus that dh row's non-shared values.
                    List<Comparable> tempList = new ArrayList<>(baseValList);

                    for (Integer integer : mergeNotCommonArr)
                    {
                        tempList.add(mergeValList.get(integer));
                    }
                    mergeList.add(tempList);
                    checkIfDataCountExceeds(mergeList.size(), maxAllowedLines);
                }
            }
            else
            {
                // The base row is padded in place to the combined width.
                int nullCount = mergeNotCommonArr.length;
                for (int j = 0; j < nullCount; j++)
                {
                    baseValList.add(null);
                }
                mergeList.add(baseValList);
                checkIfDataCountExceeds(mergeList.size(), maxAllowedLines);
            }
        }

        // Collects the dh row ranges that no base row matched: before the first run, between runs,
        // and after the last. Repeated base keys add the same pair, so the linked sets hold one
        // entry per run, in ascending order.
        ArrayList<int[]> missedRange = new ArrayList();
        int[] oldRange = null;

        boolean firstTime = true;

        Iterator<Integer> startIterator = matchedIntervalStart.iterator();
        Iterator<Integer> endIterator = matchedIntervalEnd.iterator();

        int start = -1;
        int end = -1;

        while (startIterator.hasNext())
        {
            start = startIterator.next();
            end = endIterator.next();

            if (firstTime)
            {
                firstTime = false;
                if (start > 0)
                {
                    missedRange.add(new int[]{0, start - 1});
                }
            }
            if (oldRange != null)
            {
                if (oldRange[1] + 1 < start)
                {
                    missedRange.add(new int[]{oldRange[1] + 1, start - 1});
                }
            }
            oldRange = new int[]{start, end};
        }

        // end stays -1 when nothing matched, so all dh rows land here.
        if (end + 1 < this.mergeDataLength)
        {
            missedRange.add(new int[]{end + 1, this.mergeDataLength - 1});
        }

        for (int[] unMatched : missedRange)
        {
            for (int j = unMatched[0]; j <= unMatched[1]; j++)
            {
                List<Comparable> mergeRow = dh.data.get(j);
                // Position of each dh column in the combined nodes, computed once; base-only
                // columns stay null in these rows.
                if (rightJoinPos == null)
                {
                    rightJoinPos = new int[dh.nodes.size()];
                    for (int k = 0; k < dh.nodes.size(); k++)
                    {
                        rightJoinPos[k] = this.nodes.indexOf(dh.nodes.get(k));
                    }
                }
                Comparable[] valRow = new Comparable[this.nodes.size()];
                for (int k = 0; k < rightJoinPos.length; k++)
                {
                    valRow[rightJoinPos[k]] = mergeRow.get(k);
                }
                ArrayList<Comparable> valDataRow = new ArrayList<>(Arrays.asList(valRow));
                mergeList.add(valDataRow);
                checkIfDataCountExceeds(mergeList.size(), maxAllowedLines);
            }
        }

        this.data = mergeList;

        this.resetMerge();

        return this;
    }

    /**
     * maxAllowedLines must be non-null because the comparison unboxes it.
     */
    private void checkIfDataCountExceeds(int mergeSize, Long maxAllowedLines)
    {
        if(mergeSize > maxAllowedLines)
        {
            throw new ZFileParserException(ZFileParserErrorCodes.FILE_EXCEEDS_IMPORT_LINES);
        }
    }
}
