/*
 * Holds a table as rows of Comparable values indexed in step with a list of JSONNode column
 * headers, and merges another holder into it as a full outer join on the columns whose headers are
 * equal. merge sorts both row lists on the shared columns, then walks the base rows in order while
 * getRange and findRange move a forward-only cursor through the other holder's rows to find each
 * run of equal keys. Matched runs give combined rows, unmatched base rows are padded with nulls,
 * and merge rows never matched are appended at the end. Column and row counts are checked against
 * limits as the result grows.
 */
package com.zoho.web.fileconversion;

import com.zoho.web.error.ZWebConnectorError;
import com.zoho.web.error.ZWebConnectorException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class DataHolder
{
    /**
     * Each row is read by node index, so merge expects one value per entry in nodes.
     */
    List<List<Comparable>> data;
    List<JSONNode> nodes;

    /**
     * State for a single merge call: the other holder's rows, the last matched run [start, end] in
     * them, and the paired key column indices. The -1 and null values mean no merge is in
     * progress.
     */
    private  List<List<Comparable>> toMergeData = null;
    private  int start = -1;
    private  int end = -1;
    private Set<Integer> baseCommon = null;
    private Set<Integer> mergeCommon = null;
    private Integer[] baseCommonArr = null;
    private Integer[] mergeCommonArr = null;
    private int commonLength = -1;
    private int mergeDataLength = -1;

    DataHolder(List<List<Comparable>> data, List<JSONNode> nodes)
    {
        this.data = data;
        this.nodes = nodes;
    }

    /**
     * A count above 1000 only raises maxCnt, and only a count above 100000 throws. Example: 5000
     * passes, while 100001 throws with {100000, 100001}.
     */
    private static void checkAndThrowIfColCountExceeds(int cnt)
    {
        int maxCnt = 1000;
        if (cnt > maxCnt)
        {
            maxCnt = 100000;
            if (cnt > maxCnt)
            {
                throw new ZWebConnectorException(ZWebConnectorError.NUMBER_OF_FIELDS_EXCEEDS_SIZE, new Object[]{maxCnt, cnt}, null, new Object[]{null});
            }
        }
    }

    private void resetMerge(){
        this.start = -1;
        this.end = -1;
        this.toMergeData = null;
        this.baseCommon = null;
        this.mergeCommon = null;
        this.baseCommonArr = null;
        this.mergeCommonArr = null;
        this.commonLength = -1;
        this.mergeDataLength = -1;
    }

    /**
     * Pairs baseCommonArr[i] in the base row with mergeCommonArr[i] in merge row pos, with null
     * lowest as in ArrayDataComparator. The result therefore agrees with the order both sides were
     * sorted in.
     */
    private int compareList(int pos, List<Comparable> baseValList)
            {
        List<Comparable> mergeValList = toMergeData.get(pos);
        int cmp;

        for(int i=0;i<commonLength;i++){
            Comparable baseVal = baseValList.get(baseCommonArr[i]);
            Comparable mergeVal = mergeValList.get(mergeCommonArr[i]);
            if (baseVal == null && mergeVal == null)
            {
                cmp = 0;
            }
            else if (baseVal == null)
            {
                cmp =  -1;
            }
            else if (mergeVal == null)
            {
                cmp =  1;
            }
            else
            {
                cmp =  baseVal.compareTo(mergeVal);
            }
            if(cmp != 0){
                return cmp;
            }
        }
        return 0;
    }


    /**
     * Scans merge rows from prefix while the base key is still greater. It returns {first, last}
     * of the run equal to the key, or {-1, -1} once a row sorts above the key or the rows run out.
     * Example: merge keys [1,1,2,4] and base key 2 from prefix 0 skip rows 0 and 1, start at row
     * 2, and stop when row 3 is above, giving {2, 2}.
     */
    private int[] findRange(List<Comparable> baseValList, int prefix)
    {
        //checking for single range
        int tStart = -1;
        int tEnd = -1;
        //checking for the range
        int cmp = 1;
        int counter;
        for (counter = prefix; cmp >= 0 && counter < mergeDataLength; counter++)
        {
            cmp = compareList(counter, baseValList);
            if(cmp == 0){
                tStart = counter;
                break;
            }
        }
        if(tStart > -1){
            // Extends the run until a merge row sorts above the key; a run that reaches the last
            // row ends at mergeDataLength - 1. The throw below is reached only when a later merge
            // row sorts below the key.
            for (counter++; cmp == 0 && counter < mergeDataLength; counter++)
            {
                cmp = compareList(counter, baseValList);
                if(cmp < 0){
                    tEnd = counter - 1;
                    break;
                }
            }
            if(tEnd == -1)
            {
                if(cmp != 0){
                    throw new RuntimeException("should never happen");
                }
                tEnd = mergeDataLength - 1;
            }
        }
        return new int[]{tStart, tEnd};
    }


    /**
     * Requires base rows in ascending key order so the cursor only moves forward. With no match
     * yet the search starts at row 0, a repeated key reuses [start, end], and a greater key
     * searches from end. A miss returns null and leaves the cursor unchanged. Continuing the
     * example, key 3 after {2,2} finds nothing, and key 4 then finds {3,3}.
     */
    private int[] getRange(List<Comparable> baseValList)
    {
        if(start == -1){
            int[] range = findRange(baseValList, 0);
            if(range[0] > -1)
            {
                start = range[0];
                end = range[1];
                return range;
            }
            else
            {
                return null;
            }
        }
        int cmp = compareList(end, baseValList);
        if(cmp == 0){
            return new int[]{start, end};
        }
        else if (cmp > 0)
        {
            int[] range = findRange(baseValList, end);
            if(range[0] > -1)
            {
                start = range[0];
                end = range[1];
                return range;
            }
            else
            {
                return null;
            }
        }
        else
        {
            // A key below the last matched run means the base rows were not in ascending key
            // order.
            throw new RuntimeException("Not proper input");
        }
    }

    /**
     * Changes both holders: sorts this.data and dh.data in place, appends dh's unshared nodes to
     * this.nodes, and replaces this.data with the joined rows before returning this.
     */
    public DataHolder merge(DataHolder dh)
    {
        resetMerge();
        this.baseCommon = new LinkedHashSet<>();
        this.mergeCommon = new LinkedHashSet<>();
        List<List<Comparable>> mergeList = new ArrayList<>();
        int il = this.nodes.size();
        for(int i=0;i<il;i++){
            JSONNode baseNode = this.nodes.get(i);
            int jl = dh.nodes.size();
            for(int j=0;j<jl;j++){
                JSONNode mergeNode = dh.nodes.get(j);
                // A base column pairs with the first equal merge column. Both sets keep insertion
                // in base order, so the two arrays stay aligned index by index.
                if(baseNode.equals(mergeNode)){
                    this.baseCommon.add(i);
                    this.mergeCommon.add(j);
                    break;
                }
            }
        }

        this.toMergeData = dh.data;
        this.baseCommonArr = baseCommon.toArray(new Integer[0]);
        this.mergeCommonArr = mergeCommon.toArray(new Integer[0]);
        this.commonLength = this.baseCommon.size();
        this.mergeDataLength = dh.data.size();

        LinkedHashSet<Integer> matchedIntervalStart = new LinkedHashSet<>();
        LinkedHashSet<Integer> matchedIntervalEnd = new LinkedHashSet<>();

        // collect Non common indexes
        List<Integer> mergeNotCommon = new ArrayList<>();
        for(int i=0;i<dh.nodes.size();i++){
            if(!this.mergeCommon.contains(i)){
                mergeNotCommon.add(i);
            }
        }

        // Merge Start Here
        this.data.sort(new ArrayDataComparator(baseCommonArr, nodes.size()));
        // Sorting both sides on their paired key columns, in the same pairing order, is what lets
        // the range search move only forward.
        dh.data.sort(new ArrayDataComparator(mergeCommonArr, dh.nodes.size()));

        // With no shared column nothing can match: every base row is padded with nulls and every
        // merge row is appended as a right-join row.
        boolean rightJoinAll = mergeCommon.isEmpty();
        Integer[] mergeNotCommonArr = mergeNotCommon.toArray(new Integer[0]);

        // Unshared merge columns are added to the end of this.nodes in ascending index order.
        // mergeNotCommonArr uses the same order when it appends values, so headers and values line
        // up.
        int il1 = dh.nodes.size();
        for(int i=0;i<il1;i++)
        {
            if (!this.mergeCommon.contains(i))
            {
                this.nodes.add(dh.nodes.get(i));
            }
            checkAndThrowIfColCountExceeds(this.nodes.size());
        }
        int[] rightJoinPos = null;
        for(List<Comparable> baseValList: this.data){
            int[] mergeRange = rightJoinAll ? null : getRange(baseValList);
            if(mergeRange != null){
                matchedIntervalStart.add(mergeRange[0]);
                matchedIntervalEnd.add(mergeRange[1]);

                // Each base row yields one output row per merge row in the range: a copy of the
                // base row followed by that merge row's unshared values.
                for(int i=mergeRange[0];i<=mergeRange[1];i++){
                    List<Comparable> mergeValList  = toMergeData.get(i);
                    List<Comparable> tempList = new ArrayList<>(baseValList);
                    for(Integer x: mergeNotCommonArr){
                        tempList.add(mergeValList.get(x));
                    }
                    mergeList.add(tempList);
                    checkIfDataCountExceeds(mergeList.size());
                }
            } else {
                // An unmatched base row is padded in place with one null per unshared merge column
                // and is itself added as the output row.
                int jl = mergeNotCommonArr.length;
                for(int j=0;j<jl;j++)
                {
                    baseValList.add(null);
                }
                mergeList.add(baseValList);
                checkIfDataCountExceeds(mergeList.size());
            }
        }

        //Right joining
        //finding the range where left join is failed
        ArrayList<int[]> missedRange = new ArrayList<>();
        // Merge rows outside every matched run are collected as gaps: before the first start,
        // between consecutive runs, and after the last end. A repeated key gives the same run
        // again, and the sets keep one copy. Example: with 4 merge rows and runs {2,2} and {3,3},
        // only {0,1} is missed.
        int[] oldRange = null;
        boolean firstTime = true;

        Iterator<Integer> s_ite = matchedIntervalStart.iterator();
        Iterator<Integer> e_ite = matchedIntervalEnd.iterator();
        // end stays -1 when nothing matched, so the last check turns the whole merge data into one
        // gap.
        int start,end = -1;

        while(s_ite.hasNext())
        {
            start = s_ite.next();
            end = e_ite.next();
            if(firstTime)
            {
                firstTime = false;
                if(start > 0){
                    missedRange.add(new int[]{0,start-1});
                }
            }
            if(oldRange != null )
            {
                if(oldRange[1] + 1< start)
                {
                    missedRange.add(new int[]{oldRange[1] + 1, start - 1});
                }
            }
            oldRange = new int[]{start,end};
        }
        if(end+1 < mergeDataLength)
        {
            missedRange.add(new int[]{end+1, mergeDataLength-1});
        }

        for(int[] unMatched: missedRange){
            for(int j=unMatched[0];j<=unMatched[1];j++){
                List<Comparable> mergeRow = dh.data.get(j);
                // Built once per merge: maps each merge column to its index in the extended nodes,
                // with shared columns landing on the base column they equal.
                if(rightJoinPos == null)
                {
                    rightJoinPos = new int[dh.nodes.size()];
                    for(int k=0;k < dh.nodes.size();k++){
                        rightJoinPos[k] = this.nodes.indexOf(dh.nodes.get(k));

                    }
                }
                // Base-only columns stay null in a right-join row.
                Comparable[] valRow = new Comparable[this.nodes.size()];
                for(int k=0;k<rightJoinPos.length;k++){
                    valRow[rightJoinPos[k]] = mergeRow.get(k);
                }
                ArrayList<Comparable> valDataRow = new ArrayList<Comparable>(Arrays.asList(valRow));
                mergeList.add(valDataRow);
                checkIfDataCountExceeds(mergeList.size());
            }
        }

        this.data = mergeList;
        // Clears the per-merge state so that later calls start from a clean cursor.
        resetMerge();
        return this;
    }

    /**
     * Checked after every added row, so the throw comes as soon as the output passes 1,000,000
     * rows.
     */
    private void checkIfDataCountExceeds(int mergeSize)
    {
        long maxAllowedLines = 1000000;

        if (mergeSize > maxAllowedLines)
        {
            throw new ZWebConnectorException(ZWebConnectorError.FILE_EXCEEDS_IMPORT_LINES, new Object[]{maxAllowedLines}, null, new Object[]{null});
        }

    }
}
