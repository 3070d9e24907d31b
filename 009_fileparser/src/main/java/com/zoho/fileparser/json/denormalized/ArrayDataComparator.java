/*
 * Orders rows, each a list of Comparable cells, for sorting: cells at the given common positions
 * are compared first in the order supplied, then every other position in ascending index order,
 * with null sorting before any value.
 */
package com.zoho.fileparser.json.denormalized;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

class ArrayDataComparator implements Comparator<List<Comparable>> {

	private final int[] commonPos;
	private final int[] nonCommonPos;

	/**
	 * Builds nonCommonPos as every index below commonLength that is not in commonPosArr; e.g.
	 * [2,0] with length 4 gives [1,3]. Positions must be distinct and below commonLength.
	 */
	ArrayDataComparator(Integer[] commonPosArr, int commonLength) {
		commonPos = new int[commonPosArr.length];
		nonCommonPos = new int[commonLength-commonPosArr.length];
		int prevPos = 0;
		int prevCounter = 0;
		for(int i=0;i<commonPos.length;i++){
			commonPos[i] = commonPosArr[i];
		}
		int[] sortedPos = commonPos.clone();
		Arrays.sort(sortedPos);
		for(int i=0;i<sortedPos.length;i++){
			for(int j=prevPos;j<sortedPos[i];j++){
				nonCommonPos[prevCounter++]=j;
			}
			prevPos=sortedPos[i]+1;
		}
		for(int j=prevPos;j<commonLength;j++){
			nonCommonPos[prevCounter++]=j;
		}
	}

	private int compareByPos(int[] posArr, List<Comparable> o1, List<Comparable> o2){
		int val;
		for (int j : posArr) {
			if ((o1.get(j) == null) && (o2.get(j) == null)) {
				val = 0;
			} else {
				if (o1.get(j) == null) {
					return -1;
				}
				if (o2.get(j) ==null) {
					return 1;
				}
				val = o1.get(j).compareTo(o2.get(j));
			}
			if (val != 0) {
				return val;
			}
		}
		return 0;
	}

	@Override
	public int compare(List<Comparable> o1, List<Comparable> o2) {
		int cmp;
		cmp = compareByPos(commonPos,o1,o2);
		if(cmp == 0){
			cmp = compareByPos(nonCommonPos,o1,o2);
		}
		return cmp;
	}
}
