/*
 * Sorts rows of Comparable values so that rows first compare on a chosen set of key columns, in
 * the order given, and fall back to the remaining columns in ascending index order only when all
 * keys tie. The constructor splits the column indices into the two groups once. compare then runs
 * the null-aware helper over each group.
 */
package com.zoho.web.fileconversion;

import java.util.Comparator;
import java.util.List;

class ArrayDataComparator implements Comparator<List<Comparable>>
{

    private final int[] commonPos;
    private final int[] nonCommonPos;

    /**
     * commonPos entries must be distinct and each must lie in 0..commonLength-1. A repeated entry
     * overflows nonCommonPos, and an out-of-range entry overflows isCommon. Example: commonPos
     * [2,0] with commonLength 4 gives commonPos {2,0} and nonCommonPos {1,3}.
     */
    ArrayDataComparator(Integer[] commonPos, int commonLength)
    {
        this.commonPos = new int[commonPos.length];
        this.nonCommonPos = new int[commonLength - commonPos.length];
        boolean[] isCommon = new boolean[commonLength];
        int prevCounter = 0;
        for (int i = 0; i < this.commonPos.length; i++)
        {
            this.commonPos[i] = commonPos[i];
            isCommon[this.commonPos[i]] = true;
        }
        for (int j = 0; j < commonLength; j++)
        {
            if (!isCommon[j])
            {
                this.nonCommonPos[prevCounter++] = j;
            }
        }
    }

    /**
     * Returns the first nonzero result across posArr. A null sorts before any value, and two nulls
     * tie and move on to the next position.
     */
    private int compareByPos(int[] posArr, List<Comparable> o1, List<Comparable> o2)
    {
        for (int j : posArr)
        {
            int val;
            if (o1.get(j) == null && o2.get(j) == null)
            {
                val = 0;
            }
            else if (o1.get(j) == null)
            {
                return -1;
            }
            else if (o2.get(j) == null)
            {
                return 1;
            }
            else
            {
                val = o1.get(j).compareTo(o2.get(j));
            }
            if (val != 0)
            {
                return val;
            }
        }
        return 0;
    }

    @Override
    public int compare(List<Comparable> o1, List<Comparable> o2)
    {
        int cmp = compareByPos(commonPos, o1, o2);
        if (cmp == 0)
        {
            cmp = compareByPos(nonCommonPos, o1, o2);
        }
        return cmp;
    }
}
